/*
 * Keeps the sound choices for calls, notifications and messages in a lazily created singleton. The
 * constructor fills in defaults, init() replaces them with any values saved in a private
 * preferences file, and the two setters write changes back. init() loads only once per process
 * because the flag it checks is static.
 */
package com.obtenex.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.obtenex.App;
import com.obtenex.R;

public class UserSettings {

    private static final String PREF_ID = "com.pelravex.core.PREF_ID";
    private static final String PREF_CALL_IN = "com.pelravex.core.PREF_CALL_IN";
    private static final String PREF_CALL_OUT = "com.pelravex.core.PREF_CALL_OUT";
    private static final String PREF_NOTIFICATION = "com.pelravex.core.PREF_NOTIFICATION";
    private static final String PREF_MSG_SOUND_IN = "com.pelravex.core.PREF_MSG_SOUND_IN";
    private static final String PREF_MSG_SOUND_OUT = "com.pelravex.core.PREF_MSG_SOUND_OUT";

    public String incomingRingtone;
    public String outgoingRingtone;
    public String notificationSound;
    /**
     * Static, so it covers the process rather than one object: an instance made with the public
     * constructor after the first init() skips loading.
     */
    public static boolean initialized;
    public String defIncomingRingtone;
    public String defNotificationSound;
    public String defSysNotification;
    public String defSysRingtone;
    public String busyRingtone;
    public String incomingMessageSound;
    public String outgoingMessageSound;

    public static UserSettings getInstance() {
        return SingletonHolder.instance;
    }

    public UserSettings() {
        // The chained assignment gives both fields the system default notification URI. init()
        // later points defNotificationSound at a bundled sound, while defSysNotification keeps the
        // system one.
        defNotificationSound = defSysNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        defSysRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
        defIncomingRingtone = "ringtone.mp3";

        incomingRingtone = defIncomingRingtone;
        notificationSound = defNotificationSound;
        outgoingRingtone = "warten.mp3";
        busyRingtone = "busy.mp3";
        incomingMessageSound = "1_incoming.mp3";
        outgoingMessageSound = "1_outgoing.mp3";
    }

    public void init() {
        if (initialized) {
            return;
        }

        UILog.i("UserSettings", "init()");

        defNotificationSound = "android.resource://" + App.getInstance().getPackageName() + "/" + R.raw.notification;

        SharedPreferences pref = getPreference();
        incomingRingtone = pref.getString(PREF_CALL_IN, defIncomingRingtone);
        notificationSound = pref.getString(PREF_NOTIFICATION, defNotificationSound);
        // The fallbacks are the current field values, so any sound that was never saved keeps its
        // constructor default.
        outgoingRingtone = pref.getString(PREF_CALL_OUT, outgoingRingtone);
        incomingMessageSound = pref.getString(PREF_MSG_SOUND_IN, incomingMessageSound);
        outgoingMessageSound = pref.getString(PREF_MSG_SOUND_OUT, outgoingMessageSound);

        initialized = true;
    }

    /**
     * The instance is created on the first getInstance() call, and the JVM runs that class
     * initialization once, even with concurrent callers.
     */
    private static class SingletonHolder {
        public static final UserSettings instance = new UserSettings();
    }

    private SharedPreferences getPreference() {
        return App.getInstance().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
    }

    public void setIncomingRingtone(String ringtone) {
        // Writes only on a real change. A null argument makes equals false, so null is assigned
        // and passed to putString.
        if (incomingRingtone.equals(ringtone)) {
            return;
        }
        incomingRingtone = ringtone;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read of this file sees the new value.
        getPreference().edit().putString(PREF_CALL_IN, incomingRingtone).apply();
    }

    public void setNotificationSound(String sound) {
        if (notificationSound.equals(sound)) {
            return;
        }
        notificationSound = sound;
        getPreference().edit().putString(PREF_NOTIFICATION, notificationSound).apply();
    }
}
