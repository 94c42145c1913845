/*
 * Edit field that passes its current text and a stored emoji size to EmojiHandler.addEmojis
 * whenever the text changes.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiEditText extends EditText
{

	private int mEmojiSize;

	public EmojiEditText(final Context context) {
		super(context);
		this.mEmojiSize = (int) this.getTextSize();
	}

	public EmojiEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.init(attrs);
	}

	public EmojiEditText(final Context context, final AttributeSet attrs, final int defAttrStyle) {
		super(context, attrs, defAttrStyle);
		this.init(attrs);
	}

	private void init(final AttributeSet attrs) {
			// Constructors given attributes ignore them and use a fixed size of 30; the
			// one-argument constructor uses the text size instead.
			this.mEmojiSize = 30;
		this.setText(this.getText());
	}

	@Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
		EmojiHandler.addEmojis(this.getContext(), this.getText(), this.mEmojiSize);
	}

	/**
	 * Only later text changes use the new size; the existing text is not reprocessed here.
	 */
	public void setEmojiSize(final int pixels) {
		this.mEmojiSize = pixels;
	}


}
