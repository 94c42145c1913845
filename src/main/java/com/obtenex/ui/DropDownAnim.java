package com.obtenex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Animates a list row to the height it takes after the caller shows or hides part of it.
 */
public class DropDownAnim {

    /**
     * Once the row has grown, the list scrolls so that the row is in view.
     */
    public static void expand(final View view, final ListView list, final int position) {
        resize(view, () -> list.smoothScrollToPosition(position));
    }

    public static void collapse(View view) {
        resize(view, null);
    }

    /**
     * The caller changes the row's content right after this call, so the new height is measured
     * on the next loop turn.
     */
    private static void resize(final View view, final Runnable onEnd) {
        final int start = view.getHeight();
        view.post(() -> {
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            ValueAnimator animator = ValueAnimator.ofInt(start, view.getMeasuredHeight());
            animator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
            animator.addUpdateListener(a -> {
                view.getLayoutParams().height = (int) a.getAnimatedValue();
                view.requestLayout();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.requestLayout();
                    if (onEnd != null) onEnd.run();
                }
            });
            animator.start();
        });
    }
}
