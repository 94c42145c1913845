/*
 * Contract that gives callers one access point to account, core and UI operations. It covers
 * queries on the login, server code, core status and version, contacts, blacklist, recent calls
 * and chats, and decryption of chat media. It also covers actions such as opening chats, dialing,
 * syncing contacts, changing sounds, starting detail screens and showing fragments by tag, plus
 * phone and email validation.
 */
package com.obtenex;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.RecentCall;

public interface MainInterface {

    boolean getDownloadOptions(final int networkType, final int mediaMessageType);

    /**
     * Yields a path as a String, while decryptMediaFile returns the decrypted content as bytes.
     */
    String decryptChatFileToFile(final String path);

    byte[] decryptMediaFile(final String path);

    String getAccountLogin();

    KryptCoreService.Status getStatus();

    void refreshStatus();

    String getServerCode();

    Contact getContact(final String login);

    String getKeyFingerprint(final String login);

    Contact[] getContacts();

    Contact[] getBlacklist();

    RecentCall[] getRecentCalls();

    boolean isCallRunning();

    ChatList[] getChatList();

    String[] listChatUsers(final int chat_id);

    /**
     * The openChat overloads select a chat by one contact login, an existing chat id, or an array
     * of logins.
     */
    void openChat(final String contact);

    void openChat(int chatId);

    void openChat(String[] contacts);

    void setNotificationSound(final String name);

    void setIncomingCallSound(final String name);

    void useNextNode();

    String getChatTitle(int chat);

    String getChatImage(int chat);

    void updateUnreadMessagesInfo(boolean reset);

    /**
     * The avatar color is looked up either by a name or by a chat id.
     */
    int getAvatarColorFilter(String name);

    int getAvatarColorFilter(int chat_id);

    void openChatBrowser();

    void synchronizeContacts();

    void updateRecentCallsTab();

    void dial(final String participants, final int chatId);

    boolean isInBlackList(String login);

    boolean isCoreConnected();

    void startContactActivity(String login, View fab);

    void startChatDetailsActivity(int chat_id, String chatName, CardView cardView);

    String[] getCoreVersion();

    void hideMenuItems(Menu menu, int[] ids, boolean gone);

    void getCurrentFragmentInNavigation(Fragment fragment);

    /**
     * The four onShowFragment overloads take a tag, with an optional Bundle and an optional
     * container id, and return the Fragment shown.
     */
    Fragment onShowFragment(String tag);

    Fragment onShowFragment(String tag, Bundle bundle);

    Fragment onShowFragment(String tag, Bundle bundle, int containerId);

    Fragment onShowFragment(String tag, int containerId);

    boolean isPhoneNumberValid(String phone);

    boolean isEmailValid(String email);
}
