/*
 * Image view that always measures itself square, taking its width from the parent's constraints
 * and reusing it as the height so grid thumbnails line up as equal squares.
 */
package com.obtenex.media.imagegallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareCellView extends ImageView {

    public SquareCellView(Context context) {
        super(context);
    }

    public SquareCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the cell square: the height follows the width
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the width as the new height too, so the superclass always sees square dimensions.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
