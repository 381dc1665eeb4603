// Stand-in for the Google Maps Android API (play-services-maps), kept small: only what EnSilo calls.
// Only default markers are made, so a descriptor is just the marker's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
