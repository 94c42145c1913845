package io.renmefen.emoji;

import android.content.Context;
import android.text.Spannable;

class EmojiHandler {

	/**
	 * The app ships no per-emoji images for EmojiSpan, so emoji stay plain characters that the
	 * system font draws and no span is added.
	 */
	static void addEmojis(final Context context, final Spannable text, final int emojiSize) {
	}
}
