/*
 * Tracks Bluetooth headset and call-audio state and reports each change to one
 * OnBluetoothListener. The constructor registers an ACL and adapter-state receiver. start() asks
 * for the headset profile proxy, and the proxy callback registers a second receiver for headset,
 * wired-plug, SCO audio and phone-state broadcasts. Once a headset connects, a ten-second
 * countdown keeps asking it to start voice recognition until SCO audio comes up, which cancels the
 * countdown. stopBluetooth tears down the countdown, SCO, the headset receiver and the proxy, and
 * release() also unregisters the ACL receiver.
 */
package com.pelravex.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;

import java.util.List;

class BluetoothManager {

    /**
     * Callbacks come from the two receivers, from the profile listener and from stopBluetooth, so
     * an implementation may see them on the main thread at any time after construction.
     */
    interface OnBluetoothListener {
        void onBTTurnedOn();

        void onBTTurnedOff();

        void onAclConnected();

        void onAclDisconnected();

        void onHeadsetConnected();

        void onHeadsetDisconnected();

        void onScoAudioDisconnected();

        void onScoAudioConnected();

        void hangUp();
    }

    private Context mContext;
    private OnBluetoothListener mOnBluetoothListener;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothDevice mConnectedHeadset;
    private AudioManager mAudioManager;

    /**
     * Set by a wired plug with state 1 or by SCO audio connecting. It decides whether
     * stopBluetooth shuts SCO down and whether an SCO drop means hang up.
     */
    private boolean mIsHeadsetOn;
    /**
     * Mirrors whether mCountDown is running, so cancel is only called for a started timer. It is
     * cleared on every cancel and on onFinish.
     */
    private boolean mIsCountDownOn;
    /**
     * Written by ACL connect and disconnect broadcasts and by the asynchronous check in
     * obtainConnectedDevices.
     */
    private boolean mIsConnected;
    /**
     * True only after startBluetooth succeeded, so repeated start() and stop() calls act once.
     */
    private boolean mIsStarted;

    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d("-- BT Profile listener onServiceConnected");
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();

            // Only the first connected device is used as the headset. With none connected, no
            // countdown starts and the receiver below waits for a later connection.
            if (devices.size() > 0) {
                mConnectedHeadset = devices.get(0);

                mOnBluetoothListener.onHeadsetConnected();

                // The flag is set before starting so that the SCO-connected and disconnect
                // branches know there is a timer to cancel.
                mIsCountDownOn = true;
                mCountDown.start();
                Log.d("Start count down");
            }

            // The headset receiver is registered only once the proxy exists, because its handlers
            // call methods on mBluetoothHeadset.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);

