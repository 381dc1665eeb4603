/*
 * Exercises EnSiloApp's static alert dialog helpers on a Help screen. A second dialog requested
 * while one is showing is dropped. The neutral button runs only the listener given with its own
 * dialog. A listener that opens the next dialog keeps that dialog's listener, and back alone does
 * not dismiss. Each test clicks buttons and then idles the main looper, so dismissal and listeners
 * have run before anything is asserted.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnSiloAppTest {
    @Test
    public void secondDialogWhileOneShowsIsDroppedAndOkRunsTheListenerOnce() {
        EnSiloApp.hideAlertDialog(); // the dialog state is static and outlives other tests
        Help screen = Robolectric.buildActivity(Help.class).setup().get();
        List<String> ran = new ArrayList<>();

        EnSiloApp.showAlertDialog(screen, "First", "one", (d, w) -> ran.add("first"));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        EnSiloApp.showAlertDialog(screen, "Second", "two", (d, w) -> ran.add("second"));
        // The latest dialog is still the first one, so the second request created no dialog at
        // all.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("First", shadowOf(first).getTitle().toString());

        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the dismissal and the listener posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertEquals(List.of("first"), ran);

        // This overload has no listener, so clicking its button must leave ran unchanged, proving
        // the first dialog's listener is not reused.
        EnSiloApp.showAlertDialog(screen, "Third", "three");
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(third.isShowing());
        third.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), ran);
    }

    @Test
    public void aListenerThatOpensTheNextDialogKeepsThatDialogsListener() {
        EnSiloApp.hideAlertDialog();
        Help screen = Robolectric.buildActivity(Help.class).setup().get();
        List<String> ran = new ArrayList<>();
        // The first listener opens Next from inside its own click. The loop then clicks the latest
        // dialog twice, first's button and then Next's, and only Next's listener may add to ran.
        EnSiloApp.showAlertDialog(screen, "First", "one", (d, w) -> EnSiloApp.showAlertDialog(screen, "Next", "two", (d2, w2) -> ran.add("next")));
        for (int ok = 0; ok < 2; ok++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("next"), ran);
    }

    @Test
    public void backDoesNotCloseTheDialogWithoutHidingIt() {
        EnSiloApp.hideAlertDialog();
        EnSiloApp.showAlertDialog(Robolectric.buildActivity(Help.class).setup().get(), "First", "one");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Presses back on the dialog itself, which is expected to stay showing afterwards.
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isShowing());
    }
}
