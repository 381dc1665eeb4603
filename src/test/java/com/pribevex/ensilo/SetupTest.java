/*
 * Robolectric tests for the Setup screen: each choice must land both in the "silo" preferences and
 * in the matching EnSiloApp field, the chosen background button must carry the selected mark, and
 * the volume bar also sets the music stream. Opening Setup must show the app's current choices
 * without storing the volume, help must lead to a Help screen, and back must return to AI.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * JUnit builds a new instance per test, so this is the application of the running test.
     */
    EnSiloApp app = (EnSiloApp) RuntimeEnvironment.getApplication();

    static int mark(Setup s, int id) {
        // The resource a background's drawable was loaded from tells the selected mark from the
        // normal one without comparing images.
        return shadowOf(s.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void choicesLandInPrefsAndAppAndTheChosenBackgroundIsMarked() {
        Setup s = Robolectric.buildActivity(Setup.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("silo", Context.MODE_PRIVATE);

        s.findViewById(R.id.option2).performClick();
        assertEquals("Y", prefs.getString("list", ""));
        assertEquals("Y", app.list);

        s.findViewById(R.id.btnBack3).performClick();
        assertEquals("3", prefs.getString("back", ""));
        assertEquals(3, app.back);
        // Only the chosen button is marked; the others, such as btnBack1, keep the normal mark.
        assertEquals(R.mipmap.check_sel, mark(s, R.id.btnBack3));
        assertEquals(R.mipmap.check_nor, mark(s, R.id.btnBack1));

        ((SeekBar) s.findViewById(R.id.volumeBar)).setProgress(9);
        assertEquals(9, prefs.getInt("volume", -1));
        assertEquals(9, app.curVolume);
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The label is not the raw step: 9 is shown as 60.
        assertEquals("Vol. 60", ((TextView) s.findViewById(R.id.txtVolume)).getText().toString());
    }

    @Test
    public void opensOnTheAppsChoicesWithoutWritingTheVolumeBack() {
        // Set before the activity is built, so its creation reads them.
        app.list = "Y";
        app.back = 4;
        app.curVolume = 6;
        Setup s = Robolectric.buildActivity(Setup.class).setup().get();

        assertTrue(((RadioButton) s.findViewById(R.id.option2)).isChecked());
        assertEquals(R.mipmap.check_sel, mark(s, R.id.btnBack4));
        assertEquals(R.mipmap.check_nor, mark(s, R.id.btnBack1));
        assertEquals(6, ((SeekBar) s.findViewById(R.id.volumeBar)).getProgress());
        // Showing the saved volume 6 on the bar must not store it, although a setProgress in the
        // first test does.
        assertFalse(app.getSharedPreferences("silo", Context.MODE_PRIVATE).contains("volume"));
    }

    @Test
    public void helpOpensHelpWhoseBackFinishes() {
        Setup s = Robolectric.buildActivity(Setup.class).setup().get();
        s.helpClicked(null);
        Intent help = shadowOf(s).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());

        Help h = Robolectric.buildActivity(Help.class, help).setup().get();
        assertTrue(h.findViewById(R.id.txtHelp).isShown());
        assertTrue(((TextView) h.findViewById(R.id.txtHelp)).getText().toString().contains("play video <title>"));
        h.findViewById(R.id.btnBack).performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void backStartsAiAndFinishes() {
        Setup s = Robolectric.buildActivity(Setup.class).setup().get();
        s.onBackPressed();
        // Back both starts AI and finishes Setup.
        assertEquals(AI.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }
}
