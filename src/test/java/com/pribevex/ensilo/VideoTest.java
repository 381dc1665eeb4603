/*
 * Robolectric tests for the video list and the VideoView player, run on ShadowMediaPlayer. setUp
 * puts two videos on the fake device, gives each a 60 s media entry and a place in app.videoList,
 * and hooks every MediaPlayer as it is made: it gets a frame size, fails on calls in the wrong
 * state, and its shadow is kept in players. A test builds VideoView, waits 2300 ms of real time
 * until a player exists, emits surfaceChanged and then reads the shadow. assertCancelled checks
 * that a progress Timer can no longer take tasks.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String DANCE = "/sdcard/Movies/dance.mp4", BLUE = "/sdcard/Movies/blue.mp4";
    EnSiloApp app;
    /**
     * Filled by the create listener in creation order, so index 0 is the first video played and
     * index 1 the relayed one.
     */
    List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Read each time a player is made, so a test that changes them before building VideoView
     * changes every player it gets.
     */
    int videoWidth = 1280, videoHeight = 720;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        // Only the database check runs; the activity goes through no lifecycle.
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
        FakeDevice.install();
        // The title's "[mv] " prefix and trailing space are not shown: the list row reads "Dance".
        FakeDevice.addVideo(3, "[mv] Dance ", DANCE);
        FakeDevice.addVideo(4, "Blue", BLUE);
        for (String path : new String[] {DANCE, BLUE}) {
            // Duration 60000 ms with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(60000, 0));
            HashMap<String, Object> video = new HashMap<>();
            video.put("title", path);
            video.put("filepath", path);
            app.videoList.add(video);
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A real video reports its size once prepared; the shadow never sets one.
            ReflectionHelpers.setField(shadow, "videoWidth", videoWidth);
            ReflectionHelpers.setField(shadow, "videoHeight", videoHeight);
            shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);   // a wrong-state call fails, as on a device
            players.add(shadow);
        });
        // A sticky broadcast of state 0, no headset plugged, reaches any receiver for this action
        // as soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // VideoView built with no Intent opens this file, which the missing-video test relies on.
        app.filePath = DANCE;
    }

    static void surfaceChanged(VideoView player) {
        SurfaceView surface = player.findViewById(R.id.surface);
        // Tells the surface's callbacks it now has format 0 and 1280 x 720 pixels, the same size
        // as the default video.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
    }

    static void assertCancelled(Timer timer) {
        // A cancelled Timer rejects any new task with IllegalStateException, while a live one
        // would accept this empty task and fail the assertion.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void tappedVideoPlaysAndATapOnTheSurfacePausesIt() throws Exception {
        app.strEnglish = "video list";
        VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
        ListView videos = list.findViewById(R.id.list);
        // The row view is made straight from the adapter, so the test can read it and pass it to
        // the click.
        View row = videos.getAdapter().getView(1, null, videos);
        assertEquals("Dance", ((TextView) row.findViewById(R.id.textSong)).getText().toString());
        videos.performItemClick(row, 1, 0);
        assertEquals(DANCE, app.filePath);
        // Saved as the id given to addVideo, strEnglish in capitals, the shown title and the path:
        // 3, VIDEO LIST, Dance, dance.mp4's path, joined by "|".
        assertEquals("3|VIDEO LIST|Dance|" + DANCE, PhoneListTest.lastSaved(app));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoView.class.getName(), next.getComponent().getClassName());

        VideoView player = Robolectric.buildActivity(VideoView.class, next).setup().get();
        MainActivityTest.waitFor(2300);
        assertEquals(1, players.size());
        ShadowMediaPlayer video = players.get(0);
        assertEquals(DataSource.toDataSource(DANCE), video.getDataSource());
        surfaceChanged(player);
        // Playback is checked only after surfaceChanged, with a surface the size of the video.
        assertTrue(video.isReallyPlaying());

        SurfaceView surface = player.findViewById(R.id.surface);
        // A tap pauses and shows toolLayer; the next tap resumes.
        surface.performClick();
        assertFalse(video.isReallyPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.toolLayer).getVisibility());
        surface.performClick();
        assertTrue(video.isReallyPlaying());
    }

    @Test
    public void relayedVideoOfTheSameSizePlaysAndNoProgressTimerOutlivesItsVideo() throws Exception {
        // With relay on, the end of one video must start a second player.
        app.bVideoRelay = true;
        ActivityController<VideoView> controller = Robolectric.buildActivity(VideoView.class).setup();
        VideoView player = controller.get();
        MainActivityTest.waitFor(2300);
        surfaceChanged(player);
        Timer first = player.updateTimer;
        // Advancing the main looper by 60000 ms, the video's whole duration, lets the shadow reach
        // completion; the real 300 ms wait then lets the next player be made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        MainActivityTest.waitFor(300);
        assertEquals(2, players.size());
        assertTrue(players.get(1).isReallyPlaying());   // the surface kept its size, so no surfaceChanged came
        // The finished video's progress Timer must be cancelled, not left running beside the new
        // one.
        assertCancelled(first);

        Timer second = player.updateTimer;
        // Back and a full teardown must cancel the second video's Timer too.
        player.onBackPressed();
        controller.pause().stop().destroy();
        assertCancelled(second);
    }

    @Test
    public void videoWithoutASizeStillPlays() throws Exception {
        // Both zero, so each player in this test reports no frame size.
        videoWidth = videoHeight = 0;
        VideoView player = Robolectric.buildActivity(VideoView.class).setup().get();
        MainActivityTest.waitFor(2300);
        surfaceChanged(player);
        assertTrue(players.get(0).isReallyPlaying());
    }

    @Test
    public void missingVideoClosesThePlayer() throws Exception {
        // setDataSource for this path now throws IOException, and the player screen must close.
        ShadowMediaPlayer.addException(DataSource.toDataSource(DANCE), new IOException("no such file"));
        VideoView player = Robolectric.buildActivity(VideoView.class).setup().get();
        MainActivityTest.waitFor(2300);
        assertTrue(player.isFinishing());
    }

    @Test
    public void leftAndShownAgainItPollsAndPlaysWithoutTheAlarm() throws Exception {
        ActivityController<VideoView> controller = Robolectric.buildActivity(VideoView.class).setup();
        VideoView player = controller.get();
        controller.pause().stop().restart().resume();   // left before playback began
        MainActivityTest.waitFor(2300);
        assertEquals(1, players.size());
        // A poll Timer exists and no AlarmManager alarm was scheduled.
        assertNotNull(player.Timer1);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        surfaceChanged(player);
        controller.pause().stop().restart().resume();
        surfaceChanged(player);   // the surface is made anew on return
        assertTrue(players.get(0).isReallyPlaying());
        // The 60000 ms duration is shown as hours, minutes and seconds: 0:01:00.
        assertEquals("0:01:00", player.txtMax.getText().toString());
    }
}
