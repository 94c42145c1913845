package com.obtenex.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelravex.core.Log;
import com.obtenex.BuildConfig;

/**
 * Push notifications manager implementation
 */

public class PushManager {
    private static final String PROPERTY_REG_ID = "FB_TOKEN";
    private static final String PROPERTY_APP_VERSION = "VERSION";

    private String mToken;

    private final Context mContext;

    public PushManager(Context context) {
        mContext = context;
        // Restores the saved token at construction, so mToken is "" or a saved value, never the
        // raw default.
        mToken = restoreToken();
    }

    /**
     * Stores push token to shared preferences and to push manager state
     *
     * @param token push token to store
     */
    public void storeToken(String token) {
        Log.d("-- storeToken: ", token);
        // Null tokens are ignored, and a repeated token causes no write.
        if (token != null && !mToken.equals(token)) {
            mToken = token;
            // The version number written here must equal the one checked in restoreToken, or the
            // saved token is discarded on the next start.
            getPreferences(mContext).edit()
                    .putString(PROPERTY_REG_ID, mToken)
                    .putInt(PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
                    .apply();
        }
    }

    /**
     * Returns current state of underlying push token
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Returns shared preferences for push notification components
     */
    private SharedPreferences getPreferences(Context context) {
        // Changing this file name loses any token already saved.
        return context.getSharedPreferences("PushManager",
                Context.MODE_PRIVATE);
    }

    /**
     * Restores the stored push token; empty if missing or saved by another app version.
     */
    private String restoreToken() {
        final SharedPreferences preferences = getPreferences(mContext);
        String id = preferences.getString(PROPERTY_REG_ID, "");
        if (id.length() == 0) {
            Log.d("-- getRegistrationId(): id not found.");
            return "";
        }
        // A token stored by a different app version is discarded.
        int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != BuildConfig.VERSION_CODE) {
            Log.d("-- getRegistrationId(): old version");
            return "";
        }
        return id;
    }
}
