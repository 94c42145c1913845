/*
 * Builds an emoji keyboard in code as a vertical layout: a backspace button aligned to the end,
 * then a fixed-height grid with one text cell per code point of a fixed range. Clicks go to the
 * one registered EventListener, and a grid click sends the hex code of the chosen code point.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Emoji keyboard: a backspace key above a grid of the Unicode emoticons U+1F600 to U+1F64F.
 */
public class EmojiView extends LinearLayout
{

	private static final int FIRST_EMOJI = 0x1F600;
	private static final int LAST_EMOJI = 0x1F64F;

	private EventListener mListener;

	public interface EventListener {
		/**
		 * code is the code point in upper-case hex, e.g. "1F600".
		 */
		void onEmojiSelected(String code);

		void onBackspace();
	}

	public EmojiView(final Context context) {
		super(context);
		this.setOrientation(VERTICAL);
		final float density = this.getResources().getDisplayMetrics().density;

		final ImageButton backspace = new ImageButton(context);
		backspace.setImageResource(android.R.drawable.ic_input_delete);
		// Both click handlers call mListener directly, so setEventListener must run before the
		// view can be clicked.
		backspace.setOnClickListener(v -> this.mListener.onBackspace());
		final LayoutParams backspaceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backspaceParams.gravity = Gravity.END;
		this.addView(backspace, backspaceParams);

		// The range is inclusive, so 0x1F64F - 0x1F600 + 1 gives 80 cells, one per code point.
		final String[] emojis = new String[LAST_EMOJI - FIRST_EMOJI + 1];
		for (int i = 0; i < emojis.length; i++) {
			// Each code point lies above U+FFFF, so toChars yields a surrogate pair and each
			// string holds two chars.
			emojis[i] = new String(Character.toChars(FIRST_EMOJI + i));
		}
		final GridView grid = new GridView(context);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (48 * density));
		grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, emojis));
		// The position maps back to the code point, e.g. position 0 gives 1F600 and position 79
		// gives 1F64F; toUpperCase is needed because toHexString writes lowercase.
		grid.setOnItemClickListener((parent, view, position, id) ->
				this.mListener.onEmojiSelected(Integer.toHexString(FIRST_EMOJI + position).toUpperCase()));
		this.addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (220 * density)));
	}

	public void setEventListener(final EventListener listener) {
		this.mListener = listener;
	}
}
