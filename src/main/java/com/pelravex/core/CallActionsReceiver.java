/*
 * Turns local broadcasts on the call action into OnCallActionsListener calls. register and
 * unregister add it to and remove it from LocalBroadcastManager. The isRegistered flag makes
 * repeated calls harmless. onReceive reads an int message code and calls the matching listener
 * method, reading any string or int argument from the intent extras first. Codes without a case
 * are ignored.
 */
package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CallActionsReceiver extends BroadcastReceiver {

    private final OnCallActionsListener mListener;
    private boolean isRegistered = false;

    public CallActionsReceiver(OnCallActionsListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Message code of the call action
        int message = intent.getIntExtra(KryptCoreMessage.ARG_MESSAGE, 0);

        switch (message) {
            case KryptCoreMessage.MSG_SHOW_MESSAGE: {

                String body = intent.getStringExtra(KryptCoreMessage.ARG2_STRVALUE);

                mListener.onShowMessage(body);
                break;
            }
            case KryptCoreMessage.MSG_CONF_STARTED: {
                mListener.onConferenceStarted();
                break;
            }

            case KryptCoreMessage.MSG_CONF_ENDED: {
                mListener.onHideConference();
                break;
            }

            case KryptCoreMessage.MSG_AUDIO_CHANGED: {
                // A missing route extra is passed on as -1.
                int audioRoute = intent.getIntExtra(KryptCoreMessage.ARG1_INTVALUE, -1);

                mListener.onAudioRouteChanged(audioRoute);
                break;
            }
            case KryptCoreMessage.MSG_CONF_UPDATED: {
                mListener.onUpdateConference();
                break;
            }

            case KryptCoreMessage.MSG_CONF_SUSPENDED: {
                mListener.onConferenceSuspended();
                break;
            }

            case KryptCoreMessage.MSG_CONF_RESUMED: {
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

    public void register(Context context) {
        // Guards against registering the same receiver twice, which would deliver each broadcast
        // twice.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter(KryptCoreMessage.ACTION_CALL);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            isRegistered = true;
        }
    }

    public void unregister(Context context) {
        // Unregistering only when registered means calling this twice, or before register, does
        // nothing.
        if (isRegistered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            isRegistered = false;
        }
    }
}
