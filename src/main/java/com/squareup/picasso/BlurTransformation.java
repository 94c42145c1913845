package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * Blurs the source by shrinking it by the radius and stretching it back with filtering. The radius
 * is a sixteenth of size, the dimension the thumbnail was resized to.
 */
public class BlurTransformation implements Transformation {

    private final int radius;

    public BlurTransformation(final int size) {
        this.radius = Math.max(1, size / 16);
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, w / radius), Math.max(1, h / radius), true);
        Bitmap output = Bitmap.createScaledBitmap(small, w, h, true);
        if (small != source && small != output) {
            small.recycle();
        }
        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "blur" + radius;
    }
}
