/*
 * Stand-in for play-services-maps' camera move (see MapView); the blank map has no camera.
 */
package com.google.android.gms.maps;

public class CameraUpdate {
}
