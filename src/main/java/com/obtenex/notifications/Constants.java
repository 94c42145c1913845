/*
 * Notification ids for chat, call and running-call notifications, plus a vibration pattern of no
 * delay followed by one second on.
 */
package com.obtenex.notifications;

/**
 * Message notification constants
 */

public class Constants {

    final static int NOTIFICATION_CHAT = 1;
    final static int NOTIFICATION_CALL = 2;
    static final int NOTIFICATION_RUNNING_CALL = 3;

    final static long[] VIBRATION_PATTERN = {0, 1000};
}
