/*
 * Builds the process-wide objects at application start and exposes them through static and
 * instance getters. It first points UILog at the app's external files directory when one exists,
 * then sets the static instance and creates a ServiceManager, a main-thread Handler, a PushManager
 * and a KryptCore. If PushManager holds no token yet, it asks Firebase Messaging for one in the
 * background and stores it when the task succeeds. Activities reach these objects through
 * getInstance, getServiceManager, getCore and getPushManager.
 */
package com.obtenex;

import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelravex.core.KryptCore;
import com.pelravex.core.Log;
import com.pelravex.core.ServiceManager;
import com.obtenex.notifications.PushManager;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.io.File;

public class App extends MultiDexApplication {

    private static final String TAG = "App";

    public static float density;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread; it stays null until
     * onCreate assigns it.
     */
    public static volatile Handler applicationHandler;

    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before that.
     */
    private static volatile App instance = null;
    private static volatile ServiceManager serviceManager = null;
    private KryptCore kryptCore;
    private PushManager pushManager;

    public String serverCode = "";

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getExternalFilesDir can return null when shared storage is unavailable; logDirectoryPath
        // then keeps its prior value, and any exception is printed so startup still continues.
        try {
            File file = getApplicationContext().getExternalFilesDir(null);
            if (file != null) {
                UILog.logDirectoryPath = file.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UILog.i(TAG, "onCreate()");

        instance = this;
        serviceManager = new ServiceManager();
        applicationHandler = new Handler(getMainLooper());

        pushManager = new PushManager(this);
        // The listener fires after onCreate returns, so the token may still be missing when the
        // first activity starts. A failed fetch stores nothing, which leaves the token empty and
        // makes the next start try again.
        if (pushManager.getToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w("-- Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d("-- newToken: ", "received");

                        pushManager.storeToken(token);
                    });
        }

        kryptCore = new KryptCore(this, BuildConfig.VERSION_NAME, Utilities.getAndroidID(), BuildConfig.BRANCH);
        density = getResources().getDisplayMetrics().density;
    }

    public static ServiceManager getServiceManager() {
        return serviceManager;
    }

    public KryptCore getCore() {
        // Reads through getInstance, so it returns the core created by the instance that onCreate
        // registered.
        return getInstance().kryptCore;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
