package com.pelravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * For CONNECTIVITY_ACTION: on each change reports the active network's type and roaming, then
 * that it is connected, or that there is no connection.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final ConnectivityManager mConnectivityManager;
    private final Callback mCallback;

    public interface Callback {
        /**
         * type is a ConnectivityManager.TYPE_* value.
         */
        void onConnectionTypeChanged(int type, boolean isRoaming);

        void onDisconnected();

        void onConnected();
    }

    public ConnectivityReceiver(Context context, Callback callback) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            mCallback.onConnectionTypeChanged(info.getType(), info.isRoaming());
            mCallback.onConnected();
        } else {
            mCallback.onDisconnected();
        }
    }
}
