/*
 * Inflates a bar of seven attachment buttons, reports which one is tapped, and shows or hides the
 * bar with a circular reveal. Each button's tag holds its type code, and one shared click listener
 * passes that tag to the registered EventListener. show and hide flip the flag at once, then
 * animate from the trigger view's centre, and the animation listener sets the bar's final
 * visibility. The trigger view is fixed at construction, and the one-argument constructor uses
 * this view itself.
 */
package com.obtenex.chat;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtenex.R;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.ui.reveal.ViewAnimationUtils;

public class AttachmentView extends LinearLayout {
    /**
     * Type codes run 0 to 6 in the same order as the buttons built in init, so a button's array
     * index equals its code.
     */
    public static final int CAMERA = 0;
    public static final int SELFIE = 1;
    public static final int IMAGE = 2;
    public static final int VIDEO = 3;
    public static final int LOCATION = 4;
    public static final int CONTACT = 5;
    public static final int DOCUMENT = 6;
    /**
     * Changes as soon as show or hide is called, so it reports the requested state even while the
     * animation is still running.
     */
    private boolean isShowing = false;

    private View triggerView;
    private View attachmentsView;
    private EventListener mListener;

    public AttachmentView(Context context) {
        super(context);
        init(this);
    }

    public AttachmentView(Context context, View triggerView) {
        super(context);
        init(triggerView);
    }

    private void init(View triggerView) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // With this as root the layout is attached under this LinearLayout, so rootView is this
        // view and the lookups below search its children.
        View rootView = layoutInflater.inflate(R.layout.chat_attachments_bar, this);

        attachmentsView = rootView.findViewById(R.id.attachment_bar);

        Button[] buttonArray = {(Button) rootView.findViewById(R.id.chat_attach_camera),
                (Button) rootView.findViewById(R.id.chat_attach_selfie),
                (Button) rootView.findViewById(R.id.chat_attach_image),
                (Button) rootView.findViewById(R.id.chat_attach_video),
                (Button) rootView.findViewById(R.id.chat_attach_location),
                (Button) rootView.findViewById(R.id.chat_attach_contact),
                (Button) rootView.findViewById(R.id.chat_attach_document)};

        buttonArray[0].setTag(CAMERA);
        buttonArray[1].setTag(SELFIE);
        buttonArray[2].setTag(IMAGE);
        buttonArray[3].setTag(VIDEO);
        buttonArray[4].setTag(LOCATION);
        buttonArray[5].setTag(CONTACT);
        buttonArray[6].setTag(DOCUMENT);

        // Index 1 of getCompoundDrawables is the top drawable, which gets the theme's
        // colorImageButton colour through a SRC_IN filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int color = ThemeUtils.getColorAttr(getContext(), R.attr.colorImageButton);

            for (int i = 0; i < buttonArray.length; i++) {
                // Compatible tinting for pre API 23 devices
                buttonArray[i].getCompoundDrawables()[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        for (int i = 0; i < buttonArray.length; i++) {
            buttonArray[i].setOnClickListener(btnClickListener);
        }

        this.triggerView = triggerView;
    }

    /**
     * The cast expects the Integer tag set in init, and taps are dropped while no listener is
     * registered.
     */
    private OnClickListener btnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onAttachmentSelected((Integer) view.getTag());
            }
        }
    };

    public void setEventListener(EventListener listener) {
        this.mListener = listener;
    }

    public void show() {
        isShowing = true;
        setRevealAnimation(true);
    }

    public void hide() {
        isShowing = false;
        setRevealAnimation(false);
    }

    public boolean isShowing() {
        return isShowing;
    }

    private void setRevealAnimation(final boolean show) {
        // The centre is the trigger's midpoint in its parent's coordinates, and Y is passed
        // measured up from the bar's bottom. Each radius is the larger distance to an edge, and
        // their hypotenuse reaches the farthest corner. For example, a trigger spanning 0–100 by
        // 0–60 on a 400×200 bar gives a centre of (50, 30), radii 350 and 170, and a full radius
        // of about 389.1.
        int Xdelta = (triggerView.getLeft() + triggerView.getRight()) / 2;
        int Ydelta = (triggerView.getTop() + triggerView.getBottom()) / 2;
        int radius = Math.max(Xdelta, attachmentsView.getWidth() - Xdelta);
        int radiusH = Math.max(Ydelta, attachmentsView.getHeight() - Ydelta);

        // Reveal grows from nothing to full size when showing, shrinks back when hiding
        float startRadius = 0f;
        float endRadius;
        if (show) {
            endRadius = (float) Math.hypot(radius, radiusH);
        } else {
            startRadius = (float) Math.hypot(radius, radiusH);
            endRadius = 0f;
        }

        Animator animator = ViewAnimationUtils.createCircularReveal(
                attachmentsView,
                Xdelta, attachmentsView.getHeight() - Ydelta,
                startRadius,
                endRadius);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(getResources().getInteger(R.integer.animation_duration_short));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // A show makes the bar VISIBLE at start so the growing circle can be drawn.
                if (show) {
                    attachmentsView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A reveal shows the bar from its start; a hide leaves it GONE only when the
                // animation ends or is cancelled.
                attachmentsView.setVisibility(show ? VISIBLE : GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled run still ends in the requested state, so an interrupted show or
                // hide leaves the bar fully shown or GONE.
                attachmentsView.setVisibility(show ? VISIBLE : GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    public interface EventListener {
        void onAttachmentSelected(int type);
    }
}
