/*
 * Runs the push work queued by MessagingService. A missing type fails the job. Every other type
 * launches MainService, and "chat" also sends a local chat-changed broadcast and posts a chat
 * notification naming the sender login. The notification opens ChatActivity for that chat id. Its
 * sound and vibration depend on that chat's mute flag and the global vibration setting, applied
 * through a per-combination channel on Android 8 and later or directly on the builder before that.
 * The badge update runs even when no notification manager is available.
 */
package com.obtenex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelravex.core.KryptCoreMessage;
import com.pelravex.core.Log;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.UserSettings;

public class NotificationWorker extends Worker {
    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d("NotificationWorker doing the work");
        String type = getInputData().getString("type");
        // WorkManager does not retry a job that returns failure, so a push without a type is
        // dropped.
        if (type == null) {
            return Result.failure();
        } else if (type.equals("call")) {
            // launch the service for an incoming call
            MainService.launch(App.getInstance());
            // A call push only launches the service and returns, so no chat notification or
            // broadcast is produced.
            return Result.success();
        }
        // process non-call notifications
        MainService.launch(App.getInstance());
        if (type.equals("chat")) {
            // notify chat screens and show a message notification
            Intent intent = KryptCoreMessage.build("krypt.core.chat", KryptCoreMessage.MSG_CHAT_CHANGED);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // chatId is 0 when the input data lacks it, which matches the sender's default for a
            // missing groupId.
            createChatNotification(getInputData().getString("login"), getInputData().getInt("chatId", 0));
        }
        return Result.success();
    }

    private void createChatNotification(String login, int chatId) {
        // The same id as the service's chat notifications, e.g. "<app name>_Chat_Notification";
        // from Android 8 it gets the mute and vibration state's suffix.
        String channelId = getApplicationContext().getString(R.string.app_name) + "_"
                + "Chat" + "_" + "Notification";

        String msg = String.format(getApplicationContext()
                .getString(R.string.notification_chat_message), login);
        // The same sound URI serves the channel on Android 8 and later and the builder on older
        // versions.
        Uri sound = Uri.parse(UserSettings.getInstance().notificationSound);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_chat_push_notification_lolipop)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary))
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        intent.setAction("action_chat");
        intent.putExtra("extra_chat_id", chatId);
        // SINGLE_TOP delivers the intent to an existing ChatActivity on top rather than stacking a
        // new one, and NEW_TASK allows the launch from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6, the intent is marked immutable, which Android 12 and later require
            // every PendingIntent to declare.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all chat notifications share one
        // PendingIntent, so the newest chat id replaces the extras of any earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, flags);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            SharedPreferences preferences = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
            // The mute flag is kept per chat; chat 42, for example, reads "chat_mute_state_42". A
            // missing key means not muted, and vibration defaults to on.
            boolean muted = preferences.getBoolean("chat_mute_state_" + chatId, false);
            boolean vibration = preferences.getBoolean("msgNotifVibr", true);
            // On Oreo and later, Android keeps a channel's sound and vibration from when it was
            // first created, so each mute and vibration state has a channel id of its own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This gives four possible channels. A muted chat with vibration off, for example,
                // uses "<app name>_Chat_Notification_Muted_No_Vibration".
                channelId += (muted ? "_Muted" : "") + (vibration ? "" : "_No_Vibration");
                builder.setChannelId(channelId);
                //If on Oreo then notification required a notification channel.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Chat Notification", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Chat Notification");
                notificationChannel.setVibrationPattern(Constants.VIBRATION_PATTERN);
                notificationChannel.enableVibration(vibration);
                notificationChannel.setShowBadge(true);
                if (!muted) {
                    notificationChannel.setSound(sound,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
                } else {
                    // A null sound makes the channel silent.
                    notificationChannel.setSound(null, null);
                }
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Before Android 8 there are no channels, so the sound and vibration go directly
                // on this notification.
                if (!muted) {
                    builder.setSound(sound);
                }
                if (vibration) {
                    builder.setVibrate(Constants.VIBRATION_PATTERN);
                }
            }
            // Every chat notification uses the same id, so a new message replaces the one already
            // shown instead of adding another.
            notificationManager.notify(Constants.NOTIFICATION_CHAT, builder.build());
        }
        // update the app icon badge
        BadgeUtils.setBadge(getApplicationContext());
    }
}
