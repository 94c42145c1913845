package com.pelravex.core;

/**
 * Holds one call-log entry; it is filled once by a package-private constructor and read through
 * plain getters.
 */
public class RecentCall {
    /**
     * Values expected in mType; the constructor does not check that a passed type is one of them.
     */
    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;
    public static final int MISSED = 2;

    private String mName;
    private String mCallerId;
    private int mType;
    private long mMilliseconds;
    private boolean mIsRead;
    private String[] mMembers;
    private long mDuration;

    RecentCall(String name, String callerId, int type, long seconds, boolean isRead, String[] members, long duration) {
        mName = name;
        mCallerId = callerId;
        mType = type;
        // The timestamp arrives in seconds and is stored in milliseconds, so 90 becomes 90000,
        // which time() returns.
        mMilliseconds = seconds * 1000;
        mIsRead = isRead;
        // Stored as passed, so the caller's later changes to the array show through members().
        mMembers = members;
        mDuration = duration;
    }

    public String name() {
        return mName;
    }

    public String callerId() {
        return mCallerId;
    }

    public int type() {
        return mType;
    }

    public long time() {
        return mMilliseconds;
    }

    public boolean isRead() { return mIsRead; }

    public String[] members() { return mMembers; }

    public long duration() { return mDuration; }
}
