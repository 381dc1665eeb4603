// Stand-in for the Google Maps Android API (play-services-maps), kept small: only what EnSilo calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
