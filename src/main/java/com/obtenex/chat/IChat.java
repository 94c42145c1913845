/*
 * Declares what the chat screen needs from its host: toolbar, avatar and drawer changes,
 * notification control, contact and account lookup, chat history and members, calls and muting,
 * and decryption and size checks for chat files.
 */
package com.obtenex.chat;

import android.os.Bundle;
import android.view.Menu;

import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;

/**
 * The chat-scoped methods take the same integer chat id that ChatScreenAdapter holds as chatId.
 */
public interface IChat {
    void setToolbarStatus(boolean isVisible);
    void setChatAvatar(int chatId);
    String getChatTitle(int chatId);
    boolean isCoreConnected();
    Contact getContact(String contactId);
    void showFragment(String tag, Bundle bundle, int containerId);
    void createNewMessageNotification(boolean hide, int notificationId, String body);
    void dismissChatNotification();
    byte[] decryptMediaFile(String fileName);
    void muteChat(int chatId, boolean mute);
    void createUnknownContactNotification(String accountLogin, int chatId);
    void dismissUnknownContactNotification();
    boolean canSendChatFile(int size);
    String decryptChatFileToFile(String file);
    void modifyDrawer(boolean isChat, String tag);
    String getAccountLogin();
    boolean isGroupChat(int chatId);
    boolean isCallRunning();
    void callUser(int chatId);
    String[] listChatUsers(int chatId);
    int getChatTtl(int chatId);
    ChatMessage[] getChatHistory(int chatId, int fromIndex);
    int getChatFileSize(String fileKey);
    void hideMenuItems(Menu menu, int[] ids, boolean show);
    boolean isSystemChat(int chatId);
    void showDetailsScreen(int chatId, String title);
}
