package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Dispatches local "krypt.core.call" broadcasts by the code in "arg.message". Codes without a
 * case, including the default 0, are ignored.
 */
public class CallActionsReceiver extends BroadcastReceiver {

    private final OnCallActionsListener mListener;
    private boolean isRegistered = false;

    public CallActionsReceiver(OnCallActionsListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Message code of the call action
        int message = intent.getIntExtra("arg.message", 0);

        switch (message) {
            case 102: {

                String message2 = intent.getStringExtra("arg2.strvalue");

                mListener.onShowMessage(message2);
                break;
            }
            case 302: {
                mListener.onConferenceStarted();
                break;
            }

            case 303: {
                mListener.onHideConference();
                break;
            }

            case 400: {
                // A missing extra is passed on to the listener as -1.
                int audioRoute = intent.getIntExtra("arg1.intvalue", -1);

                mListener.onAudioRouteChanged(audioRoute);
                break;
            }
            case 300: {
                mListener.onUpdateConference();
                break;
            }

            case 304: {
                mListener.onConferenceSuspended();
                break;
            }

            case 305: {
                mListener.onConferenceResumed();
                break;
            }
        }
    }

    public interface OnCallActionsListener {

        void onHideConference();

        void onConferenceStarted();

        void onUpdateConference();

        void onConferenceSuspended();

        void onConferenceResumed();

        void onAudioRouteChanged(int audioRoute);

        void onShowMessage(String value);

    }

    /**
     * The flag makes repeated register or unregister calls no-ops. It tracks only this instance's
     * LocalBroadcastManager registration.
     */
    public void register(Context context) {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter("krypt.core.call");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            isRegistered = true;
        }
    }

    public void unregister(Context context) {
        if (isRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            isRegistered = false;
        }
    }
}
