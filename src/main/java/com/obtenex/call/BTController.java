/*
 * Tracks wired and Bluetooth headset state during a call and routes call audio to match. onCreate
 * registers a broadcast receiver and, when the adapter is enabled, reads the current Bluetooth
 * headset state; onDestroy unregisters that receiver and restores normal audio mode, so the two
 * calls go in pairs. The onCreate seeding and Bluetooth connection broadcasts both pass through
 * updateBluetoothHeadsetState, which starts or stops SCO and notifies every registered
 * StateListener. An off-hook phone state asks the BTListener to hang up, and a setup failure is
 * reported through callFailed.
 */
package com.obtenex.call;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.pelravex.core.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class BTController {
    public static final String ACTION_HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    protected Context context;
    protected BTListener listener;
    protected BluetoothAdapter btAdapter;
    private boolean isHeadsetPlugged;
    private boolean isBtHeadsetConnected;
    private boolean haveAudioFocus;
    /**
     * Zero means no state yet; registerStateListener replays the value to a new listener only when
     * it is nonzero.
     */
    private int currentState = 0; // state not initialized
    /**
     * Listeners are notified in registration order; the same listener added twice is notified
     * twice.
     */
    private ArrayList<StateListener> stateListeners = new ArrayList<StateListener>();

    public interface BTListener {
        void callFailed();

        void hangUp();
    }

    public BTController(Context context, BTListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void onCreate() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // btAdapter stays null when SCO is not available off call, so the Bluetooth actions
            // are never registered and later Bluetooth steps are skipped.
            btAdapter = am.isBluetoothScoAvailableOffCall() ? BluetoothAdapter.getDefaultAdapter() : null;

            IntentFilter filters = new IntentFilter();
            filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filters.addAction(ACTION_HEADSET_PLUG);
            if (btAdapter != null) {
                filters.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filters.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            }
            filters.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            context.registerReceiver(receiver, filters);

            // The connection broadcast only reports changes, so the state at startup is read here
            // once; a headset already connected before the call would otherwise never be noticed.
            if (btAdapter != null && btAdapter.isEnabled()) {
                int headsetState = btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                updateBluetoothHeadsetState(headsetState == BluetoothHeadset.STATE_CONNECTED);

                if (headsetState == BluetoothHeadset.STATE_CONNECTED) {
                    am.setBluetoothScoOn(true);
                }

                // Listeners are told here even when updateBluetoothHeadsetState returned early
                // because the headset was already seen as disconnected.
                for (StateListener l : stateListeners) {
                    l.onAudioSettingsChanged();
                }
            }
        } catch (Exception x) {
            Log.e("error initializing voip controller", x);
            listener.callFailed();
        }
    }

    public void onDestroy() {
        context.unregisterReceiver(receiver);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // SCO is stopped only if a Bluetooth headset was tracked as connected; the mode reset runs
        // in every case.
        if (isBtHeadsetConnected) {
            am.stopBluetoothSco();
            am.setSpeakerphoneOn(false);
        }
        try {
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (SecurityException e) {
            Log.e("Error setting audio more to normal", e);
        }
    }

    /**
     * Broadcast receiver to handle headphone plug and unplug, Bluetooth
     * headset and SCO audio state changes, as well as Telephony state changes.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Received ", intent);

            /**
             * Headphones plug and unplug
             */
            if (ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // An extra "state" of 1 means plugged in; a missing extra defaults to 0 and counts
                // as unplugged.
                isHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
                updateOutputGainControlState();
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {

                // A missing EXTRA_STATE defaults to 0, and connecting or disconnecting states are
                // not STATE_CONNECTED, so all of these count as disconnected.
                int headsetState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                updateBluetoothHeadsetState(headsetState == BluetoothHeadset.STATE_CONNECTED);

            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                for (StateListener l : stateListeners) {
                    l.onAudioSettingsChanged();
                }
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only OFFHOOK, meaning a regular phone call became active, ends this call;
                // RINGING and IDLE are ignored.
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                    listener.hangUp();
                }
            }
        }
    };

    /**
     * Cached result of the earpiece check.
     */
    private Boolean mHasEarpiece = null;

    /**
     * Checks if a device has an earpiece.
     *
     * @return true if device has earpiece
     */
    public boolean hasEarpiece() {
        // Any device with a telephony radio is assumed to have an earpiece; this check runs on
        // every call and is not cached.
        if (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        if (mHasEarpiece != null) return mHasEarpiece;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Reflection reaches AudioManager members that are not public API; if the method or
            // field is missing or the call fails, the catch below assumes an earpiece and caches
            // true.
            Method getDevicesForStream = AudioManager.class.getMethod("getDevicesForStream", Integer.TYPE);
            int DEVICE_OUT_EARPIECE = AudioManager.class.getField("DEVICE_OUT_EARPIECE")
                    .getInt(null);
            // The result is a device bitmask; the earpiece is present only if every bit of
            // DEVICE_OUT_EARPIECE is set in the mask for the voice call stream.
            if ((((Integer) getDevicesForStream.invoke(am, AudioManager.STREAM_VOICE_CALL))
                    & DEVICE_OUT_EARPIECE)
                    == DEVICE_OUT_EARPIECE) {
                mHasEarpiece = true;
            } else mHasEarpiece = false;

        } catch (Throwable e) {
            Log.e("Error while checking earpiece! ", e);
            mHasEarpiece = true;
        }
        return mHasEarpiece;
    }

    public boolean isBluetoothHeadsetConnected() {
        return isBtHeadsetConnected;
    }

    public void onAudioFocusChange(int state) {
        // Every value except AUDIOFOCUS_GAIN, transient losses included, clears the flag.
        if (state == AudioManager.AUDIOFOCUS_GAIN)
            haveAudioFocus = true;
        else
            haveAudioFocus = false;
    }

    protected void updateBluetoothHeadsetState(boolean connected) {
        // Duplicate reports return here, so SCO is not restarted and listeners are not notified
        // twice for the same state.
        if (connected == isBtHeadsetConnected) return;

        isBtHeadsetConnected = connected;
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (connected) {

            // Turning the speaker off and setting SCO on routes call audio to the headset instead
            // of the loudspeaker.
            am.startBluetoothSco();
            am.setSpeakerphoneOn(false);
            am.setBluetoothScoOn(true);
        } else {
            am.stopBluetoothSco();
        }

        for (StateListener l : stateListeners) {
            l.onAudioSettingsChanged();
        }
    }

    public void updateOutputGainControlState() {
        Log.d("updateOutputGainControlState");
    }

    public interface StateListener {
        void onStateChanged(int state);

        void onAudioSettingsChanged();
    }

    public void registerStateListener(StateListener l) {
        stateListeners.add(l);
        // A late listener gets the current state at once, so it does not have to wait for the next
        // change.
        if (currentState != 0)
            l.onStateChanged(currentState);
    }

    public void unregisterStateListener(StateListener l) {
        // Removes only the first matching entry.
        stateListeners.remove(l);
    }
}
