/*
 * Checks the markers and camera zoom LocationView draws from the app's current position and place
 * list. setUp fixes the current position as string coordinates. showMap starts the screen, then
 * fetches its GoogleMap through the map fragment. describe flattens a marker to title@lat,lng for
 * compact assertions.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocationViewTest {
    EnSiloApp app;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        app.curLat = "37.5665";
        app.curLng = "126.978";
    }

    /** Starts LocationView and hands back the map it drew on. */
    GoogleMap showMap() {
        LocationView view = Robolectric.buildActivity(LocationView.class).setup().get();
        // A one-slot array lets the anonymous callback hand the map out. The slot stays null if
        // the callback has not run by the idle below.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) view.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        // Runs the posted map-ready callback so the slot is filled before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static String describe(Marker m) {
        return m.getTitle() + "@" + m.getPosition().latitude + "," + m.getPosition().longitude;
    }

    @Test
    public void whereAmIShowsHereCloseUp() {
        app.bZoom = true;
        GoogleMap map = showMap();
        // With bZoom true, only the Here marker is expected, at zoom 15.
        assertEquals(1, map.markers.size());
        assertEquals("Here@37.5665,126.978", describe(map.markers.get(0)));
        assertEquals(15.0f, map.cameraZoom, 0f);
    }

    @Test
    public void placesGetOneMarkerEachBesideHere() {
        app.bZoom = false;
        // With bZoom false, each sList entry gets a marker after Here in list order, and the
        // camera is expected at zoom 5.
        app.sList.add(place("Namsan Seoul Tower", "37.5512", "126.9882", 1800));
        app.sList.add(place("Tokyo Tower", "35.6586", "139.7454", 1160000));
        GoogleMap map = showMap();
        assertEquals(3, map.markers.size());
        assertEquals("Here@37.5665,126.978", describe(map.markers.get(0)));
        assertEquals("Namsan Seoul Tower@37.5512,126.9882", describe(map.markers.get(1)));
        assertEquals("Tokyo Tower@35.6586,139.7454", describe(map.markers.get(2)));
        // A dist of 1800 is expected as three spaces, then 1800, then (m).
        assertEquals("   1800(m)", map.markers.get(1).getSnippet());
        assertEquals(5.0f, map.cameraZoom, 0f);
    }

    /**
     * Builds a place in the shape the screen reads: a title, an empty addr, dist as an Integer,
     * and lat and lng as strings.
     */
    static HashMap<String, Object> place(String title, String lat, String lng, int dist) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("title", title);
        p.put("addr", "");
        p.put("dist", dist);
        p.put("lat", lat);
        p.put("lng", lng);
        return p;
    }
}
