/*
 * The rgb array holds the current red, green and blue values and is shared by the sliders, the
 * swatch and the OK handler. Each slider writes its own channel and repaints the swatch. getColor
 * always builds an opaque colour, so any alpha in the initial colour is dropped. The dialog is
 * built once in the constructor and appears only when show is called.
 */
package com.obtenex.settings.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Colour picker: a swatch over red, green and blue sliders. OK reports the opaque colour shown;
 * Cancel and back report onCanceled.
 */
public class ColorPickerDialog {

    public interface IColorPickerListener {
        void onColorPicked(ColorPickerDialog dialog, int color);

        void onCanceled(ColorPickerDialog dialog);
    }

    /**
     * Index i tints slider i, which edits rgb[i].
     */
    private static final int[] CHANNEL_TINTS = {Color.RED, Color.GREEN, Color.BLUE};

    private final AlertDialog dialog;
    private final int[] rgb;

    public ColorPickerDialog(Context context, int initialColor, IColorPickerListener listener) {
        rgb = new int[]{Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        // 16 dp in pixels; for example, density 2 gives 32 px padding and a 96 px swatch.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        final View swatch = new View(context);
        swatch.setBackgroundColor(getColor());
        layout.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        for (int i = 0; i < rgb.length; i++) {
            // A per-iteration copy of i, so that each listener keeps its own channel.
            final int channel = i;
            SeekBar bar = new SeekBar(context);
            // The range 0..255 matches one colour channel.
            bar.setMax(255);
            // The listener is set after this call, so the initial value does not run
            // onProgressChanged.
            bar.setProgress(rgb[i]);
            bar.setProgressTintList(ColorStateList.valueOf(CHANNEL_TINTS[i]));
            bar.setThumbTintList(ColorStateList.valueOf(CHANNEL_TINTS[i]));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic changes also update the colour, since fromUser is not checked.
                    rgb[channel] = progress;
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onColorPicked(this, getColor()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCanceled(this))
                .setOnCancelListener(d -> listener.onCanceled(this))
                .create();
    }

    private int getColor() {
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    public void show() {
        dialog.show();
    }
}
