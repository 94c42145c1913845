package com.obtenex.chat;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that passes the values captured in its constructor, plus the clicked view, to the
 * fragment's context-menu handler.
 */
public final class ForwardMessageClickListener implements View.OnClickListener {
    public final ChatScreenFragment fragment;
    public final String message;
    public final ChatCell cell;
    public final int type;
    public final Dialog dialog;

    public ForwardMessageClickListener(ChatScreenFragment chatScreenFragment, String message, ChatCell chatCell, int type, Dialog dialog) {
        this.fragment = chatScreenFragment;
        this.message = message;
        this.cell = chatCell;
        this.type = type;
        this.dialog = dialog;
    }

    /**
     * The argument order must match the handler's signature.
     */
    public final void onClick(View view) {
        this.fragment.forwardMessage(this.message, this.cell, this.type, this.dialog, view);
    }
}
