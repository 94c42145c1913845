package com.obtenex.core;

import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreMessage;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.io.UnsupportedEncodingException;

public class CoreCallback {
    private static final String TAG = CoreCallback.class.getSimpleName();

    /**
     * Both start empty, so before they are filled every sender is shown by number and none equals
     * the user.
     */
    private static String username = "";
    private static Contact[] contacts = new Contact[]{};

    /**
     * Callback метод получения сообщений из ядра.
     */
    static void messageCallback(int messageCode, int subCode, String contactNumber, String message, int uploaded, int timer, String messageId) {
        // Only the message code is logged; the other arguments are not used here.
        UILog.d(TAG, "Core callback: " + messageCode);
    }

    /**
     * Методо провайдер строковых переменных для ядра.
     */
    static String getStringValue(int key) {
        // Keys 21–24 give the media folders; any other key gives an empty string.
        switch (key) {
            case KryptCoreMessage.MSG_MEDIA_IMAGES:
                return AppFolders.getInstance().IMAGE_FOLDER;
            case KryptCoreMessage.MSG_MEDIA_VIDEO:
                return AppFolders.getInstance().VIDEO_FOLDER;
            case KryptCoreMessage.MSG_MEDIA_AUDIO:
                return AppFolders.getInstance().AUDIO_FOLDER;
            case KryptCoreMessage.MSG_MEDIA_DOCUMENTS:
                return AppFolders.getInstance().DOC_FOLDER;
        }
        return "";
    }

    /**
     * Декодирует массив байтов как строку в кодировке UTF-16.
     */
    static String bytesToUtf16(byte[] bytes) {
        String result = "";
        try {
            // Every Java platform must support UTF-16, so the empty fallback is not expected. A
            // byte-order mark picks the byte order; without one, big-endian is used.
            result = new String(bytes, "UTF-16");
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }

    /**
     * Возвращает текстовое описание изменения таймера секретности для установки и
     * отмены соответственно
     * <p>
     * senderNumber используется для поиска по всем контактам и возврата отображаемого имени
     * <p>
     * для timerValue определяется индекс в {@link TimerUtils#timerValues},
     * по которому берётся текст из {@link TimerUtils#getTimerTextValues}
     *
     * @param senderNumber - номер контакта, изменившего таймер секретности
     * @param timerValue   - значение таймера; отрицательное - таймер выключен
     * @return - String в формате "... изменил(а) таймер на ..."
     */
    static String timerString(String senderNumber, int timerValue) {
        for (Contact contact : contacts) {
            // On a match, senderNumber now holds the shortened display name, so the username
            // checks below compare against that name, not the number.
            if (contact.number().equals(senderNumber)) {
                senderNumber = Utilities.adjustNameLength(App.getInstance(), contact.name());
                break;
            }
        }
        // Zero counts as a set timer; only negative values mean cancelled.
        if (timerValue >= 0) {
            int[] timerValues = TimerUtils.timerValues;
            String[] timerTextValues = TimerUtils.getTimerTextValues(App.getInstance());
            int i = 0;
            for (int timer : timerValues) {
                if (timerValue == timer) {
                    break;
                }
                // If timerValue is not in timerValues, i ends equal to the length and timerText
                // stays empty. Example: a value equal to timerValues[2] picks timerTextValues[2].
                i++;
            }
            String timerText = "";
            if (i < timerValues.length) {
                timerText = timerTextValues[i];
            }
            if (senderNumber.equals(username)) {
                return App.getInstance().getString(R.string.chat_timer_info_by_yourself, timerText);
            } else {
                return App.getInstance().getString(R.string.chat_timer_info, senderNumber, timerText);
            }
        } else {
            if (senderNumber.equals(username)) {
                return App.getInstance().getString(R.string.chat_timer_info_cancel_by_yourself);
            } else {
                return App.getInstance().getString(R.string.chat_timer_info_cancel, senderNumber);
            }
        }
    }

    /**
     * Возвращает локализованный текст системного сообщения о добавлении контактов в чат
     */
    static String addUserString(String byUser, String addedUsers) {
        // Names arrive one per line and are joined with commas: "a\nb" becomes "a, b".
        addedUsers = addedUsers.replace("\n", ", ");
        return String.format(App.getInstance().getResources().
                        getString(R.string.chat_menu_add_users_sys_msg),
                byUser, addedUsers);
    }

    /**
     * Возвращает локализованный текст системного сообщения о выходе контакта из чата
     */
    static String leaveChatString(String user) {
        return String.format(App.getInstance().getResources().
                getString(R.string.chat_menu_leave_chat_sys_msg), user);
    }
}
