package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String DANCE = "/sdcard/Movies/dance.mp4";

    @Test
    public void tappedVideoPlaysAndATapOnTheSurfacePausesIt() throws Exception {
        EnSiloApp app = (EnSiloApp) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
        FakeDevice.install();
        FakeDevice.addVideo(3, "[mv] Dance ", DANCE);
        FakeDevice.addVideo(4, "Blue", "/sdcard/Movies/blue.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DANCE), new MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A real video reports its size once prepared; the shadow never sets one.
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
            players.add(shadow);
        });
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app.strEnglish = "video list";

        VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
        ListView videos = list.findViewById(R.id.list);
        View row = videos.getAdapter().getView(1, null, videos);
        assertEquals("Dance", ((TextView) row.findViewById(R.id.textSong)).getText().toString());
        videos.performItemClick(row, 1, 0);
        assertEquals(DANCE, app.filePath);
        assertEquals("3|VIDEO LIST|Dance|" + DANCE, PhoneListTest.lastSaved(app));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoView.class.getName(), next.getComponent().getClassName());

        VideoView player = Robolectric.buildActivity(VideoView.class, next).setup().get();
        MainActivityTest.waitFor(2300);
        assertEquals(1, players.size());
        ShadowMediaPlayer video = players.get(0);
        assertEquals(DataSource.toDataSource(DANCE), video.getDataSource());
        SurfaceView surface = player.findViewById(R.id.surface);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        assertTrue(video.isReallyPlaying());

        surface.performClick();
        assertFalse(video.isReallyPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.toolLayer).getVisibility());
        surface.performClick();
        assertTrue(video.isReallyPlaying());
    }
}
