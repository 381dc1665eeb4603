/*
 * Robolectric tests for the screens that create and list alarms and schedules, plus the static
 * helpers row, column and db used by the other test classes. row writes one row in COLUMNS order
 * to a table and, optionally, to an app list. column joins one selected expression over all rows
 * with commas, and db opens schedule.db at the path chkDB uses, which setUp runs first. The tests
 * cover AskWeekday storing the ticked days and the Alarm and Schedule lists filtering by app.date.
 * They also cover switching a row off, deleting ticked rows, how the twelve o'clock hour is shown,
 * and Back setting bTurnOnListening.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    /**
     * Column order for row's values; the first nine exist in both tables, the seven weekday flags
     * only in alarm_table.
     */
    static final String[] COLUMNS = {"date", "time", "dayofweek", "content", "type", "repeat", "notify", "last_notify", "active",
            "mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    EnSiloApp app;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
    }

    static SQLiteDatabase db() {
        // Each call opens a new handle, so every caller closes what it opened.
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath().replace("files", "database");
        return SQLiteDatabase.openDatabase(dir + "/schedule.db", null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Stores a row (values in COLUMNS order) in table and, when list is given, the same map in list, as AI loads them. */
    static void row(String table, List<HashMap<String, Object>> list, String... values) {
        ContentValues row = new ContentValues();
        HashMap<String, Object> item = new HashMap<String, Object>();
        // schedule_table stops at active; alarm_table goes on with the weekday flags
        for (int i = 0; i < (table.equals("schedule_table") ? 9 : values.length); i++) {
            row.put(COLUMNS[i], values[i]);
            item.put(COLUMNS[i], values[i]);
        }
        SQLiteDatabase db = db();
        db.insert(table, null, row);
        db.close();
        // null is passed for rows the screen under test should load from the table by itself.
        if (list != null)
            list.add(item);
    }

    /** The column of the rows of table, in table order. */
    static String column(String table, String column) {
        SQLiteDatabase db = db();
        // column is a SQL expression, which lets callers join several columns with ||'|'|| into
        // one string per row.
        Cursor c = db.rawQuery("select " + column + " from " + table, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(s.length() > 0 ? "," : "").append(c.getString(0));
        c.close();
        db.close();
        return s.toString();
    }

    @Test
    public void askWeekdayOkStoresTheAlarmWithTheTickedDays() {
        app.date = "20991231";
        app.time = "0730";
        // The app fields AskWeekday starts from: only Monday ticked, repeat "2" and a date far
        // ahead.
        app.dayofweek = "5";
        app.type = "1";
        app.repeat = "2";
        app.mon = "Y";
        app.tue = app.wed = app.thu = app.fri = app.sat = app.sun = "N";
        AskWeekday ask = Robolectric.buildActivity(AskWeekday.class).setup().get();

        ask.findViewById(R.id.btn1).performClick();  // Mon off
        ask.findViewById(R.id.btn3).performClick();  // Wed on
        ask.findViewById(R.id.btn7).performClick();  // Sun on
        ask.findViewById(R.id.btnOK).performClick();

        // After the three toggles Monday is N and Wednesday and Sunday are Y, the row is stored
        // active, and date and time come from the app fields.
        assertEquals("20991231|0730|Y|N,N,Y,N,N,N,Y", column("alarm_table", "date||'|'||time||'|'||active||'|'||mon||','||tue||','||wed||','||thu||','||fri||','||sat||','||sun"));
        HashMap<String, Object> saved = app.alarmList.get(0);
        // The list copy gets the same flags and a last_notify of "0".
        assertEquals("N|Y|Y|0", saved.get("mon") + "|" + saved.get("wed") + "|" + saved.get("sun") + "|" + saved.get("last_notify"));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void alarmListSwitchesOffAndDeletes() {
        checkListScreen(Alarm.class, "alarm_table", app.alarmList, "Alarm", "Not any selected alarm.");
    }

    @Test
    public void scheduleListSwitchesOffAndDeletes() {
        checkListScreen(Schedule.class, "schedule_table", app.scheduleList, "Schedule", "Not any selected schedule.");
    }

    @Test
    public void onlyTheTwelveOClockHourShowsNightOrDay() {
        // The date is set so that the one-day view shows both rows inserted below.
        app.date = "20250105";
        for (Class<? extends Activity> screen : List.of(Alarm.class, Schedule.class)) {
            String table = screen == Alarm.class ? "alarm_table" : "schedule_table";
            row(table, null, "20250105", "1200", "1", "Noon", "1", "1", "N", "0", "Y", "N", "N", "N", "N", "N", "N", "N");
            row(table, null, "20250105", "2312", "1", "Late", "1", "1", "N", "0", "Y", "N", "N", "N", "N", "N", "N", "N");
            ListView rows = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.list);
            // 1200 shows as 12 : 00 Day, while 2312 shows as 11 : 12 PM, since 23 minus 12 is 11.
            String[] shown = {"12 : 00 Day ", "11 : 12 PM "};
            for (int i = 0; i < 2; i++)
                assertEquals(shown[i], ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txtContent)).getText().toString());
        }
    }

    @Test
    public void leavingTheAlarmListByBackTurnsListeningOn() {
        // "all" makes the Alarm screen list every row, as in checkListScreen.
        app.date = "all";
        app.bTurnOnListening = false;
        Robolectric.buildActivity(Alarm.class).setup().get().findViewById(R.id.btnBack).performClick();
        assertTrue(app.bTurnOnListening);
        app.bTurnOnListening = false;
        Robolectric.buildActivity(Alarm.class).setup().get().onBackPressed();
        assertTrue(app.bTurnOnListening);
    }

    /** Alarm and Schedule do the same job on their own table and list. */
    void checkListScreen(Class<? extends Activity> screen, String table, List<HashMap<String, Object>> list, String word, String noneTicked) {
        // Two rows fall on 20250105 and one on 20250310, so the all view and the one-day view show
        // different counts.
        row(table, list, "20250105", "0730", "1", "Wake", "1", "2", "N", "0", "Y", "Y", "Y", "Y", "Y", "Y", "N", "N");
        row(table, list, "20250105", "1300", "1", "Lunch", "1", "1", "N", "0", "Y", "N", "N", "N", "N", "N", "N", "N");
        row(table, list, "20250310", "0900", "2", "Dentist", "1", "1", "N", "0", "Y", "N", "N", "N", "N", "N", "N", "N");

        // "all" lists every row and titles the screen "All " plus the word.
        app.date = "all";
        Activity all = Robolectric.buildActivity(screen).setup().get();
        assertEquals("All " + word, ((TextView) all.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(3, ((ListView) all.findViewById(R.id.list)).getAdapter().getCount());

        // A single date limits the list to that day's rows and titles the screen with month, day
        // and year without leading zeros.
        app.date = "20250105";
        // visible() attaches the window so the ListView lays out its rows; getChildAt below needs
        // those row views.
        Activity day = Robolectric.buildActivity(screen).setup().visible().get();
        assertEquals("1 5 2025 " + word, ((TextView) day.findViewById(R.id.txtTitle)).getText().toString());
        ListView rows = (ListView) day.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getCount());

        // btnAct of the first row (0730) switches it off in the table and in the app's list
        rows.getChildAt(0).findViewById(R.id.btnAct).performClick();
        // Only the first stored row, 0730, is now N; the 1300 and 0900 rows keep Y.
        assertEquals("N,Y,Y", column(table, "active"));
        assertEquals("N", list.get(0).get("active"));

        // Delete with nothing ticked only says so
        day.findViewById(R.id.btnDel).performClick();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(noneTicked, shadowOf(guide).getMessage().toString());

        // ticking the second row (1300) and Delete removes it from the table, the app's list and the screen
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        day.findViewById(R.id.btnDel).performClick();
        // Only the 1300 row is gone; the day view keeps one row because the 0900 row belongs to
        // another date.
        assertEquals("0730,0900", column(table, "time"));
        assertEquals(2, list.size());
        assertEquals(1, rows.getAdapter().getCount());
    }
}
