/*
 * Holds a small set of optional string attributes for a chat item, keyed by the constants below.
 * The int constants are the values used with the notificationType key.
 */
package com.pelravex.core;

import java.util.HashMap;
import java.util.Map;

public final class ChatExtra {

    static final String AVATAR_IMAGE = "avatarImage";
    public static final String LINK_IMAGE = "linkImage";

    static final String LINK_METADATA = "linkMetadata";
    static final String CHAT_IMAGE = "chatImage";

    static final String USER_MADE_SCREENSHOT = "userMadeScreenshot";
    public static final String REPLY_ID = "replyId";

    public static final int NOTIFICATION_TYPE_TITLE = 0;
    public static final int NOTIFICATION_TYPE_IMAGE = 1;
    public static final int NOTIFICATION_TYPE_SCREENSHOT = 2;

    static final String CHAT_TITLE = "chatTitle";
    static final String DURATION = "duration";
    static final String NAME = "name";
    static final String SIZE = "size";
    static final String NOTIFICATION_TYPE = "notificationType";

    /**
     * Keys and values are arbitrary strings. Putting an existing key replaces its old value.
     */
    private Map<String, String> mValues = new HashMap<>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public String get(String key) {
        // Returns null both for an absent key and for a key stored with a null value.
        return mValues.containsKey(key) ? mValues.get(key) : null;
    }

    /**
     * True until the first put, even if that put stores a null value.
     */
    public boolean isEmpty() {
        return mValues.isEmpty();
    }
}
