/*
 * Robolectric tests for the Quote phrase screen and the AiQuote screen it opens from tab 2.
 * quote() starts Quote, tapEditPress runs one tapped row through its edit dialog, and openAiQuote
 * captures the request Quote makes. Relay tests feed AiQuote's result back into Quote through
 * receiveResult with that same request, so Quote's own result is what finally comes back. OK with
 * non-blank text ends Quote with that text, trimmed, as "msg"; cancel or blank text leaves it
 * open.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuoteTest {
    /** Quote as AI starts it: with "msg" = "null". */
    static Quote quote() {
        // The "msg" extra is the four-letter string "null", not an absent extra; the tab 1 and
        // back tests check that this exact value is kept or handed back.
        Intent intent = new Intent().setClassName("com.pribevex.ensilo", Quote.class.getName()).putExtra("msg", "null");
        return Robolectric.buildActivity(Quote.class, intent).setup().get();
    }

    /** Taps a row, replaces the text the dialog opened with and presses a dialog button; returns that text. */
    static String tapEditPress(Activity screen, int row, String text, int button) {
        ((ListView) screen.findViewById(R.id.basiclist)).performItemClick(null, row, row);
        // The click is expected to show its dialog at once; if it showed none, this would give an
        // older dialog or null and the lookup below would fail.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit_content);
        // The text is read before it is replaced, so the caller learns which phrase the tapped row
        // offered.
        String shown = edit.getText().toString();
        edit.setText(text);
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return shown;
    }

    /** Quote's tab 2 opens AiQuote for a result; returns that request. */
    static Intent openAiQuote(Quote q) {
        q.tab2Clicked(null);
        // This takes the recorded start; the same Intent must later go to receiveResult, which
        // matches a result to its request by it.
        return shadowOf(q).getNextStartedActivityForResult().intent;
    }

    @Test
    public void tappedPhraseOpensDialogAndOkReturnsTheEditedText() {
        Quote q = quote();
        // Row 1 opens with "You idiot."; the reply is sent with its surrounding spaces removed.
        assertEquals("You idiot.", tapEditPress(q, 1, " You genius. ", R.id.btn_ok));
        assertTrue(q.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals("You genius.", shadowOf(q).getResultIntent().getStringExtra("msg"));
    }

    @Test
    public void cancelledOrEmptiedTextIsNotSent() {
        Quote q = quote();
        // Cancel discards "Hi", and text of only spaces counts as empty, so neither finishes Quote
        // nor sets a result.
        tapEditPress(q, 0, "Hi", R.id.btn_cancel);
        tapEditPress(q, 0, "   ", R.id.btn_ok);
        assertFalse(q.isFinishing());
        assertNull(shadowOf(q).getResultIntent());
    }

    @Test
    public void aiQuotePhraseIsReturnedAsMsgThroughQuote() {
        Quote q = quote();
        Intent request = openAiQuote(q);
        AiQuote a = Robolectric.buildActivity(AiQuote.class, request).setup().get();
        assertEquals("Tom had three apples", tapEditPress(a, 1, "Tom had four apples", R.id.btn_ok));
        assertTrue(a.isFinishing());

        // Given AiQuote's result, Quote finishes with the same phrase, so it reaches Quote's
        // caller unchanged.
        shadowOf(q).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertTrue(q.isFinishing());
        assertEquals("Tom had four apples", shadowOf(q).getResultIntent().getStringExtra("msg"));
    }

    @Test
    public void aiQuoteHeaderRowsOpenNoDialog() {
        AiQuote a = Robolectric.buildActivity(AiQuote.class, openAiQuote(quote())).setup().get();
        ListView list = a.findViewById(R.id.basiclist);
        Dialog before = ShadowDialog.getLatestDialog();
        int rns = 0;
        while (!((AiQuote.BasicQuote) list.getItemAtPosition(rns)).isRns()) rns++;
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, rns, rns);
        // No new dialog: the latest is still whatever was shown before, which may be null.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aiQuoteTab1ReturnsShowQuoteAndQuoteStays() {
        Quote q = quote();
        Intent request = openAiQuote(q);
        AiQuote a = Robolectric.buildActivity(AiQuote.class, request).setup().get();
        a.tab1Clicked(null);
        assertTrue(a.isFinishing());
        assertEquals("show quote", shadowOf(a).getResultIntent().getStringExtra("msg"));

        shadowOf(q).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // "show quote" keeps Quote open, and its starting "msg" is left as it was.
        assertFalse(q.isFinishing());
        assertEquals("null", q.getIntent().getStringExtra("msg"));
    }

    @Test
    public void aiQuoteBackClosesQuoteWithNoNewMessage() {
        Quote q = quote();
        Intent request = openAiQuote(q);
        AiQuote a = Robolectric.buildActivity(AiQuote.class, request).setup().get();
        a.onBackPressed();

        shadowOf(q).receiveResult(request, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // After back, Quote finishes and returns its starting "msg" rather than a new phrase.
        assertTrue(q.isFinishing());
        assertEquals("null", shadowOf(q).getResultIntent().getStringExtra("msg"));
    }
}
