/*
 * Wraps the system AudioManager for voice calls. The constructor records the speakerphone,
 * Bluetooth SCO and audio-mode settings found at creation. The other methods switch the audio mode
 * for a conference, toggle speakerphone, Bluetooth SCO and microphone mute, and read the current
 * speakerphone and mute state back from the system rather than from fields.
 */
package com.pelravex.core;

import android.content.Context;
import android.media.AudioManager;

public class VoiceManager {
    Context mContext;
    AudioManager mAudioManager;
    private boolean mDefaultSpeakerphoneOn = false;
    private boolean mDefaultBluetoothSco = false;
    private int mDefaultAudioMode = AudioManager.MODE_CURRENT;
    /**
     * Written by setBluetooth; volatile so other threads see the latest value without locking.
     */
    public volatile boolean mBluetoothOn = false;
    boolean mSpeakerphoneOn, mMusicActive = false;
    boolean mBluetoothStarted = false;

    VoiceManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mDefaultSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mSpeakerphoneOn = mDefaultSpeakerphoneOn;
        mDefaultBluetoothSco = mAudioManager.isBluetoothScoOn();
        mDefaultAudioMode = mAudioManager.getMode();
        Log.d("-- mDefaultSpeakerphoneOn: ", mDefaultSpeakerphoneOn, " mDefaultAudioMode: ", mDefaultAudioMode);
    }

    public void startVoiceConference(int currentVolume) {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // A conference always begins with speakerphone off; callers switch it on later through
        // setSpeakerphone.
        mAudioManager.setSpeakerphoneOn(false);
    }

    public void stopVoiceConference(int desiredVolume) {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void setSpeakerphone(boolean on) {
        Log.d("-- setSpeakerphone: ", on);
        mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void setBluetooth(boolean on) {
        // Enabling sets the SCO flag before starting the link, and disabling stops the link before
        // clearing the flag, so the two paths run in mirror order.
        if (on) {
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
            Log.d("-- BT startBluetoothSco");
        } else {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            Log.d("-- BT stopBluetoothSco");
        }
        mBluetoothOn = on;
    }

    public void setMicrophoneMute(boolean on) {
        Log.d("-- setMicrophoneMute: ", on);
        mAudioManager.setMicrophoneMute(on);
    }

    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }
}
