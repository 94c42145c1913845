package com.pelravex.core;

/**
 * One chat message as the core hands it out. message() holds the text, or for a file the file
 * name inside the account folder. The optional details (document name, voice duration, new chat
 * title, notice kind) travel in the extra.
 */
public class ChatMessage {
    int mId;
    int mGroup;
    String mUser;
    int mType;
    String mMessage;
    long mWhen;
    boolean mSent;
    int mTtl;
    int mState;
    boolean mEncrypted;
    ChatExtra mExtra = new ChatExtra();

    ChatMessage(int group, int id, String user, int type, String message, long when, boolean sent,
                int ttl, int state, boolean encrypted, ChatExtra extra) {
        mGroup = group;
        mId = id;
        mUser = user;
        mType = type;
        mMessage = message;
        mWhen = when;
        mSent = sent;
        mTtl = ttl;
        mState = state;
        mEncrypted = encrypted;
        if (extra != null) mExtra = extra;
    }

    /**
     * The short form behind a chat list entry: id is the chat, title the last message, kind its
     * type, timestamp its time in ms, messageId its id, read gives state 3 (read) and
     * authorStatus 1 marks it as written by this account. The image is not kept: the list reads
     * the chat image through the core.
     */
    ChatMessage(int id, String title, byte[] image, int kind, long timestamp, int duration, int messageId, boolean read, int authorStatus) {
        mGroup = id;
        mMessage = title;
        mType = kind;
        mWhen = timestamp;
        if (duration > 0) mExtra.put(ChatExtra.DURATION, String.valueOf(duration));
        mId = messageId;
        mState = read ? 3 : 1;
        mSent = authorStatus == 1;
    }

    public int id() {
        return mId;
    }

    public int group() {
        return mGroup;
    }

    public String user() {
        return mUser;
    }

    public int type() {
        return mType;
    }

    public String message() {
        return mMessage;
    }

    public long when() {
        return mWhen;
    }

    public boolean sent() {
        return mSent;
    }

    public int ttl() {
        return mTtl;
    }

    public int state() {
        return mState;
    }

    public boolean encrypted() {
        return mEncrypted;
    }

    /**
     * Never null; an empty extra when the message has none.
     */
    public ChatExtra getExtra() {
        return mExtra;
    }

    public String originalName() {
        return mExtra.get(ChatExtra.NAME);
    }

    public String duration() {
        return mExtra.get(ChatExtra.DURATION);
    }

    public String chatTitle() {
        return mExtra.get(ChatExtra.CHAT_TITLE);
    }

    /**
     * ChatExtra.NOTIFICATION_TYPE_* of a type 11 notice, or -1 when the message has none.
     */
    public int notificationType() {
        String type = mExtra.get(ChatExtra.NOTIFICATION_TYPE);
        return type == null ? -1 : Integer.parseInt(type);
    }
}