            if (mBluetoothAdapter != null) {
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            }

            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            mContext.registerReceiver(mHeadsetBroadcastReceiver, filter);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d("-- BT Profile listener onServiceDisconnected");
            // Calls stopBluetooth directly rather than stop(), so mIsStarted keeps its value.
            stopBluetooth();
        }
    };

    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("Headset receiver action: " + action);

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The extra "state" is 1 for plugged. A missing extra reads as 0, which means
                // unplugged.
                mIsHeadsetOn = intent.getIntExtra("state", 0) == 1;

            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                Log.d("State = " + state);

                // Any state other than connected or disconnected, such as connecting, changes
                // nothing.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("Get headset from extras = " + mConnectedHeadset.getName());
                    mIsCountDownOn = true;
                    mCountDown.start();

                    mOnBluetoothListener.onHeadsetConnected();

                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }

                    mConnectedHeadset = null;

                    mOnBluetoothListener.onHeadsetDisconnected();
                }

            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // Only off-hook triggers hangUp. Ringing and idle states are ignored.
                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                    mOnBluetoothListener.hangUp();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // With the adapter on but the headset profile not connected, SCO updates are
                // dropped. With the adapter off or absent, they are still handled.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    int connectionState = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
                    if (connectionState != BluetoothHeadset.STATE_CONNECTED)
                        return;
                }

                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                Log.d("State = " + state);

                // SCO audio up means the countdown has done its job, so it is cancelled here.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    Log.d("Headset audio connected");
                    mIsHeadsetOn = true;

                    if (mIsCountDownOn) {
                        mIsCountDownOn = false;
                        mCountDown.cancel();
                    }

                    mOnBluetoothListener.onScoAudioConnected();

                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    Log.d("Headset audio disconnected");

                    // SCO dropping after it was on during a started session counts as the user
                    // ending the call. Otherwise voice recognition is stopped and the listener is
                    // told that audio went away.
                    if (mIsHeadsetOn && mIsStarted) {
                        Log.d("Hang up");
                        mIsHeadsetOn = false;
                        mOnBluetoothListener.hangUp();

                    } else {
                        mIsHeadsetOn = false;
                        mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                        mOnBluetoothListener.onScoAudioDisconnected();
                    }
                }
            }
        }
    };

    private BroadcastReceiver mAclBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("Acl receiver action: " + action);

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                mIsConnected = true;
                mOnBluetoothListener.onAclConnected();

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                mIsConnected = false;
                mOnBluetoothListener.onAclDisconnected();

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default -1 matches neither branch, and the intermediate turning-on and
                // turning-off states are ignored too.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                if (state == BluetoothAdapter.STATE_ON) {
                    mOnBluetoothListener.onBTTurnedOn();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    mOnBluetoothListener.onBTTurnedOff();
                }
            }
        }
    };

    /**
     * 10000 ms in total with a 1000 ms interval, so startVoiceRecognition is retried roughly once
     * a second for ten seconds. If SCO has not connected by then, onFinish only clears the flag.
     */
    private CountDownTimer mCountDown = new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
            Log.d("onTick voice recognition started: " + mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset));
        }

        public void onFinish() {
            mIsCountDownOn = false;
            Log.d("onFinish fail to connect to headset audio");
        }
    };

    /**
     * The ACL receiver is registered with three separate filters. One unregisterReceiver call in
     * release() removes all of its filters.
     */
    BluetoothManager(Context context, OnBluetoothListener onBluetoothListener) {
        mContext = context;
        mOnBluetoothListener = onBluetoothListener;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mContext.registerReceiver(mAclBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        mContext.registerReceiver(mAclBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        mContext.registerReceiver(mAclBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * The Bluetooth session is stopped here whenever it was started, even if headset audio never
     * came up.
     */
    public void release() {
        if (mIsStarted) {
            stop();
        }

        mContext.unregisterReceiver(mAclBroadcastReceiver);
    }

    /**
     * Does nothing more when already started. A true result means the proxy request was accepted;
     * the headset itself connects later through mHeadsetProfileListener.
     */
    public boolean start() {
        if (!mIsStarted)
            mIsStarted = startBluetooth();

        Log.d("Bluetooth started: " + mIsStarted);
        return mIsStarted;
    }

    public void stop() {
        Log.d("Bluetooth stop");
        // The flag is cleared before stopBluetooth, so any callback triggered during teardown
        // already sees the session as stopped.
        if (mIsStarted) {
            mIsStarted = false;
            stopBluetooth();
        }
    }

    boolean isHeadsetOn() {
        return mIsHeadsetOn;
    }

    boolean hasAnyConnectedDevice() {
        return mIsConnected;
    }

    public boolean isEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    private boolean startBluetooth() {
        // Request the headset profile proxy if SCO audio is available

        Log.d("startBluetooth");

        // Short-circuit order matters: the null adapter check guards both later calls. The proxy
        // is only requested when SCO is usable outside a phone call.
        return mBluetoothAdapter != null && mAudioManager.isBluetoothScoAvailableOffCall()
                && mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
    }

    private void stopBluetooth() {
        Log.d("stopBluetooth");

        if (mIsCountDownOn) {
            mIsCountDownOn = false;
            mCountDown.cancel();
        }

        // SCO and the speakerphone are reset only when headset audio was marked on.
        if (mIsHeadsetOn) {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setSpeakerphoneOn(false);
        }

        if (mBluetoothHeadset != null) {
            Log.d("End call on headset side");
            mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);

            // Any failure from unregistering, such as Android's exception for a receiver that is
            // not registered, is swallowed so the proxy is still closed.
            try {
                mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
            } catch (Throwable e) {
            }

            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mOnBluetoothListener.onHeadsetDisconnected();
            // Clearing the proxy makes later stopBluetooth calls skip this whole block.
            mBluetoothHeadset = null;
        }
    }

    /**
     * Updates mIsConnected asynchronously through a one-off headset proxy that is closed as soon
     * as it is read. If the adapter is absent or off, mIsConnected keeps its previous value.
     */
    void obtainConnectedDevices(Context context) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

            /*
             * Check whether any headset device is connected, then release the proxy.
             */
            mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> connectedDevices = ((BluetoothHeadset) proxy).getConnectedDevices();

                    mIsConnected = connectedDevices.size() > 0;

                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, BluetoothProfile.HEADSET);
        }
    }
}
