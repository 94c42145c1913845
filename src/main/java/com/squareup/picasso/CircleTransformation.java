/*
 * Crops a bitmap to a circle. It makes a transparent square, draws a filled anti-aliased circle on
 * it, then composites the source with SRC_IN so only pixels inside the circle remain. The source
 * is then recycled.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class CircleTransformation implements Transformation {

    /**
     * Side length of the output square in pixels; the circle's diameter equals it, so a value of
     * 100 gives a circle of radius 50 centred at (50, 50).
     */
    private final int radius;

    // radius is the width and height of the output bitmap in pixels
    public CircleTransformation(final int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);

        Rect rect=new Rect(0,0,radius,radius);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);


        Canvas canvas=new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(radius/2f, radius/2f, radius/2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // One rect serves as both source and destination, so the source's top-left
        // radius-by-radius region is copied unscaled.
        final Rect srcRect = rect;
        final Rect destRect = rect;
        canvas.drawBitmap(source, srcRect, destRect, paint);


        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so it must differ for each radius.
        return "rounded" + radius;
    }
}
