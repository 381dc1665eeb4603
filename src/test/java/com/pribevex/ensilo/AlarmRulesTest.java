/*
 * Tests of the repeat and weekday rules shared by AlarmCallService, every screen's checkSchedule,
 * AskWeekday and each class's ModifyDate, using rows dated relative to the real clock. setUp
 * copies the schedule.db asset fresh for each test and opens it directly. It also derives
 * yesterday, today and tomorrow, today's Calendar weekday, a different weekday, and a due date and
 * time one minute ago. addAlarm writes a repeating alarm to both alarm_table and app.alarmList,
 * and alarmRow reads back its date and last_notify. A handled repeating alarm is expected to move
 * its date to tomorrow with last_notify set to today, a once-only alarm to be deleted, and a
 * December monthly repeat to roll into January.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm and schedule rules, with rows made relative to the real clock. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    /**
     * Monday-first names of the weekday flag columns, unlike Calendar.DAY_OF_WEEK, which counts
     * Sunday as 1 and Saturday as 7.
     */
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    EnSiloApp app;
    SQLiteDatabase db;
    String date, time, yesterday, today, tomorrow, todayDow, otherDow;

    @Before
    public void setUp() throws Exception {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        // the real asset, where MainActivity.chkDB puts it
        File dir = new File(app.getFilesDir().getAbsolutePath().replace("files", "database"));
        dir.mkdirs();
        try (InputStream in = app.getAssets().open("schedule.db")) {
            // REPLACE_EXISTING makes each test start from the asset's contents instead of rows
            // left by an earlier test.
            Files.copy(in, new File(dir, "schedule.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        db = SQLiteDatabase.openDatabase(dir + "/schedule.db", null, SQLiteDatabase.OPEN_READWRITE);
        Calendar c = Calendar.getInstance();
        yesterday = ymd(c, -1);
        today = ymd(c, 0);
        tomorrow = ymd(c, 1);
        // Kept as a string because the tables store dayofweek as text.
        todayDow = "" + c.get(Calendar.DAY_OF_WEEK);
        // Gives the following weekday, wrapping Saturday to Sunday: 7 % 7 + 1 = 1, and Tuesday 3
        // gives 4; it can never equal todayDow, so addAlarm's stored day differs from today.
        otherDow = "" + (c.get(Calendar.DAY_OF_WEEK) % 7 + 1);
        c.add(Calendar.MINUTE, -1);   // due: a minute ago
        // The date is taken after the minute is subtracted, so a test run at 00:00 stores
        // yesterday's date as the due date while today stays the calendar day.
        date = ymd(c, 0);
        // 24-hour time without separator, as the tables store it, e.g. 21:05 becomes 2105.
        time = new SimpleDateFormat("HHmm").format(c.getTime());
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Works on a clone so the caller's calendar is not moved; adding days rolls over months and
     * years, so 20241231 plus one gives 20250101.
     */
    static String ymd(Calendar c, int days) {
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyyMMdd").format(d.getTime());
    }

    /** A repeating alarm stored with another weekday; only today's flag is todayOn, the rest the opposite. */
    void addAlarm(String repeat, boolean todayOn) {
        ContentValues row = new ContentValues();
        row.put("date", date);
        row.put("time", time);
        row.put("dayofweek", otherDow);
        row.put("content", "wake");
        row.put("type", "1");
        row.put("repeat", repeat);
        row.put("notify", "N");
        row.put("last_notify", "0");
        row.put("active", "Y");
        // Maps Calendar's weekday to a DAYS index: Monday 2 gives (2 + 5) % 7 = 0 (mon), Saturday
        // 7 gives 5 (sat), Sunday 1 gives 6 (sun).
        int t = (Integer.parseInt(todayDow) + 5) % 7;
        for (int i = 0; i < 7; i++)
            row.put(DAYS[i], (i == t) == todayOn ? "Y" : "N");
        db.insert("alarm_table", null, row);
        HashMap<String, Object> item = new HashMap<String, Object>();
        // The list entry holds the same values as strings, so code that checks the list sees the
        // same alarm that the table holds.
        for (String k : row.keySet()) item.put(k, row.getAsString(k));
        app.alarmList.add(item);
    }

    String[] alarmRow() {
        Cursor r = db.rawQuery("select date, last_notify from alarm_table", null);
        // null when alarm_table has no row, e.g. after a once-only alarm was deleted.
        String[] v = r.moveToFirst() ? new String[] {r.getString(0), r.getString(1)} : null;
        r.close();
        return v;
    }

    String popup() {
        // null means nothing was started since the last call, which the tests read as no popup.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    void receive() {
        new AlarmCallService().onReceive(app, new Intent());
    }

    @Test
    public void dailyAlarmHandledTodayIsDueTomorrowAtItsTimeNotBefore() {
        addAlarm("2", true);
        // Every day is ticked so that the alarm is also due tomorrow, whatever weekday that is,
        // for the last part of this test.
        db.execSQL("update alarm_table set mon='Y', tue='Y', wed='Y', thu='Y', fri='Y', sat='Y', sun='Y'");
        receive();
        assertEquals(AlarmAction.class.getName(), popup());
        // Only creating AlarmAction moves the row on; the receive above has just raised the popup.
        Robolectric.buildActivity(AlarmAction.class).create();   // the popup handles it
        String[] row = alarmRow();
        assertEquals(tomorrow, row[0]);
        assertEquals(today, row[1]);
        receive();
        assertNull("due again today", popup());
        // the same row seen tomorrow: both stored days one day earlier
        db.execSQL("update alarm_table set date=?, last_notify=?", new Object[] {today, yesterday});
        receive();
        assertEquals(AlarmAction.class.getName(), popup());
    }

    @Test
    public void weekdayAlarmInAlarmCallService() {
        // With today unticked the service moves the alarm on by itself without raising a popup.
        addAlarm("2", false);   // today unticked: moved on, no popup
        receive();
        assertNull(popup());
        assertEquals(tomorrow, alarmRow()[0]);
        assertEquals(today, alarmRow()[1]);
        db.delete("alarm_table", null, null);
        addAlarm("2", true);    // today ticked: popup
        receive();
        assertEquals(AlarmAction.class.getName(), popup());
    }

    @Test
    public void weekdayAlarmInEveryScreensCheckSchedule() throws Exception {
        Class<?>[] screens = {AppList.class, LocationView.class, PhoneList.class, Route.class, MusicList.class,
                ItemView.class, VideoList.class, VideoView.class};
        for (Class<?> k : screens) {
            // Only constructed, so onCreate does not run; the loop below sets the EnSiloApp field
            // that onCreate would otherwise set.
            Activity screen = Robolectric.buildActivity(k.asSubclass(Activity.class)).get();
            for (Field f : k.getDeclaredFields())   // what each screen's onCreate sets
                if (f.getType() == EnSiloApp.class) { f.setAccessible(true); f.set(screen, app); }
            // Each listed screen must expose a public checkSchedule and a Timer1 field for this
            // loop to work.
            Method check = k.getMethod("checkSchedule");
            addAlarm("2", false);   // today unticked: moved on, no popup
            check.invoke(screen);
            String name = k.getSimpleName();
            assertNull(name, popup());
            ((Timer) k.getDeclaredField("Timer1").get(screen)).cancel();
            assertEquals(name, tomorrow, alarmRow()[0]);
            assertEquals(name, today, alarmRow()[1]);
            // The screen also updates its copy in app.alarmList, not only the table.
            assertEquals(name, today, app.alarmList.get(0).get("last_notify"));
            db.delete("alarm_table", null, null);
            // Clearing the list keeps the next alarm at index 0 and stops the earlier entry from
            // being checked again.
            app.alarmList.clear();
            addAlarm("2", true);    // today ticked: popup
            check.invoke(screen);
            assertEquals(name, AlarmAction.class.getName(), popup());
            Cursor r = db.rawQuery("select dayofweek from action_table", null);
            r.moveToFirst();
            assertEquals(name, otherDow, r.getString(0));   // the entry's own day goes to the popup
            r.close();
            db.delete("alarm_table", null, null);
            app.alarmList.clear();
        }
    }

    int count(String table) {
        // Counts rows at the due date and time built in setUp, so rows at other times are not
        // counted.
        Cursor r = db.rawQuery("select count(*) from " + table + " where date=? and time=?", new String[] {date, time});
        r.moveToFirst();
        int n = r.getInt(0);
        r.close();
        return n;
    }

    /**
     * Fills the app fields AskWeekday starts from, with all seven days ticked, then confirms with
     * OK as a user would.
     */
    void askWeekday(String repeat) {
        app.date = date;
        app.time = time;
        app.dayofweek = todayDow;
        app.type = "1";
        app.repeat = repeat;
        app.mon = app.tue = app.wed = app.thu = app.fri = app.sat = app.sun = "Y";
        AskWeekday s = Robolectric.buildActivity(AskWeekday.class).setup().get();
        s.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void newAlarmWhoseTimeHasPassedIsMovedOnOrDeletedInAlarmTable() {
        // This schedule row shares the alarm's date and time; the final assertion shows deleting
        // the alarm leaves it in place.
        ContentValues row = new ContentValues();   // a schedule at the same date and time
        row.put("date", date);
        row.put("time", time);
        row.put("last_notify", "0");
        db.insert("schedule_table", null, row);
        // The time is already a minute past, so saving moves the alarm on at once.
        askWeekday("2");
        assertEquals(tomorrow, alarmRow()[0]);
        assertEquals(today, alarmRow()[1]);
        askWeekday("1");   // once: handled now, so deleted
        assertEquals(0, count("alarm_table"));
        assertEquals(1, count("schedule_table"));
    }

    @Test
    public void decemberMonthlyRepeatGivesJanuaryOfNextYear() throws Exception {
        // Each of these classes carries its own ModifyDate and needs a public no-argument
        // constructor for the reflective call below.
        Class<?>[] copies = {AlarmCallService.class, AlarmAction.class, SubAlarmAction.class, AskWeekday.class,
                AppList.class, ItemView.class, LocationView.class, MusicList.class, PhoneList.class, Route.class,
                VideoList.class, VideoView.class};
        for (Class<?> k : copies)   // UpdateDB passes month 13 for a monthly repeat in December
            assertEquals(k.getSimpleName(), "20250115", k.getMethod("ModifyDate", String.class, String.class, String.class)
                    .invoke(k.getDeclaredConstructor().newInstance(), "2024", "13", "15"));
    }
}
