/*
 * Robolectric tests for Route, which marks the current place and the destination on the map and
 * draws the way between them. setUp grants fine location, runs MainActivity's database steps
 * without its lifecycle, and stores the address of a local DirectionsServer under "directions" in
 * the "silo" preferences for Route to query. showRoute starts Route, waits for the stub map and a
 * line, and checks the two markers.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import directions.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    EnSiloApp app;

    @Before
    public void setUp() throws Exception {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the activity object is built, with no lifecycle call, so its app field is set by
        // hand before chkDB and then readWorldDB run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.app = app;
        main.chkDB();
        main.readWorldDB();
        // Port 0 binds a free port; commit() writes at once, so the address is in place before any
        // Route starts.
        app.getSharedPreferences("silo", Context.MODE_PRIVATE).edit().putString("directions", DirectionsServer.start(0)).commit();
    }

    /** Starts Route and waits up to 5 s for its line; returns its map. */
    static GoogleMap showRoute(Intent intent) throws InterruptedException {
        Route route = Robolectric.buildActivity(Route.class, intent).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) route.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Each pass runs the posted main-thread work, then sleeps 50 ms so other threads can get
        // on; when no line is ever added the loop ends only after the full 5000 ms.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (map[0] == null || map[0].polylines.isEmpty()); Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(route.isFinishing());
        assertEquals("Here", map[0].markers.get(0).getTitle());
        assertEquals("Destination", map[0].markers.get(1).getTitle());
        return map[0];
    }

    static void assertAt(double lat, double lng, LatLng p) {
        // 1e-5 degrees is the step of the encoded polyline format, the finest difference a decoded
        // point can carry.
        assertEquals(lat, p.latitude, 1e-5);
        assertEquals(lng, p.longitude, 1e-5);
    }

    @Test
    public void wayToPlaceDrawsRouteFromHereToThere() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        // Robolectric's LocationManager will report this Paris position as the last GPS fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AI ai = Robolectric.buildActivity(AI.class).setup().get();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("Show me the way to Eiffel Tower")));
        // Fires the results on the recognizer the AI screen made, as if the phrase had been
        // spoken.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Intent intent = shadowOf(ai).getNextStartedActivity();
        assertEquals(Route.class.getName(), intent.getComponent().getClassName());

        GoogleMap map = showRoute(intent);
        // The destination is parsed from the strings app now holds, so the test need not know the
        // place's coordinates.
        double destLat = Double.parseDouble(app.destLat), destLng = Double.parseDouble(app.destLng);
        assertEquals("Eiffel Tower", app.strDestination);
        assertAt(48.8566, 2.3522, map.markers.get(0).getPosition());
        assertAt(destLat, destLng, map.markers.get(1).getPosition());
        assertEquals(1, map.polylines.size());
        List<LatLng> points = map.polylines.get(0).getPoints();
        // The server answers with four steps, so more than two points shows the line came from the
        // steps and not just the two ends.
        assertTrue(points.size() > 2);
        assertAt(48.8566, 2.3522, points.get(0));
        assertAt(destLat, destLng, points.get(points.size() - 1));
    }

    @Test
    public void errorAnswerDrawsNoLine() throws Exception {
        // Latitude 91 is no position: the service answers INVALID_REQUEST without routes.
        app.curLat = "91";
        app.curLng = "0";
        app.destLat = "48.8584";
        app.destLng = "2.2945";
        app.here = "91, 0";
        app.strDestination = "Eiffel Tower";
        GoogleMap map = showRoute(new Intent(app, Route.class));
        // Either no line or only empty ones pass; with no line at all, showRoute waits the whole 5
        // s.
        for (Polyline line : map.polylines)
            assertTrue(line.getPoints().isEmpty());
    }
}
