/*
 * Passes message timer progress from local broadcasts on the viewer action to a listener.
 * onReceive picks the chat id, message id and progress out of the extras and ignores every other
 * message code. The flag shared by register and unregister means repeated register calls add the
 * receiver once, and unregister removes it only when it was added.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Listens on ACTION_VIEWER for MSG_CHAT_TTL_PROGRESS.
 */
public class ImageViewerActionsReceiver extends BroadcastReceiver {
    private boolean isRegistered = false;
    private OnImageViewerActionsListener mListener;

    public interface OnImageViewerActionsListener {
        /**
         * timerValue is the share of the message's time already gone, 0 to 100.
         */
        void onTimerProgressUpdate(int chatId, int messageId, int timerValue);
    }

    public ImageViewerActionsReceiver(OnImageViewerActionsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the code reads as 0.
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        switch (message) {
            // ARG1 is the chat id, ARG4 the message id and ARG5 the progress.
            case KryptCoreMessage.MSG_CHAT_TTL_PROGRESS: { // 213
                // Missing extras read as 0, so an incomplete intent reports chat 0, message 0 at
                // progress 0.
                int chatId = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, 0);
                int messageId = intent.getIntExtra(KryptCoreMessage.ARG4_INTVALUE, 0);
                int timerValue = intent.getIntExtra(KryptCoreMessage.ARG5_INTVALUE, 0);
                mListener.onTimerProgressUpdate(chatId, messageId, timerValue);
                break;
            }
        }
    }

    /**
     * Registers at most once until unregister clears the flag.
     */
    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_VIEWER);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            isRegistered = true;
        }
    }

    /**
     * Does nothing unless register ran since the last unregister, so it can be called on every
     * teardown.
     */
    public void unregister(Context context) {
        if (isRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            isRegistered = false;
        }
    }
}
