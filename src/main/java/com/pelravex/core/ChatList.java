/*
 * A chat-list row: a ChatMessage for the latest entry plus the unread count and a chat-type code.
 * The type code is one of the three TYPE constants.
 */
package com.pelravex.core;

public class ChatList extends ChatMessage {

    public static final int TYPE_SINGLE = 0;

    public static final int TYPE_GROUP = 1;

    public static final int TYPE_SYSTEM = 2;

    private int mUnread;
    private int mChatType;

    /**
     * Package-private: only the core (com.pelravex.core) creates chat list entries.
     */
    ChatList(int id, String title, byte[] image, int kind, long timestamp, int duration, int messageId, boolean read, int unread, int authorStatus, int chatType) {
        super(id, title, image, kind, timestamp, duration, messageId, read, authorStatus);
        mUnread = unread;
        mChatType = chatType;
    }

    public int unread() {
        return mUnread;
    }

    /**
     * A chat type of TYPE_SINGLE (0), or any value other than 1 or 2, makes both this check and
     * isSystemChat return false.
     */
    public boolean isGroupChat() {
        return mChatType == TYPE_GROUP;
    }

    public boolean isSystemChat() {
        return mChatType == TYPE_SYSTEM;
    }
}
