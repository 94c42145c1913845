package com.pelravex.core;

/**
 * A participant of the running call: login, the code of the server it is reached through, and
 * whether the audio goes peer to peer.
 */
public class ConferenceUser {
    private String mNumber;
    private String mCode;
    private boolean mP2p;

    ConferenceUser(String number, String code, boolean p2p) {
        mNumber = number;
        mCode = code;
        mP2p = p2p;
    }

    public String number() {
        return mNumber;
    }

    public String code() {
        return mCode;
    }

    public boolean p2p() {
        return mP2p;
    }
}
