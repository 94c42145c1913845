/*
 * Stand-in for a marker of play-services-maps (see ../MapView): its position on the stand-in map.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
