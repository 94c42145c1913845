/*
 * Writes tagged messages to Android logcat by level and can also append them to a text file. Each
 * level has its own static switch, and by default only errors are logged. File output also needs
 * inFileEnabled and a non-empty logDirectoryPath.
 */
package com.obtenex.utilities;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class UILog {

    /**
     * While empty, no file records are written; logPath() also resolves the file name against this
     * directory.
     */
    public static String logDirectoryPath = "";
    private static final String TAG = "general";
    private static final String LOG_NAME = "ui-log.txt";

    private static boolean debugEnabled = false;
    private static boolean errorEnabled = true;
    private static boolean infoEnabled = false;
    private static boolean inFileEnabled = false;

    public static String logPath() {
        File logFile = new File(logDirectoryPath, LOG_NAME);
        return logFile.getAbsolutePath();
    }

    public static void d(Object msg) {
        d(TAG, msg);
    }

    public static void i(Object msg) {
        i(TAG, msg);
    }

    public static void e(Object msg) {
        e(TAG, msg);
    }

    /**
     * The varargs parts are joined with no separator, so d(tag, "x=", 5) logs "x=5". The string is
     * built only when the level is on.
     */
    public static void d(String tag, Object... messages) {
        if (debugEnabled) {
            String message = toString(messages);
            Log.d(tag, message);
            writeInFile(tag, message);
        }
    }

    public static void i(String tag, Object... messages) {
        if (infoEnabled) {
            String message = toString(messages);
            Log.i(tag, message);
            writeInFile(tag, message);
        }
    }

    public static void e(String tag, Object... messages) {
        if (errorEnabled) {
            String message = toString(messages);
            Log.e(tag, message);
            writeInFile(tag, message);
        }
    }

    private static String toString(Object... messages) {
        StringBuilder builder = new StringBuilder();
        // StringBuilder.append writes a null element as "null".
        for (Object message : messages) {
            builder.append(message);
        }
        return builder.toString();
    }

    private static void writeInFile(String tag, String message) {
        if (inFileEnabled && (!logDirectoryPath.isEmpty())) {
            final File logFile = new File(logDirectoryPath, LOG_NAME);

            try {
                // One line per record: a timestamp in day-month hour:minute:second form, a space,
                // the tag, a colon, then the message.
                String record = Utilities.representTime(System.currentTimeMillis(), "dd-MM HH:mm:ss") + " " + tag + ": " + message;
                // The true flag opens the file in append mode. The file is reopened and closed for
                // every record, so nothing stays buffered between calls.
                final BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                writer.append(record);
                writer.newLine();
                writer.close();
            } catch (IOException e) {
                // A failed write is printed and dropped; the logcat entry has already been made.
                e.printStackTrace();
            }
        }
    }
}
