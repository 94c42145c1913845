package com.squareup.picasso;

import android.graphics.Bitmap;

/**
 * Blurs the source with a box blur run twice across and twice down, which comes close to a
 * Gaussian blur. The radius is a sixteenth of size, the dimension the thumbnail was resized to.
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
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            blur(pixels, tmp, w, h, 1, w);
            blur(tmp, pixels, h, w, w, 1);
        }
        Bitmap output = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return output;
    }

    /**
     * Averages each pixel of every line with the radius pixels either side of it, edges repeated.
     * Line l starts at l * lineStep and its pixels are step apart.
     */
    private void blur(int[] in, int[] out, int len, int lines, int step, int lineStep) {
        int n = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int j = -radius; j <= radius; j++) {
                int p = in[base + clamp(j, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                int add = in[base + clamp(i + radius + 1, len) * step];
                int sub = in[base + clamp(i - radius, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return Math.max(0, Math.min(len - 1, i));
    }

    @Override
    public String key() {
        return "blur" + radius;
    }
}
