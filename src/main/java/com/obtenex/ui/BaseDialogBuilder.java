package com.obtenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * An AlertDialog builder whose positive button can also take a listener that gets the button and
 * the dialog.
 */
public class BaseDialogBuilder extends AlertDialog.Builder {

    private OnClickListener positiveListener;

    public interface OnClickListener {
        void onClick(View v, Dialog dialog);
    }

    public BaseDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public BaseDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public BaseDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    public BaseDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
        positiveListener = listener;
        super.setPositiveButton(textId, null);
        return this;
    }

    /**
     * The button's own click listener replaces the builder's, so the dialog stays open until the
     * listener closes it.
     */
    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        if (positiveListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> positiveListener.onClick(v, dialog));
        }
        return dialog;
    }
}
