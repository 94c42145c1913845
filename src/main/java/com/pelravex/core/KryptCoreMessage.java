/*
 * Defines the shared vocabulary for in-app core broadcasts: action strings that choose which
 * receiver gets an Intent, extra keys for a message code and up to six typed arguments, and the
 * integer codes themselves. The static build overloads assemble an Intent by putting the code
 * under ARG_MESSAGE first and then any arguments. The receivers in this package read the same keys
 * back with getIntExtra and getStringExtra. Sender and receiver must agree on which slot carries
 * what for each code, since nothing here records that pairing.
 */
package com.pelravex.core;

import android.content.Intent;

public class KryptCoreMessage {
    /**
     * Each receiver registers its filter for one of these actions, so the action, not the code,
     * decides which listener sees a broadcast.
     */
    public static final String ACTION_MESSAGE = "krypt.core.message";
    public static final String ACTION_AUTH = "krypt.core.authentication";
    public static final String ACTION_CALL = "krypt.core.call";
    public static final String ACTION_CHAT = "krypt.core.chat";
    public static final String ACTION_CONTACTS = "krypt.core.contacts";
    public static final String ACTION_VIEWER = "krypt.core.image_viewer";
    public static final String ACTION_PIN = "krypt.core.pin";
    public static final String ACTION_LOADING = "krypt.core.loading";
    /**
     * The number in each key name is the slot position and the suffix its type, so ints must be
     * read with getIntExtra and strings with getStringExtra, or the reader gets the default value
     * back.
     */
    public static final String ARG_MESSAGE = "arg.message";
    public static final String ARG1_INTVALUE = "arg1.intvalue";
    public static final String ARG2_STRVALUE = "arg2.strvalue";
    public static final String ARG3_STRVALUE = "arg3.strvalue";
    public static final String ARG4_INTVALUE = "arg4.intvalue";
    public static final String ARG5_INTVALUE  = "arg5.intvalue";
    public static final String ARG6_STRVALUE = "arg6.strvalue";
    private static final int MSG_CORE = 1;
    public static final int MSG_PLAY_CHAT_SOUND = 9;
    public static final int MSG_VOICE_START = 10;
    public static final int MSG_VOICE_STOP = 11;
    public static final int MSG_MEDIA_PLAY = 12;
    public static final int MSG_MEDIA_STOP = 13;

    public static final int MSG_MEDIA_IMAGES = 21;
    public static final int MSG_MEDIA_VIDEO = 22;
    public static final int MSG_MEDIA_AUDIO = 23;
    public static final int MSG_MEDIA_DOCUMENTS = 24;


    public static final int MSG_UI = 100;
    /**
     * Shares the value 100 with MSG_UI, so the two can never both be cases of one switch, and a
     * receiver seeing 100 cannot tell them apart.
     */
    public static final int MSG_STATUS_CHANGED = MSG_UI; //  100


    public static final int MSG_CONNECT_CHANGED = 101;
    public static final int MSG_SHOW_MESSAGE = 102;
    public static final int MSG_USER_AUTHORIZED = 103;
    public static final int MSG_AUTHORIZATION_FAILED = 104;
    public static final int MSG_REGISTRATION_FAILED = 105;

    public static final int MSG_CONTACTS_SYNC_DONE = 110;
    public static final int MSG_CONTACTS_CHANGED = 111;
    public static final int MSG_SET_ACCOUNT_DETAILS_DONE = 112;
    public static final int MSG_SET_ACCOUNT_AVATAR_DONE = 113;


    public static final int MSG_CHAT_LIST_CHANGED = 200;
    public static final int MSG_CHAT_CHANGED = 210;
    public static final int MSG_CHAT_TYPING = 211;
    public static final int MSG_CHAT_DETAILS_CHANGED = 212;

    public static final int MSG_CHAT_TTL_PROGRESS = 213;
    public static final int MSG_CHAT_TTL_CHANGED = 214;

