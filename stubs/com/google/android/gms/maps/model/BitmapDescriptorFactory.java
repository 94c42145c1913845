/*
 * Stand-in for play-services-maps' BitmapDescriptorFactory (see ../MapView), whose images are made
 * by Google Play services: it names the resource.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.dynamic.ObjectWrapper;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
    }
}
