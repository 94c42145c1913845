package com.pelravex.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Method;

/**
 * For handling the proximity sensor that is on the device.
 * The proximity sensor senses distance using a infared led and a receiver so if you hold
 * a device up to your ear and hear something, the sensor can tell how close your ear is,
 * therefore being able to tell when to turn off the screen and just keep the audio or vis-versa.
 *
 * This class effectively just provides a very easy way to tell when the proximity sensor
 * detects something and to turn the screen off or on.
 */

public class ProximityManager implements SensorEventListener {

    public interface ProximityListener {
        void onProximityScreenOff();
        void onProximityScreenOn();
    }

    private SensorManager mSensorManager;
    private Sensor mProximitySensor;

    private boolean mSensorTracked;
    /**
     * Starts true, and startTracking sets it true again, so setEnabled(false) holds only until the
     * next start.
     */
    private boolean mSensorEnabled = true;

    private ProximityListener mListener;

    private PowerManager.WakeLock screenOffLock = null;
    private Method screenOffLockRelease;

    public ProximityManager(Context context) {
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        mProximitySensor = mSensorManager
            .getDefaultSensor(Sensor.TYPE_PROXIMITY);


        // The wake-lock level is read by reflection from the field name. If that or newWakeLock
        // throws, screenOffLock stays null and lock and unlock do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
            try {
                screenOffLock = pm.newWakeLock(
                    PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null),
                    this.toString()
                );
                if (screenOffLock != null) {
                    // The lock is not reference counted, so a single release frees it however
                    // often acquire ran.
                    screenOffLock.setReferenceCounted(false);
                }
                // If this lookup fails, the lock is kept and unlock falls back to the plain
                // release().
                screenOffLockRelease = screenOffLock.getClass().getMethod("release", Integer.TYPE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEnabled(boolean enabled) {
        synchronized (this) {
            mSensorEnabled = enabled;
        }
    }

    public void attach(ProximityListener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    public void startTracking() {
        // Does nothing without a proximity sensor or when already tracking. Each start also
        // re-enables locking.
        if (mProximitySensor != null && !mSensorTracked) {
            mSensorManager
                .registerListener(this, mProximitySensor,
                                  SensorManager.SENSOR_DELAY_NORMAL);

            mSensorTracked = true;
            mSensorEnabled = true;
            Log.d("-- startTracking: ", mSensorTracked);
        }
    }

    public void stopTracking() {
        if (!mSensorTracked) {
            return;
        }

        mSensorManager.unregisterListener(this);
        mSensorTracked = false;
        // No far reading follows once unregistered, so a held screen-off lock is released here.
        unlock();
        Log.d("-- stopTracking: ", mSensorTracked);
    }

    public boolean isScreenOffLockUsed() {
        return screenOffLock != null;
    }

    /**
     * Does nothing while disabled or when the lock is already held.
     */
    public void lock() {
        if (!mSensorEnabled) return;
        if (screenOffLock != null && !screenOffLock.isHeld()) {
            screenOffLock.acquire();
            Log.d("--- screenOffLock.acquire");
        }
    }

    /**
     * Not gated by mSensorEnabled, so a far reading still releases the lock after
     * setEnabled(false). release(int) is tried with 1 first, and plain release() runs if that is
     * missing or throws.
     */
    private void unlock() {
        if (screenOffLock != null && screenOffLock.isHeld()) {
            boolean valueOk = false;

            if (screenOffLockRelease != null) {
                try {
                    screenOffLockRelease.invoke(screenOffLock, 1);
                    valueOk = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!valueOk) {
                screenOffLock.release();
            }
            Log.d("--- screenOffLock.release: ", valueOk);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }

        // Readings below 1 count as near. A reading of 0 locks, while 1 or more, such as 5,
        // unlocks.
        if (event.values[0] < 1) { // Near
            lock();

            // The listener is read under the same monitor that attach uses, so a concurrent attach
            // cannot swap it mid-check.
            synchronized (this) {
                if (mListener != null) {
                    mListener.onProximityScreenOff();
                }
            }
        } else {
            unlock();

            synchronized (this) {
                if (mListener != null) {
                    mListener.onProximityScreenOn();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
