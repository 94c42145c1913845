package com.obtenex.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The self-destruct countdown ring; progress is the share of the time already gone.
 */
public class TimerProgressCircle extends LoadProgressCircle {

    public TimerProgressCircle(Context context) {
        super(context);
    }

    public TimerProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetView() {
        setProgress(0);
    }
}
