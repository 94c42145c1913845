/*
 * Text view that runs any text passed to setText through EmojiHandler.addEmojis and can turn web
 * URLs into clickable spans. Both gatherLinksForText and setEmojiSize end in setText, so emoji are
 * applied to linked text as well. Link clicks are forwarded to the registered
 * TextLinkClickListener.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiTextView extends TextView
{

	private int mEmojiSize;
	TextLinkClickListener mListener;

	public EmojiTextView(final Context context) {
		super(context);
		this.init(null);
	}

	public EmojiTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.init(attrs);
	}

	public EmojiTextView(final Context context, final AttributeSet attrs, final int defAttrStyle) {
		super(context, attrs, defAttrStyle);
		this.init(attrs);
	}

	private void init(final AttributeSet attrs) {
		// Without attributes the emoji size follows the text size; with attributes it is fixed at
		// 30.
		if (attrs == null) {
			this.mEmojiSize = (int) this.getTextSize();
		} else {
			this.mEmojiSize = 30;
		}
		// Links are gathered only for the text present at construction; later setText calls add no
		// link spans.
		gatherLinksForText(this.getText());
	}

	@Override
	public void setText(final CharSequence src, final BufferType type) {
		// Copying into a builder gives addEmojis a mutable spannable to work on, separate from the
		// caller's sequence.
		final SpannableStringBuilder builder = new SpannableStringBuilder(src);
		EmojiHandler.addEmojis(this.getContext(), builder, this.mEmojiSize);
		super.setText(builder, type);
	}

	public void setEmojiSize(final int pixelSize) {
		this.mEmojiSize = pixelSize;
		// Setting the current text again re-runs addEmojis with the new size.
		this.setText(this.getText());
	}

	public int gatherLinksForText(CharSequence text) {
		ArrayList<Hyperlink> linksInfo = new ArrayList<Hyperlink>();
		SpannableString spannableText = new SpannableString(text);

		gatherLinks(linksInfo, spannableText, Patterns.WEB_URL);

		for (int i = 0; i < linksInfo.size(); i++) {
			Hyperlink linkSpec = linksInfo.get(i);
			// Exclusive-exclusive bounds keep characters inserted at either edge of a URL out of
			// its span.
			spannableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// The one-argument setText reaches the overriding setText above, so emoji are added to the
		// linked text too.
		setText(spannableText);

		// Returns the number of URL matches found, or zero if there are none.
		return linksInfo.size();
	}

	public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
		mListener = newListener;
	}

	private void gatherLinks(ArrayList<Hyperlink> links, Spannable s, Pattern pattern) {
		// Matcher matching the pattern
		Matcher m = pattern.matcher(s);

		while (m.find()) {
			int start = m.start();
			int end = m.end();

			Hyperlink spec = new Hyperlink();

			spec.textSpan = s.subSequence(start, end);
			spec.span = new InternalURLSpan(spec.textSpan.toString());
			spec.start = start;
			spec.end = end;

			links.add(spec);
		}
	}

	class Hyperlink {

		CharSequence textSpan;
		InternalURLSpan span;
		int start;
		int end;
	}

	public class InternalURLSpan extends ClickableSpan {

		private String linkText;

		public InternalURLSpan(String spanText) {
			linkText = spanText;
		}

		@Override
		public void onClick(View widget) {
			// The listener is called directly, so it must be set through
			// setOnTextLinkClickListener before any link is clicked.
			mListener.onTextLinkClick(widget, linkText);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(true);
		}
	}

	public interface TextLinkClickListener {

		void onTextLinkClick(View textView, String clickedString);
	}


}
