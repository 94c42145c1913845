/*
 * Declares what call fragments need from their host: call control such as accept, decline, mute
 * and speaker, drawer and fragment navigation, participant and contact lookups, and whether the
 * core service is connected.
 */
package com.obtenex.call;

import android.os.Bundle;

import com.pelravex.core.ConferenceUser;
import com.pelravex.core.Contact;

public interface ICallScreen {
    void updateDrawer();
    void acceptCall();
    void declineCall();
    void muteCall(boolean isMute);
    void toggleSpeaker(boolean isSpeaker);
    void toggleDrawer();
    boolean isMicrophoneMuted();
    boolean isBluetoothOn();
    boolean isSpeakerOn();
    void onShowFragment(String tag);
    void onShowFragment(String tag, Bundle bundle, int animType);
    void addToConference();
    void startChat();
    void startVideoChat();
    ConferenceUser[] getCallParticipants();
    Contact getContact(String username);
    boolean isCoreConnected();
}
