/*
 * Passes every argument unchanged to android.view.ViewAnimationUtils.createCircularReveal and
 * returns its Animator.
 */
package com.obtenex.ui.reveal;

import android.animation.Animator;
import android.view.View;

/**
 * Circular reveal, from the platform.
 */
public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
