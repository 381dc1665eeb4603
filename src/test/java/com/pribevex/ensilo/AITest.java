/*
 * Drives AI the way the recognizer would: say feeds a sentence through ShadowSpeechRecognizer.
 * Each test then checks the screen that was started, the shared EnSiloApp fields, or the last
 * answer. setUp makes sure the database files exist and seeds one contact, song and video plus two
 * towers. Those seeds decide which sentences resolve directly and which fall back to a list
 * screen. The application object persists across the sentences of one test, so conversation and
 * picks build up in order. Location tests first set a GPS fix, because readHere answers and stops
 * without one.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AITest {
    EnSiloApp app;
    AI ai;

    @Before
    public void setUp() {
        // The same application object that AI casts getApplicationContext to, so the seeds below
        // are what handle sees.
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        // Location permissions for the LocationManager calls made by readHere.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // chkDB runs on an uncreated MainActivity, only so that schedule.db and append.db exist at
        // the path AI.database builds.
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
        // "call mother" resolves to this contact; "father" never does, so those sentences reach
        // PhoneList.
        app.contactList.add(map("name", "Mother", "phone", "010-1234-5678"));
        app.songList.add(map("song", "Africa", "singer", "Toto", "albumID", "7", "filePath", "/music/africa.mp3"));
        app.videoList.add(map("id", "3", "title", "Xmen Origins", "filepath", "/video/xmen.mp4"));
        // Both names contain "tower". From the setHere point, Seoul Tower is about 2 km away and
        // Tokyo Tower is far.
        app.wList.add(map("name", "Seoul Tower", "lat", "37.5512", "lng", "126.9882"));
        app.wList.add(map("name", "Tokyo Tower", "lat", "35.6586", "lng", "139.7454"));
    }

    static HashMap<String, Object> map(String... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // Arguments alternate key and value; an odd count would run past the end.
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    AI start() {
        // setup runs onCreate and onResume, so the first listen, loadSchedule and setAlarm have
        // all run.
        ai = Robolectric.buildActivity(AI.class).setup().get();
        return ai;
    }

    /** Gives the sentence to the recognizer's listener and returns the screen it started. */
    Intent say(String sentence) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(sentence)));
        // triggerOnResults calls AI.onResults on the recognizer AI created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // The started intent is consumed here, so each say sees only its own. null means the
        // sentence was answered instead of opening anything.
        return shadowOf(ai).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        // The class name relative to the package, such as ".MusicList".
        return intent.getComponent().getShortClassName();
    }

    String lastAnswer() {
        CONVERSATION c = app.Conversation.get(app.Conversation.size() - 1);
        // The newest entry must be the app's answer, not the user's sentence.
        assertEquals("Y", c.left);
        return c.text;
    }

    void setHere() {
        // readHere checks GPS first, so this fix becomes curLat 37.5665 and curLng 126.978.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(37.5665);
        loc.setLongitude(126.978);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    @Test
    public void loadsSchedulesAndArmsAlarmOnCreate() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir().getAbsolutePath().replace("files", "database") + "/schedule.db", null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        for (String k : AI.KEYS)
            row.put(k, k.equals("date") ? "20300101" : "N");
        db.insert("alarm_table", null, row);
        for (String k : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"})
            row.remove(k);
        db.insert("schedule_table", null, row);
        db.close();

        start();
        assertEquals(1, app.alarmList.size());
        // Positional mapping gives 16 keys for alarm rows and 9 for schedule rows.
        assertEquals(16, app.alarmList.get(0).size());
        assertEquals("20300101", app.alarmList.get(0).get("date"));
        assertEquals(1, app.scheduleList.size());
        assertEquals(9, app.scheduleList.get(0).size());
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The repeating interval must equal app.scheduleTime, and the operation must target
        // AlarmCallService.
        assertEquals(app.scheduleTime, am.peekNextScheduledAlarm().interval);
        assertEquals("com.pribevex.ensilo.AlarmCallService",
                shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void listsAndSetupOpenTheirScreens() {
        start();
        // A phrase picked on Quote comes back in "msg" and is handled as a sentence.
        ai.quoteClicked(null);
        ShadowActivity.IntentForResult quote = shadowOf(ai).getNextStartedActivityForResult();
        assertEquals(Const.QUOTE_CODE, quote.requestCode);
        assertEquals("null", quote.intent.getStringExtra("msg"));
        // Simulates Quote returning OK with the chosen phrase.
        shadowOf(ai).receiveResult(quote.intent, Activity.RESULT_OK, new Intent().putExtra("msg", "Show me the music list."));
        assertEquals(".MusicList", screen(shadowOf(ai).getNextStartedActivity()));
        assertEquals("Show me the music list.", app.strEnglish);

        assertEquals(".VideoList", screen(say("show me video list")));
        // Preset to 1 so the next line proves that "phone list" resets it to 0.
        app.call_mode = 1;
        assertEquals(".PhoneList", screen(say("show me phone list")));
        assertEquals(0, app.call_mode);
        assertEquals(".AppList", screen(say("app list")));
        // No stored pick exists for this sentence, so AppList opens.
        assertEquals(".AppList", screen(say("Open calculator.")));
        assertEquals(".Alarm", screen(say("cancel alarm")));
        assertEquals("all", app.date);
        // Reset so the Schedule assertion shows that this sentence set "all" again.
        app.date = "";
        assertEquals(".Schedule", screen(say("show me schedule list")));
        assertEquals("all", app.date);
        assertEquals(".Setup", screen(say("setting")));
        // Setup is opened and the hub finishes.
        assertTrue(ai.isFinishing());
    }

    @Test
    public void playVideo() {
        start();
        // "xmen" is contained in "Xmen Origins", so VideoView gets that file directly.
        Intent intent = say("Play video xmen.");
        assertEquals(".VideoView", screen(intent));
        assertFalse(app.bVideoRelay);
        assertEquals("Xmen Origins", app.song);
        assertEquals("3", app.albumID);
        assertEquals("/video/xmen.mp4", app.filePath);
        // "titanic" matches nothing and has no stored pick, so the list opens; a bare "play video"
        // relays.
        assertEquals(".VideoList", screen(say("play video titanic")));
        assertEquals(".VideoView", screen(say("play video")));
        assertTrue(app.bVideoRelay);
    }

    @Test
    public void playMusic() {
        start();
        assertEquals(".ItemView", screen(say("play music")));
        assertTrue(app.bMusicRelay);
        assertEquals(".ItemView", screen(say("Play africa.")));
        assertFalse(app.bMusicRelay);
        assertEquals("Africa", app.song);
        assertEquals("Toto", app.singer);
        assertEquals("7", app.albumID);
        assertEquals("/music/africa.mp3", app.filePath);
        // "yesterday" is not in the song list, so MusicList opens.
        assertEquals(".MusicList", screen(say("play yesterday")));
    }

    @Test
    public void callContact() {
        start();
        Intent call = say("call mother");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dashes in the stored number are removed in the tel URI.
        assertEquals("tel:01012345678", call.getDataString());
        // Preset to 1 to prove that the call fallback resets the mode to 0.
        app.call_mode = 1;
        assertEquals(".PhoneList", screen(say("call father")));
        assertEquals(0, app.call_mode);
    }

    @Test
    public void sendMessage() {
        start();
        // A known contact sends at once and opens nothing.
        assertNull(say("send i am ok to mother"));
        assertEquals("i am ok", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("010-1234-5678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("The message was sent.", lastAnswer());

        // An unknown contact opens PhoneList, with the message kept in app.msg and mode 1.
        assertEquals(".PhoneList", screen(say("send see you soon to father")));
        assertEquals("see you soon", app.msg);
        assertEquals(1, app.call_mode);
        // PhoneList's notice that the message went becomes the answer.
        ShadowActivity.IntentForResult phone = shadowOf(ai).getNextStartedActivityForResult();
        assertEquals(Const.PHONELIST_CODE, phone.requestCode);
        // Simulates PhoneList returning OK with its notice.
        shadowOf(ai).receiveResult(phone.intent, Activity.RESULT_OK, new Intent().putExtra("msg", "sent to father"));
        assertEquals("sent to father", lastAnswer());
    }

    @Test
    public void setAlarm() {
        start();
        // Taken before the sentence, so it gives today's date and weekday.
        Calendar c = Calendar.getInstance();
        // 23:59 is later than the current time unless the test runs at 23:59 exactly, so the date
        // is today.
        assertEquals(".AskWeekday", screen(say("Set alarm at 11:59 pm.")));
        assertEquals(date(c), app.date);
        assertEquals("2359", app.time);
        assertEquals(Integer.toString(c.get(Calendar.DAY_OF_WEEK)), app.dayofweek);
        assertEquals("1", app.type);
        assertEquals("1", app.repeat);
        // A one-time alarm leaves every weekday unticked.
        assertEquals("NNNNNNN", app.mon + app.tue + app.wed + app.thu + app.fri + app.sat + app.sun);

        // "every day" ticks every weekday and sets repeat to "2".
        assertEquals(".AskWeekday", screen(say("wake me up at 9:30 pm every day")));
        assertEquals("2130", app.time);
        assertEquals("2", app.repeat);
        assertEquals("YYYYYYY", app.mon + app.tue + app.wed + app.thu + app.fri + app.sat + app.sun);
    }

    static String date(Calendar c) {
        // The same yyyyMMdd format that when produces.
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    @Test
    public void alarmAtATimePassedTodayIsForTomorrow() {
        start();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        // 0000 is never later than now, so the alarm always lands on tomorrow.
        assertEquals(".AskWeekday", screen(say("alarm at 12 am every day")));
        assertEquals("0000", app.time);
        assertEquals(date(c), app.date);
        assertEquals(Integer.toString(c.get(Calendar.DAY_OF_WEEK)), app.dayofweek);
    }

    @Test
    public void setMeetingStoresAScheduleThatPopsWhenDue() {
        start();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        assertEquals(".Schedule", screen(say("Set meeting for 10 am tomorrow.")));
        assertEquals(date(c), app.date);
        // The expected values in column order: content "meeting", type "2", repeat "1", notify
        // "N", last_notify "0", active "Y".
        String row = date(c) + "|1000|" + c.get(Calendar.DAY_OF_WEEK) + "|meeting|2|1|N|0|Y";
        assertEquals(row, AlarmScreensTest.column("schedule_table", "date||'|'||time||'|'||dayofweek||'|'||content||'|'||type||'|'||repeat||'|'||notify||'|'||last_notify||'|'||active"));
        assertEquals("meeting", app.scheduleList.get(0).get("content"));

        SQLiteDatabase db = AlarmScreensTest.db();
        // Moves the stored date into the past, so the schedule is due when AlarmCallService runs.
        db.execSQL("update schedule_table set date = '20200101'");
        db.close();
        new AlarmCallService().onReceive(app, new Intent(app, AlarmCallService.class));
        assertEquals(AlarmAction.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whereAmIAndWhereIs() {
        setHere();
        start();
        // This stale entry must be gone after "where am i".
        app.sList.add(map("title", "old"));
        assertEquals(".LocationView", screen(say("Where am i?")));
        assertEquals("37.5665", app.curLat);
        assertEquals("126.978", app.curLng);
        assertEquals("37.5665, 126.978", app.strStart);
        assertTrue(app.sList.isEmpty());
        assertTrue(app.bZoom);

        // "tower" matches both places, and they come back nearest first.
        assertEquals(".LocationView", screen(say("where is tower")));
        assertFalse(app.bZoom);
        assertEquals(2, app.sList.size());
        HashMap<String, Object> first = app.sList.get(0);
        assertEquals("Seoul Tower", first.get("title"));
        assertEquals("", first.get("addr"));
        assertEquals("37.5512", first.get("lat"));
        assertEquals("126.9882", first.get("lng"));
        int dist = Integer.parseInt(first.get("dist").toString());
        // Seoul Tower lies between 1 and 3 km from the set position.
        assertTrue(dist > 1000 && dist < 3000);
        assertEquals("Tokyo Tower", app.sList.get(1).get("title"));
        // "the " is dropped and only Tokyo Tower matches.
        assertEquals(".LocationView", screen(say("find the tokyo tower")));
        assertEquals(1, app.sList.size());
    }

    @Test
    public void routeToPlace() {
        setHere();
        start();
        assertEquals(".Route", screen(say("Show me the way to Tokyo Tower.")));
        assertEquals("35.6586", app.destLat);
        assertEquals("139.7454", app.destLng);
        assertEquals("Tokyo Tower", app.strDestination);
        assertEquals("37.5665", app.curLat);
        assertEquals("126.978", app.curLng);
        assertEquals("37.5665, 126.978", app.here);
        // "seoul" is enough to match Seoul Tower.
        assertEquals(".Route", screen(say("go to seoul")));
        assertEquals("Seoul Tower", app.strDestination);
    }

    @Test
    public void answersAlarmWithoutTime() {
        start();
        // Three shapes fail: no time at all, an out-of-range time, and a word instead of digits.
        assertNull(say("set an alarm"));
        assertEquals("Tell me the time of the alarm.", lastAnswer());
        assertNull(say("alarm at 31:75"));
        assertEquals("Tell me the time of the alarm.", lastAnswer());
        assertNull(say("set lunch for noon"));
        assertEquals("Tell me the time of the alarm.", lastAnswer());
    }

    @Test
    public void answersWithoutPosition() {
        start();
        // No fix was set, so both rules answer instead of opening a screen.
        assertNull(say("where am i"));
        assertEquals("I don't know where you are.", lastAnswer());
        assertNull(say("route to tokyo tower"));
        assertEquals("I don't know where you are.", lastAnswer());
    }

    @Test
    public void answersUnknownPlace() {
        setHere();
        start();
        // "near restaurant" and "atlantis" match no place name.
        assertNull(say("Find near restaurant."));
        assertEquals("I can't find that place.", lastAnswer());
        assertNull(say("route to atlantis"));
        assertEquals("I can't find that place.", lastAnswer());
    }

    @Test
    public void answersUnknownSentence() {
        start();
        assertNull(say("How old are you?"));
        assertEquals("Sorry, I can't do that.", lastAnswer());
        // The raw sentence is kept even when nothing is done.
        assertEquals("How old are you?", app.strEnglish);
    }

    @Test
    public void conversationShowsLatestOrAll() {
        start();
        say("hello");
        say("who are you");
        // List mode "N": only the latest sentence and its answer.
        assertEquals(2, ai.list.getAdapter().getCount());
        assertEquals("who are you", ((CONVERSATION) ai.list.getAdapter().getItem(0)).text);
        app.list = "Y";
        say("bye");
        // In "Y" mode all three sentences and their answers show.
        assertEquals(6, ai.list.getAdapter().getCount());
        for (int i = 0; i < 12; i++)
            say("hello " + i);
        // Lets layout run so the selection set by showConversation takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        // Thirty entries in all, so the last one, index 29, is visible.
        assertEquals(29, ai.list.getLastVisiblePosition());
    }

    @Test
    public void sendWithCallInTheMessageSends() {
        start();
        // The send rule is tested before call, so "call" inside a message does not start a call.
        assertNull(say("send i will call you tonight to mother"));
        assertEquals("i will call you tonight", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void sendsTheMessageAsSpoken() {
        start();
        say("Send See you at 6 p.m. to Mother.");
        // The message keeps its case and its periods.
        assertEquals("See you at 6 p.m.", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void playWithNothingOnTheDeviceAnswers() {
        // Emptied before start, so both play rules answer.
        app.songList.clear();
        app.videoList.clear();
        start();
        assertNull(say("play music"));
        assertEquals("There is no song.", lastAnswer());
        assertNull(say("play video"));
        assertEquals("There is no video.", lastAnswer());
    }

    @Test
    public void callingSomeoneNotInContactsAgainCallsWhomTheUserPicked() {
        start();
        Intent list = say("call father");
        assertEquals(".PhoneList", screen(list));
        PhoneList phones = Robolectric.buildActivity(PhoneList.class, list).setup().get();
        ListView rows = phones.findViewById(R.id.list);
        // Picks the first row on PhoneList, which then calls.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(Intent.ACTION_CALL, shadowOf(phones).getNextStartedActivity().getAction());

        // The same sentence now resolves through the pick made on PhoneList and calls Mother's
        // number directly.
        Intent call = say("call father");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());
    }

    @Test
    public void arithmetic() {
        start();
        say("What is two plus five");
        assertEquals("two plus five is 7.", lastAnswer());
        say("7 divided by two");
        // 7 / 2 = 3.5, and the operands are echoed as spoken.
        assertEquals("7 divided by two is 3.5.", lastAnswer());
        say("ten divided by zero");
        assertEquals("I can't divide by zero.", lastAnswer());
    }

    @Test
    public void volumeUpAndDownByATenthWithinTheRange() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 15 the step is 2: 14 up clamps to 15, and down gives 13.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0);
        start();
        say("Volume up.");
        assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        say("Volume down.");
        assertEquals(13, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(13, app.curVolume);
        // The new volume is also stored in app.curVolume and in the "silo" preferences.
        assertEquals(13, app.getSharedPreferences("silo", Context.MODE_PRIVATE).getInt("volume", 0));
    }

    @Test
    public void turnWifiAndBluetoothOnAndOff() {
        start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        say("Turn off wifi.");
        assertFalse(wifi.isWifiEnabled());
        say("Turn on wifi.");
        assertTrue(wifi.isWifiEnabled());
        say("Turn on bluetooth.");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        say("Turn off bluetooth.");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void batteryLevel() {
        // The shadow reports 42, which the answer shows as a percentage.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
        start();
        say("What is my battery level");
        assertEquals("The battery is at 42%.", lastAnswer());
    }

    @Test
    public void readMessage() {
        FakeDevice.install();
        Robolectric.buildContentProvider(FakeDevice.class).create("sms");
        start();
        say("Read message.");
        // An empty inbox first, then one row added to the inbox URI.
        assertEquals("There is no message.", lastAnswer());
        FakeDevice.add(Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.ADDRESS, "010-1234-5678", Telephony.Sms.BODY, "Call me");
        say("Read message.");
        assertEquals("Message from 010-1234-5678: Call me", lastAnswer());
    }

    @Test
    public void goodbyeClosesTheApp() {
        start();
        say("Goodbye");
        // The hub answers "Goodbye." and finishes.
        assertTrue(ai.isFinishing());
    }
}
