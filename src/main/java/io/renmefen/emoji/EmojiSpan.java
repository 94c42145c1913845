/*
 * Span that draws a drawable resource as a square, loaded the first time it is needed.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class EmojiSpan extends DynamicDrawableSpan {

	private final int mResourceId;
	private final int mSize;
	private final Context mContext;
	private Drawable mDrawable;

	public EmojiSpan(final Context context, final int resourceId, final int size) {
		this.mContext = context;
		this.mResourceId = resourceId;
		// The size is multiplied by 1.5 and truncated, so a size of 30 gives 45 pixels.
		this.mSize = (int) (size * 1.5);
	}

	@Override
	public Drawable getDrawable() {
		if (this.mDrawable == null) {
			// If the lookup throws, the field stays null and null is returned, and the next call
			// tries again.
			try {
				this.mDrawable = this.mContext.getResources().getDrawable(this.mResourceId);
				this.mDrawable.setBounds(0, 0, this.mSize, this.mSize);
			} catch (final Exception e) {
				// swallow
			}
		}
		return this.mDrawable;
	}
}
