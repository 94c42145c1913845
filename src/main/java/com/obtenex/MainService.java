/*
 * Links the core service to the Android UI: the overridden hooks open the call screen or the PIN
 * screen, post general, chat, missed-call and ongoing-call notifications, and build timer info
 * text. The static helpers start this service with an action string plus extras (push token, push
 * message, launch, restart), and bound clients reach the running instance through LocalBinder.
 * Lock state, message preview, per-chat mute and vibration are read from the "ssprefs" preferences
 * on each call, so a changed setting applies to the next notification without restarting the
 * service.
 */
package com.obtenex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.obtenex.call.CallScreenActivity;
import com.obtenex.chat.ChatActivity;
import com.obtenex.settings.security.PinDialogActivity;
import com.obtenex.utilities.BadgeUtils;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.UserSettings;
import com.obtenex.utilities.Utilities;

import java.util.Map;
import java.util.Set;

public class MainService extends KryptCoreService {

    private final static String TAG = "MainService";

    /**
     * Returned by getBinder, so a client that binds gets this exact service instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Vibration pattern in milliseconds: no delay, then one 1000 ms buzz. It goes on the channel
     * from API 26 and on the builder below that.
     */
    long[] vibratePattern = new long[]{0, 1000};

    @Override
    protected IBinder getBinder() {
        return this.binder;
    }

