/*
 * Stand-in for the map of play-services-maps (see MapView): with "my location" on, it reports the
 * phone's last known position from the LocationManager; nothing else happens on the blank map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options.getPosition());
    }

    /**
     * The camera never moves in this stub, unlike the real map, which animates to the update.
     */
    public void animateCamera(CameraUpdate update) {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    /**
     * The real map calls the listener again each time the location dot moves. This stub reports at
     * most once, at registration, and only when my-location is already enabled and a GPS
     * last-known fix exists.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        if (!myLocationEnabled || listener == null) return;
        LocationManager locations = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix != null) view.post(() -> listener.onMyLocationChange(fix));
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }
}
