package com.obtenex;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's Google Play services, which this host lacks, where it answers the served
 * client libraries (shadows named in robolectric.properties): Google sign-in opens its account chooser
 * (a test answers CHOOSER as the user would), and its token service hands out an access token.
 */
public final class PlayServicesHost {
    /** The request for Play services' account chooser. */
    public static final Intent CHOOSER = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
            .setPackage("com.google.android.gms");

    private PlayServicesHost() {
    }

    @Implements(className = "com.google.android.gms.auth.api.signin.GoogleSignInClient", isInAndroidSdk = false)
    public static class SignIn {
        @Implementation
        protected Intent getSignInIntent() {
            return CHOOSER;
        }
    }

    @Implements(className = "com.google.android.gms.auth.GoogleAuthUtil", isInAndroidSdk = false)
    public static class Tokens {
        @Implementation
        protected static String getToken(Context context, String account, String scope) {
            return "token-" + account;
        }
    }
}
