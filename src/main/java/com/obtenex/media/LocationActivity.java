/*
 * Lets the user pick a point on a Google map and send it to a chat as a "latitude_longitude" text
 * message. onCreate starts MapView setup asynchronously and loads the last sent position from
 * shared preferences. When the map is ready, initGoogleMap places a draggable marker there and
 * wires listeners that move it through setPosition. The isLocationSettled flag decides whether
 * setPosition may still move the marker: location fixes stop moving it after the first one, while
 * a long press or the my-location button lets it move again. sendLocation posts the marker
 * position, stores it as the next starting point, and closes the activity.
 */
package com.obtenex.media;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelravex.core.action.SendChatMessage;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.utilities.UILog;

import org.greenrobot.eventbus.EventBus;

public class LocationActivity extends AppCompatActivity {

    private static final String TAG = "LocationActivity";

    /**
     * Fallback start position, used only when the preferences hold no saved coordinates.
     */
    private static final double DEFAULT_LATITUDE = 20.659322, DEFAULT_LONGITUDE = -11.40625;
    /**
     * Preference keys: sendLocation writes both and onCreate reads them back, so the map reopens
     * at the last sent point.
     */
    private static final String
            ARG_LATITUDE = "location_lat",
            ARG_LONGITUDE = "location_lon";

    private MapView mapView;
    private SharedPreferences sPrefs;
    private GoogleMap googleMap;
    private Location markerLocation;
    private Marker marker;

    private double latitude, longitude;
    private int chatId;

    /**
     * isResumeCalled records whether the activity is between onResume and onPause, and
     * isMapInitialized whether the posted setup has run; together they keep MapView lifecycle
     * calls from arriving before its onCreate. When isLocationSettled is true, setPosition ignores
     * new positions.
     */
    private boolean
            isResumeCalled,
            isMapInitialized,
            isLocationSettled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_view_layout);

        mapView = findViewById(R.id.map);

        // The first MapView.onCreate runs on a separate thread, and every exception from it is
        // discarded. The real setup is then posted to App.applicationHandler, where onCreate is
        // called again before MapsInitializer and getMapAsync.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mapView.onCreate(null);
                } catch (Exception ignored) {

                }
                App.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView != null) {
                            try {
                                mapView.onCreate(null);
                                MapsInitializer.initialize(LocationActivity.this);
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        initGoogleMap(googleMap);
                                    }
                                });
                                // onResume may already have run before this posted block, and it
                                // skips mapView.onResume while isMapInitialized is false; the
                                // isResumeCalled check here delivers that missed call.
                                isMapInitialized = true;
                                if (isResumeCalled) {
                                    mapView.onResume();
                                }
                            } catch (Exception e) {
                                // Any failure in map setup closes the activity.
                                finish();
                            }
                        }
                    }
                });
            }
        }).start();

        // A missing extra gives chat id 0.
        chatId = getIntent().getIntExtra("extra_chat_id", 0);
        sPrefs = App.getInstance().getSharedPreferences("ssprefs", MODE_PRIVATE);
        // Coordinates are stored as floats, which keep about seven significant digits, so a sent
        // 48.8583701 comes back as roughly 48.85837.
        latitude = sPrefs.getFloat(ARG_LATITUDE, (float) DEFAULT_LATITUDE);
        longitude = sPrefs.getFloat(ARG_LONGITUDE, (float) DEFAULT_LONGITUDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded only after the posted setup has set isMapInitialized, since MapView must
        // receive onCreate first.
        if (mapView != null && isMapInitialized) {
            mapView.onResume();
        }
        isResumeCalled = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null && isMapInitialized) {
            mapView.onPause();
        }
        isResumeCalled = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null && isMapInitialized) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        if (mapView != null && isMapInitialized) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    private void initGoogleMap(GoogleMap googleMap) {
        UILog.i(TAG, "initGoogleMap()");
        if (googleMap != null) {
            this.googleMap = googleMap;
            /** enable user location */
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The my-location layer is turned on only when fine location permission is
                // granted; the UI settings below are applied either way.
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(false);

            /** marker init */
            marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).draggable(true));

            // markerLocation mirrors the marker. This first setPosition runs while
            // isLocationSettled is still false, so it also centres the camera on the saved point
            // at zoom 18.
            markerLocation = new Location(LocationManager.NETWORK_PROVIDER);
            markerLocation.setLatitude(latitude);
            markerLocation.setLongitude(longitude);
            setPosition(markerLocation);

            /** listeners */
            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // Clears the flag so the next location fix moves the marker again; returning
                    // false keeps the map's default handling of the button.
                    isLocationSettled = false;
                    return false;
                }
            });
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Only the first fix after the flag is cleared moves the marker; setting the
                    // flag afterwards makes setPosition ignore later fixes.
                    setPosition(location);
                    isLocationSettled = true;
                }
            });
            googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    // Clearing the flag first makes setPosition accept the pressed point; setting
                    // it afterwards stops location fixes from pulling the marker away.
                    isLocationSettled = false;
                    Location location = new Location(LocationManager.NETWORK_PROVIDER);
                    location.setLatitude(latLng.latitude);
                    location.setLongitude(latLng.longitude);
                    setPosition(location);
                    isLocationSettled = true;
                }
            });
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                    // Dragging pins the marker so location fixes do not override the drag.
                    isLocationSettled = true;
                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    LatLng position = marker.getPosition();
                    // The drop point is written into markerLocation in place rather than through
                    // setPosition, so the camera does not move.
                    markerLocation.setLatitude(position.latitude);
                    markerLocation.setLongitude(position.longitude);
                }
            });
            findViewById(R.id.btn_send_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLocation();
                }
            });
        } else {
            /** google play services error */
            Toast.makeText(this, "Google Play Services error", Toast.LENGTH_SHORT).show();
            // A null map shows the toast and ends the activity.
            finish();
        }
    }

    private void setPosition(final Location position) {
        // Updates markerLocation and the visible marker and animates the camera to zoom 18 only
        // while isLocationSettled is false; otherwise the position is dropped. It needs marker and
        // googleMap, which initGoogleMap sets.
        if (!isLocationSettled) {
            markerLocation = position;
            LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
            marker.setPosition(latLng);
            CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(latLng, 18.0f);
            googleMap.animateCamera(zoom);
        }
    }

    private void sendLocation() {
        latitude = markerLocation.getLatitude();
        longitude = markerLocation.getLongitude();
        // Builds the payload that MediaHelper.setMapThumb splits on "_"; for example, 48.85 and
        // 2.35 give "48.85_2.35".
        String message = latitude + "_" + longitude;
        EventBus.getDefault().post(new SendChatMessage(chatId, message, 2, null));

        // Saved after posting so the next opening starts from this point; apply writes
        // asynchronously.
        sPrefs.edit()
                .putFloat(ARG_LATITUDE, (float) latitude)
                .putFloat(ARG_LONGITUDE, (float) longitude)
                .apply();
        finish();
    }

}