    @Override
    protected void incomingCall(String callerLogin) {
        UILog.i(TAG, "Incoming call from " + callerLogin);

        // Action and extras are set before the target class is chosen, so the call screen and the
        // PIN dialog both get the same caller data.
        Intent intent = new Intent();
        intent.setAction("action_call");
        intent.putExtra("call_is_incoming", true);
        intent.putExtra("caller_username", callerLogin);
        // SINGLE_TOP lets a call screen already on top take the intent instead of stacking a
        // second copy. When locked, CLEAR_TASK together with NEW_TASK starts the PIN dialog in a
        // cleared task, so no earlier screen stays behind it.
        if (!isAppLocked()) {
            intent.setClass(this, CallScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.setClass(this, PinDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    /**
     * Reads the lock flag from "ssprefs"; the flag counts as unlocked when it was never written.
     */
    public boolean isAppLocked() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        return settings.getBoolean("app_is_locked", false);
    }

    @Override
    protected void sendNotification(String message) {
        UILog.i(TAG, "Send notification");
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE is added only from API 23 (M), where the constant exists; older versions
        // get UPDATE_CURRENT alone.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | flag);

        String channelId = getString(R.string.app_name) + "_General_Notification";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher_error)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(pendingIntent);

        // A null manager skips both channel creation and posting, so nothing is shown.
        if (notificationManager != null) {
            // The channel must exist before notify on API 26 and later, where a notification for
            // an unknown channel is not shown; creating an existing channel again leaves its
            // importance and sound as first set.
            createChannel(notificationManager, "General Notification", channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    protected void sendChatNotification(int chatId, String chatName, String lastMessage) {
        UILog.i(TAG, "Send chat notification");

        // The channel id is derived from the app name, so an app name "Foo" gives
        // "Foo_Chat_Notification", with a mute and vibration suffix from API 26.
        String channelId = getString(R.string.app_name) + "_Chat_Notification";

        // The same sound URI feeds the API 26+ channel and the pre-26 builder, so both paths play
        // the user's chosen sound.
        Uri soundUri = Uri.parse(UserSettings.getInstance().notificationSound);
        // Lollipop and later use a separate small-icon drawable from older versions.
        int notificationIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? R.drawable.ic_chat_push_notification_lolipop
                : R.drawable.ic_chat_push_notification;

        SharedPreferences sPrefs =  App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        // Preview is off by default, and then the title shows the app name instead of the chat
        // name; the message text itself is set in both cases.
        boolean withMsgPreview = sPrefs.getBoolean("showMsgPreview", false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(notificationIcon)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(!withMsgPreview ? getString(R.string.app_name) : chatName)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(lastMessage))
                .setContentText(lastMessage);

        // SINGLE_TOP lets an open ChatActivity receive this intent for the tapped chat instead of
        // stacking another copy.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.setAction("action_chat");
        intent.putExtra("extra_chat_id", chatId);
        intent.putExtra("is_notif_message", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        // The PendingIntents here use request code 0, except the missed-call one (3). Intents that
        // differ only in extras share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its
        // extras with the newest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | flag);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {

            // Mute is stored per chat, so chat 42 reads "chat_mute_state_42"; vibration defaults
            // to on when never set.
            boolean isMuted = sPrefs.getBoolean("chat_mute_state_" + chatId, false);
            boolean vibrateOnOff = sPrefs.getBoolean("msgNotifVibr", true);


            // From API 26 the channel, not the builder, decides sound and vibration. Android keeps
            // the sound and vibration a channel was first created with, so each mute and vibration
            // state has a channel id of its own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Four ids are possible. For example, with app name "Foo", a muted chat with
                // vibration off gets "Foo_Chat_Notification_Muted_No_Vibration", while unmuted
                // with vibration keeps the plain "Foo_Chat_Notification".
                channelId += (isMuted ? "_Muted" : "") + (vibrateOnOff ? "" : "_No_Vibration");
                builder.setChannelId(channelId);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Chat Notification", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Chat Notification");

                // The pattern is set even when vibration is off; enableVibration decides whether
                // it is used.
                notificationChannel.setVibrationPattern(vibratePattern);
                notificationChannel.enableVibration(vibrateOnOff);
                notificationChannel.setShowBadge(true);

                if (!isMuted) {
                    notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                } else {
                    // A null sound makes the muted channel silent.
                    notificationChannel.setSound(null, null);
                }

                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Below API 26 the builder carries sound and vibration itself, and each is left
                // unset when muted or switched off.
                if (!isMuted) {
                    builder.setSound(soundUri);
                }
                if (vibrateOnOff) {
                    builder.setVibrate(vibratePattern);
                }
            }

            // Every chat shares the NOTIFICATION_CHAT id, so a new message replaces the previous
            // chat notification rather than stacking. The flag is set only after a successful
            // post.
            notificationManager.notify(NOTIFICATION_CHAT, builder.build());
            mHasChatNotification = true;

        }

        // The badge is refreshed even when the manager was null and nothing was posted.
        BadgeUtils.setBadge(this);
    }

    @Override
    public void sendMissedCallNotification(String callerLogin) {
        UILog.i(TAG, "Send missed call notification");

        String channelId = this.getString(R.string.app_name) + "_Missed_Call_Notification";

        // notification_call_body is a format string filled with the caller login, shortened by
        // adjustNameLength.
        String msgBody = String.format(this.getResources().getString(R.string.notification_call_body), Utilities.adjustNameLength(this, callerLogin));

        int notificationIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? R.drawable.ic_call_notification_lolipop
                : R.drawable.ic_call_notification;

        Uri soundUri = Uri.parse(UserSettings.getInstance().notificationSound);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(notificationIcon)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(this.getString(R.string.app_name))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBody))
                .setContentText(msgBody);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity receives the caller under the "com.pelravex.core.MISSED_CALL" extra.
        intent.putExtra("com.pelravex.core.MISSED_CALL", callerLogin);
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        // Request code 3 keeps this PendingIntent apart from the code-0 one for MainActivity in
        // sendNotification, so UPDATE_CURRENT there cannot overwrite the MISSED_CALL extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | flag);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {

            SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
            boolean vibrateOnOff = sPrefs.getBoolean("msgNotifVibr", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_HIGH here, against DEFAULT for chats and LOW for running calls; there
                // is no mute option, so a sound is always set.
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        "Missed Call Notification", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Missed Call Notification");

                notificationChannel.setVibrationPattern(vibratePattern);
                notificationChannel.enableVibration(vibrateOnOff);
                notificationChannel.setShowBadge(true);
                notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                builder.setSound(soundUri);
                if (vibrateOnOff) {
                    builder.setVibrate(vibratePattern);
                }
            }

            // The fixed NOTIFICATION_CALL id means a later missed call replaces the earlier
            // notification.
            notificationManager.notify(NOTIFICATION_CALL, builder.build());
        }

        BadgeUtils.setBadge(this);
    }

