/*
 * Plays songs through MusicList and ItemView on Robolectric's MediaPlayer shadow. setUp prepares
 * the databases and loads two Toto songs into both the fake media store and app.songList. It gives
 * each file a 200-second duration and makes every new player assert on calls made in the wrong
 * state. The tests cover a tap from the list through play, pause, resume, seeking and playing out,
 * relay play across songs, a track that fails to load, and a phone call arriving after the player
 * has closed.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    static final String AFRICA = "/sdcard/Music/africa.mp3", ROSANNA = "/sdcard/Music/rosanna.mp3";
    EnSiloApp app;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
        FakeDevice.install();
        FakeDevice.addSong(3, "Rosanna", "Toto", ROSANNA);
        // The store holds Rosanna first while songList holds Africa first, and the list's row 0 is
        // expected to be Africa.
        FakeDevice.addSong(2, "Africa", "Toto", AFRICA);
        for (String[] s : new String[][] {{"Africa", "2", AFRICA}, {"Rosanna", "3", ROSANNA}}) {
            HashMap<String, Object> song = new HashMap<>();
            song.put("song", s[0]);
            song.put("singer", "Toto");
            song.put("albumID", s[1]);
            song.put("filePath", s[2]);
            app.songList.add(song);
            // MediaInfo(200000, 0) gives the file a 200000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s[2]), new MediaInfo(200000, 0));
        }
        // a call in the wrong state fails, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
    }

    @Test
    public void tappedSongPlaysPausesResumesAndJumps() throws Exception {
        app.strEnglish = "music list";
        MusicList list = Robolectric.buildActivity(MusicList.class).setup().get();
        ListView songs = list.findViewById(R.id.list);
        View row = songs.getAdapter().getView(0, null, songs);
        assertEquals("Africa", ((TextView) row.findViewById(R.id.textSong)).getText().toString());
        songs.performItemClick(row, 0, 0);
        assertEquals(AFRICA, app.filePath);
        assertEquals("Toto", app.singer);
        // Type 2, with the command upper-cased, then song and singer.
        assertEquals("2|MUSIC LIST|Africa|Toto", PhoneListTest.lastSaved(app));
        // The tap hands the chosen song over through app fields such as filePath and singer, and
        // starts ItemView with this intent.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemView.class.getName(), next.getComponent().getClassName());

        ItemView player = Robolectric.buildActivity(ItemView.class, next).setup().get();
        // The wait lets the player screen's timers run before the title and data source are
        // checked.
        MainActivityTest.waitFor(300);
        assertEquals("Africa", ((TextView) player.findViewById(R.id.txtSong)).getText().toString());
        ShadowMediaPlayer audio = shadowOf(player.audio_play);
        assertEquals(DataSource.toDataSource(AFRICA), audio.getDataSource());
        assertTrue(audio.isReallyPlaying());

        player.findViewById(R.id.btnPlay).performClick();
        assertFalse(audio.isReallyPlaying());
        player.findViewById(R.id.btnPlay).performClick();
        assertTrue(audio.isReallyPlaying());

        // Each fast-forward is expected to move 40000 ms: from 0 to 40000, then to 80000. One
        // fast-backward from 80000 is expected to land on 0.
        player.findViewById(R.id.btnFForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40000, player.audio_play.getCurrentPosition());
        // Lets the screen's timers run between the two forward presses.
        MainActivityTest.waitFor(300);
        player.findViewById(R.id.btnFForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80000, player.audio_play.getCurrentPosition());
        player.findViewById(R.id.btnFBackward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.audio_play.getCurrentPosition());

        // Advancing the looper past the 200000 ms duration plays the track out, and without relay
        // the screen then finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200000));
        assertTrue(player.isFinishing());
    }

    @Test
    public void relayMovesToAnotherSongAndClosesWhenAllHavePlayed() throws Exception {
        app.bMusicRelay = true;
        // No song is set here, so the track ItemView picks is read back from app.filePath rather
        // than assumed.
        ItemView player = Robolectric.buildActivity(ItemView.class).setup().get();
        MainActivityTest.waitFor(300);
        String first = app.filePath;
        ShadowMediaPlayer firstPlayer = shadowOf(player.audio_play);
        assertEquals(DataSource.toDataSource(first), firstPlayer.getDataSource());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200000));
        MainActivityTest.waitFor(300);
        assertEquals(State.END, firstPlayer.getState());   // released once it played out
        // After the first track ends, a new player must hold a different file and be playing.
        // After the second ends, with both songs played, the screen finishes.
        assertNotEquals(first, app.filePath);
        assertEquals(DataSource.toDataSource(app.filePath), shadowOf(player.audio_play).getDataSource());
        assertTrue(shadowOf(player.audio_play).isReallyPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200000));
        MainActivityTest.waitFor(300);
        assertTrue(player.isFinishing());
    }

    @Test
    public void missingTrackLeavesNoPlayerForTheButtons() throws Exception {
        // Setting this data source now throws IOException, so no track loads. The fast-forward
        // press must not throw, and back still finishes the screen.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AFRICA), new IOException("no such file"));
        app.filePath = AFRICA;
        app.albumID = "2";
        ItemView player = Robolectric.buildActivity(ItemView.class).setup().get();
        MainActivityTest.waitFor(300);
        player.findViewById(R.id.btnFForward).performClick();
        player.findViewById(R.id.btnBack).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aCallAfterThePlayerClosedReachesNoClosedScreen() throws Exception {
        app.filePath = AFRICA;
        app.albumID = "2";
        ActivityController<ItemView> controller = Robolectric.buildActivity(ItemView.class).setup();
        MainActivityTest.waitFor(300);
        // The telephony service is fetched while the screen is alive so the call state can be
        // changed after it is destroyed.
        TelephonyManager phone = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Cleared, then checked after a ringing call: it must stay false, showing the call reached
        // no closed screen.
        app.bTurnOnListening = false;
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(app.bTurnOnListening);
    }
}
