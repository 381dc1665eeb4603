/*
 * Robolectric tests of the alarm popup path: a due row is inserted, AlarmCallService.onReceive
 * copies it into action_table and starts AlarmAction, and the test then builds AlarmAction from
 * that captured intent. setUp runs MainActivity.chkDB first so schedule.db exists before any row
 * is written. The tests check the dialog text, a 300 ms vibration, and that OK finishes the
 * activity and schedules the next alarm. They also check that with the screen off AlarmAction
 * hands the alarm to SubAlarmAction after a wait, even after Back. The last test checks that
 * LocationView's own check pops AlarmAction too and empties app.alarmList.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmPopupTest {
    /**
     * The Robolectric application cast to EnSiloApp; tests set its public fields and lists
     * directly to prepare what the activities read.
     */
    EnSiloApp app;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        // The activity is only constructed, not created, so none of its lifecycle runs; chkDB
        // alone puts the database file where AlarmScreensTest.row and column open it.
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
    }

    /** The background receiver finds the row due since 2020, stores it in action_table and names the screen to pop. */
    Intent serviceFinds(String table, String content) {
        // Values follow AlarmScreensTest.COLUMNS: date 20200101, time 0900, dayofweek 4, the
        // content, then type, repeat, notify, last_notify "0", active "Y" and seven weekday flags.
        // The null list means only the table gets the row.
        AlarmScreensTest.row(table, null, "20200101", "0900", "4", content, "1", "1", "N", "0", "Y", "N", "N", "N", "N", "N", "N", "N");
        new AlarmCallService().onReceive(app, new Intent(app, AlarmCallService.class));
        // getNextStartedActivity removes the intent it returns, so each later call in a test only
        // sees activities started after this one.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAction.class.getName(), popup.getComponent().getClassName());
        // from_service is Y on this path; the screen-check path at the end of the file stores N
        // instead.
        assertEquals("20200101|0900|" + content + "|Y", AlarmScreensTest.column("action_table", "date||'|'||time||'|'||content||'|'||from_service"));
        return popup;
    }

    @Test
    public void dueRowPopsAlarmActionThatShowsItAndVibrates() {
        Intent popup = serviceFinds("schedule_table", "Dentist");
        AlarmAction action = Robolectric.buildActivity(AlarmAction.class, popup).setup().get();
        // Running the main looper's queued tasks lets the dialog that AlarmAction posts become
        // visible before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dentist", ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        // The stored dayofweek 4 shows in parentheses and time 0900 shows as 09:00 AM.
        assertEquals("01 01 2020 (4) 09:00 AM", ((TextView) dialog.findViewById(R.id.txtDate)).getText().toString());
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // OK closes it, and a popup from the background service arms the service again
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(action.isFinishing());
        // A scheduled alarm existing after OK is what shows the service was armed again for a
        // from_service popup.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void withTheScreenOffAlarmActionHandsOverToSubAlarmAction() throws Exception {
        // The PowerManager shadow now reports a non-interactive screen, which is the case that
        // makes AlarmAction hand over rather than show its own dialog.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        String wake = "\uae68\uc5b4\ub0a0 \uc2dc\uac04\uc785\ub2c8\ub2e4.";  // the text AskWeekday gives every alarm
        Intent popup = serviceFinds("alarm_table", wake);
        AlarmAction action = Robolectric.buildActivity(AlarmAction.class, popup).setup().get();
        // The hand-over is not immediate, so the test waits 3300 ms before looking for the started
        // activity.
        MainActivityTest.waitFor(3300);
        // The hand-over is started from the activity, so its own shadow is asked rather than the
        // application's.
        Intent sub = shadowOf(action).getNextStartedActivity();
        assertEquals(SubAlarmAction.class.getName(), sub.getComponent().getClassName());
        assertTrue(action.isFinishing());

        // SubAlarmAction is built from the captured intent so it receives the same extras
        // AlarmAction passed on.
        Robolectric.buildActivity(SubAlarmAction.class, sub).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Silo Alarm", shadowOf(dialog).getTitle().toString());
        assertEquals(wake, ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void backWhileTheScreenOffAlarmWaitsStillHandsOver() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        AlarmAction action = Robolectric.buildActivity(AlarmAction.class, serviceFinds("alarm_table", "Wake")).setup().get();
        // Back is pressed during the wait; the assertion below shows the hand-over still happens.
        action.onBackPressed();
        MainActivityTest.waitFor(3300);
        assertEquals(SubAlarmAction.class.getName(), shadowOf(action).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreensOwnCheckPopsAlarmActionForADueAlarm() throws Exception {
        app.curLat = "37.5665";
        app.curLng = "126.978";
        app.scheduleTime = 200;
        // The row goes into alarm_table and app.alarmList, because the assertion below expects the
        // screen's check to take it out of the list once popped.
        AlarmScreensTest.row("alarm_table", app.alarmList, "20200101", "0700", "4", "Wake", "1", "1", "N", "0", "Y",
                "N", "N", "N", "N", "N", "N", "N");
        LocationView screen = Robolectric.buildActivity(LocationView.class).setup().get();
        MainActivityTest.waitFor(600);
        Intent popup = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlarmAction.class.getName(), popup.getComponent().getClassName());
        // N in from_service marks a popup raised by a screen rather than by the background
        // receiver.
        assertEquals("20200101|0700|Wake|N", AlarmScreensTest.column("action_table", "date||'|'||time||'|'||content||'|'||from_service"));
        assertTrue(app.alarmList.isEmpty());
    }
}
