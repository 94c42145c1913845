/*
 * An animated show-and-hide panel: toggleVisibility grows a GONE layout from 1 pixel to its
 * measured content height, or shrinks a shown one to nothing and then sets it GONE. Each direction
 * runs a 250 ms linear Animation that rewrites the layout height on every frame and asks for a new
 * layout.
 */
package com.obtenex.media.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {

	public AnimatedLinearLayout (Context context) {
		super(context);
	}

	public AnimatedLinearLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedLinearLayout (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AnimatedLinearLayout (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void toggleVisibility () {
		if (getVisibility() == View.GONE)
			expand(this);
		else
			collapse(this);
	}

	void expand (final View view) {
		// Measures at the parent's exact width with unbounded height, so the measured height is
		// the full content height even while the view is GONE.
		view.measure (MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();

		// Starting at 1 pixel rather than the layout's own height keeps the first visible frame
		// from showing the panel fully open.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t)
			{
				// Height follows time linearly, e.g. targetHeight 200 at 0.5 gives 100; the last
				// frame switches to WRAP_CONTENT so later content changes can resize the panel.
				view.getLayoutParams().height = interpolatedTime == 1
					? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		a.setDuration(250);
		a.setInterpolator(new LinearInterpolator());
		view.startAnimation(a);
	}

	void collapse (final View view) {
		final int initialHeight = view.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t)
			{
				if(interpolatedTime == 1){
					view.setVisibility(View.GONE);
				}else{
					// Height shrinks linearly from the last measured size, e.g. 200 at 0.25 gives
					// 200 - 50 = 150; the final frame hides the view instead.
					view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		a.setDuration(250);
		a.setInterpolator(new LinearInterpolator());
		view.startAnimation(a);
	}
}
