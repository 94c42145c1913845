/*
 * Stand-in for play-services-maps' initializer (see MapView), which loads the map from Google Play
 * services; the stand-in map needs nothing loaded.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
