/*
 * Handles incoming Firebase pushes and token refreshes. On Android 8 and later, a data push
 * becomes a one-time NotificationWorker job that needs network and carries the type, login and
 * chat id. On older versions the data goes straight to MainService. A refreshed token on Android 8
 * and later is saved in the push manager and passed to the core only once the core is initialized
 * and authorized; on older versions it is handed to MainService.
 */
package com.obtenex.notifications;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelravex.core.KryptCore;
import com.pelravex.core.Log;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.utilities.UILog;

import java.util.Map;
import java.util.Objects;

/**
 * Firebase message processing service
 */

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "MessagingService";

    /**
     * Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("-- Message received from: ", remoteMessage.getData(), " ", remoteMessage.getPriority(), " ", remoteMessage.getOriginalPriority());

        UILog.i(TAG, "From: ", remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();

        // Pushes with an empty data payload skip all processing, and their notification body is
        // only logged.
        if (data.size() > 0) {
            // getOrDefault needs API 24, which the Android 8 check already guarantees.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // process the push message in a background worker
                String chatIdString = data
                        .getOrDefault("groupId", "0");

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInputData(new Data.Builder()
                                .putString("type", data.get("type"))
                                .putString("login", data.get("login"))
                                .putInt("chatId", Integer.parseInt(Objects.requireNonNull(chatIdString)))
                                .build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
                WorkManager.getInstance(this).enqueue(request);
            } else {
                // just launch push message processing
                MainService.handleMessage(this, remoteMessage.getData());
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("Notification: ", remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when the push token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // update token in core
            UILog.i(TAG, "Refreshed token: ", token);
            KryptCore core = App.getInstance().getCore();
            App.getInstance().getPushManager().storeToken(token);
            // If the core is not ready yet, the token is only saved in the push manager.
            if (core.isInitialized() && core.isAuthorized()) {
                UILog.i(TAG, "Assign token to core");
                core.setTokenId(token);
            }
        } else {
            // hand the new token to the main service
            MainService.registerToken(this, token);
        }
    }
}
