// Stand-in for the Google Maps Android API (play-services-maps), kept small: only what EnSilo calls.
// target is null when only the zoom changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