    @Override
    public void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes only the notification with the given id; the chat flag set in
            // sendChatNotification is left unchanged.
            notificationManager.cancel(id);
        }
    }

    @Override
    public void setRunningCallNotification(String contactLogin, boolean isCallAccepted, boolean isIncomingCall) {
        UILog.i(TAG, "Send running call notification");

        String channelId = this.getString(R.string.app_name) + "_Running_Call_Notification";

        // An unknown login has no contact, so the raw login is shown instead of a shortened name.
        Contact contact = this.getContact(contactLogin);
        String contactName;
        if (contact != null)
            contactName = Utilities.adjustNameLength(this, contact.name());
        else
            contactName = contactLogin;
        // Accepted wins over direction: an accepted incoming call shows the running-call text, not
        // the incoming one.
        String msgBody;
        if (isCallAccepted)
            msgBody = String.format(this.getResources().getString(R.string.notification_running_call_body),
                    contactName);
        else if (isIncomingCall)
            msgBody = String.format(this.getResources().getString(R.string.notification_incoming_call_body),
                    contactName);
        else
            msgBody = String.format(this.getResources().getString(R.string.notification_outgoing_call_body),
                    contactName);

        // Lollipop and later again use a separate icon drawable.
        int resIco = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ? R.drawable.ic_call_running_notification_lolipop
                : R.drawable.ic_call_running_notification;

        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = PendingIntent.FLAG_IMMUTABLE;
        Intent notificationIntent = new Intent(this, CallScreenActivity.class);
        notificationIntent.setAction("action_call");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("caller_username", contactLogin);
        notificationIntent.putExtra("call_is_accepted", isCallAccepted);
        // The call screen gets the same caller, accepted and incoming extras used to build the
        // text, so tapping reopens it in the matching state.
        notificationIntent.putExtra("call_is_incoming", isIncomingCall);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                flag | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(resIco)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(this.getString(R.string.app_name))
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgBody))
                .setContentText(msgBody)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // LOW importance lets the ongoing call notification appear without sound; createChannel
        // hands back the manager it was given.
        notificationManager = createChannel(notificationManager, "Running Call Notification", channelId,
                NotificationManager.IMPORTANCE_LOW);
        // The old notification is cancelled and then posted again, rather than updated in place,
        // each time the call state changes.
        notificationManager.cancel(NOTIFICATION_RUNNING_CALL);
        notificationManager.notify(NOTIFICATION_RUNNING_CALL, builder.build());

        UILog.i(TAG, "Show running call notification: " + channelId);
    }

    /**
     * Below API 26 it only returns the manager; it passes a null manager back unchanged without
     * creating anything.
     */
    private NotificationManager createChannel(NotificationManager notificationManager, String notificationName, String channelId, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, notificationName, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return notificationManager;
    }


    @Override
    protected String getTimerString(String contactLogin, int time) {

        // When a contact's number equals the login, the shortened contact name replaces it;
        // otherwise the login itself is shown.
        for (Contact contact : this.getContacts()) {
            if (contact.number().equals(contactLogin)) {
                contactLogin = Utilities.adjustNameLength(this, contact.name());
                break;
            }
        }

        // A negative time means the timer was cancelled and selects the cancel wording.
        if (time >= 0) {
            int[] timerValues = TimerUtils.timerValues;
            String[] textValues = TimerUtils.getTimerTextValues(this);
            int i = 0;
            // Linear search for an exact match. If time equals timerValues[2], the text is
            // textValues[2]; a value not in the table leaves i equal to the length and the text
            // empty.
            while (i < timerValues.length) {
                if (time == timerValues[i])
                    break;
                i++;
            }

            String textValue = "";
            if (i < timerValues.length) {
                textValue = textValues[i];
            }
            // The name substituted above is compared with the own login to pick the "by yourself"
            // wording.
            if (contactLogin.equals(this.getLogin()))
                return getString(R.string.chat_timer_info_by_yourself, textValue);
            return getString(R.string.chat_timer_info, contactLogin, textValue);
        } else {
            if (contactLogin.equals(this.getLogin()))
                return getString(R.string.chat_timer_info_cancel_by_yourself);
            return getString(R.string.chat_timer_info_cancel, contactLogin);
        }
    }

    public static void registerToken(Context ctx, String token) {
        // Starts this service with action "com.obtenex.firebase.token" and the token in the
        // "token" extra.
        Intent service = new Intent("com.obtenex.firebase.token", null, ctx, MainService.class);
        service.putExtra("token", token);
        ctx.startService(service);
    }

    public static void handleMessage(Context ctx, Map<String, String> data) {
        Intent service = new Intent("com.obtenex.firebase.message", null, ctx, MainService.class);

        Set<String> keys = data.keySet();

        // Each push data entry becomes a string extra under its own key, so the service sees the
        // payload as plain intent extras.
        for (String key : keys) {
            service.putExtra(key, data.get(key));
        }

        ctx.startService(service);
    }

    public static void launch(Context ctx) {
        // Launch and restart differ only in the action string the service is started with.
        Intent service = new Intent("com.pelravex.core.LAUNCH", null, ctx, MainService.class);
        ctx.startService(service);
    }

    public static void restart(Context ctx) {
        Intent service = new Intent("com.pelravex.core.RESTART", null, ctx, MainService.class);
        ctx.startService(service);
    }

    /**
     * Inner class, so getService returns the enclosing MainService instance that created the
     * binder.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }
}