    public static final int MSG_CHAT_MSG_RECEIVED = 220;
    public static final int MSG_CHAT_MSG_REMOVED_REMOTELY = 221;
    public static final int MSG_CHAT_MSG_UPDATED = 222;

    public static final int MSG_FILE_RECEIVED = 230;
    public static final int MSG_FILE_SENT = 231;
    public static final int MSG_FILE_UPLOAD_DOWNLOAD_PROGRESS = 232;

    public static final int MSG_CONF_UPDATED = 300;
    public static final int MSG_INCOMING_CALL = 301;
    public static final int MSG_CONF_STARTED = 302;
    public static final int MSG_CONF_ENDED = 303;
    public static final int MSG_CONF_SUSPENDED = 304;
    public static final int MSG_CONF_RESUMED = 305;

    public static final int MSG_CHAT_POPULATED = 404;

    /**
     * Codes are not listed in numeric order, so a new value must be checked against the whole
     * class for collisions, not just against its neighbours.
     */
    public static final int MSG_USER_VERIFIED = 114;
    public static final int MSG_BLOCK_USER_COMPLETED = 120;
    public static final int MSG_UNBLOCK_USER_COMPLETED = 121;
    public static final int MSG_UNBLOCK_USERS_COMPLETED = 122;

    public static final int MSG_AUDIO_CHANGED = 400;
    public static final int MSG_BACKUP_FINISHED = 401;
    public static final int MSG_SHOW_MAIN_SCREEN = 402;
    public static final int MSG_RECENT_CALLS_CHANGED = 130;


    /**
     * Example: build(MSG_CONTACTS_CHANGED) yields an Intent with action "krypt.core.message" and
     * the extra arg.message = 111.
     */
    public static Intent build(int message) {
        return build(KryptCoreMessage.ACTION_MESSAGE, message);
    }

    public static Intent build(String action, int message) {
        Intent intent = new Intent(action);
        intent.putExtra(ARG_MESSAGE, message);
        return intent;
    }

    public static Intent build(int message, int arg1) {
        return build(KryptCoreMessage.ACTION_MESSAGE, message, arg1);
    }

    /**
     * Delegates to the two-argument form so the message code is always set before the int in slot
     * 1.
     */
    public static Intent build(String action, int message, int arg1) {
        Intent intent = build(action, message);
        intent.putExtra(ARG1_INTVALUE, arg1);
        return intent;
    }

    /**
     * Always uses ACTION_MESSAGE and leaves slot 6 unset; a receiver reading an unset slot gets 0
     * or null.
     */
    public static Intent build(int message, int arg1, String arg2, String arg3, int arg4, int arg5) {
        Intent intent = KryptCoreMessage.build(message);
        intent.putExtra(KryptCoreMessage.ARG1_INTVALUE, arg1);
        intent.putExtra(KryptCoreMessage.ARG2_STRVALUE, arg2);
        intent.putExtra(KryptCoreMessage.ARG3_STRVALUE, arg3);
        intent.putExtra(KryptCoreMessage.ARG4_INTVALUE, arg4);
        intent.putExtra(KryptCoreMessage.ARG5_INTVALUE, arg5);
        return intent;
    }

    /**
     * The only overload that fills slot 6, and it also takes a custom action.
     */
    public static Intent build(String action, int message, int arg1, String arg2, String arg3, int arg4, int arg5, String arg6) {
        Intent intent = KryptCoreMessage.build(action, message);
        intent.putExtra(KryptCoreMessage.ARG1_INTVALUE, arg1);
        intent.putExtra(KryptCoreMessage.ARG2_STRVALUE, arg2);
        intent.putExtra(KryptCoreMessage.ARG3_STRVALUE, arg3);
        intent.putExtra(KryptCoreMessage.ARG4_INTVALUE, arg4);
        intent.putExtra(KryptCoreMessage.ARG5_INTVALUE, arg5);
        intent.putExtra(KryptCoreMessage.ARG6_STRVALUE, arg6);

        return intent;
    }

}
