package io.renmefen.emoji;

import android.content.Context;
import android.text.Spannable;

import com.obtenex.R;

class EmojiHandler {

	/**
	 * Puts an EmojiSpan on every emoji (a symbol from U+1F000 up). The app ships no per-emoji art, so
	 * each span shows the one placeholder image. Spans from an earlier pass are replaced.
	 */
	static void addEmojis(final Context context, final Spannable text, final int emojiSize) {
		for (EmojiSpan span : text.getSpans(0, text.length(), EmojiSpan.class)) {
			text.removeSpan(span);
		}
		for (int i = 0; i < text.length(); ) {
			int codePoint = Character.codePointAt(text, i);
			int length = Character.charCount(codePoint);
			if (codePoint >= 0x1F000 && Character.getType(codePoint) == Character.OTHER_SYMBOL) {
				text.setSpan(new EmojiSpan(context, R.drawable.ic_fluent_emoji_24_regular, emojiSize), i, i + length,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += length;
		}
	}
}
