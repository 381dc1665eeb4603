/*
 * Routes each sentence through handle, which tries its rules in a fixed order and stops at the
 * first that fits. handle then either fills EnSiloApp fields and starts a screen, acts on the
 * device directly, or posts an answer. The started screens read those shared fields, so every
 * branch sets them before open. One recognition session runs per call to listen; only the mic
 * button, onCreate and the bTurnOnListening flag start another. Each time the activity shows,
 * onResume reloads the schedule and alarm rows from schedule.db and re-arms the repeating
 * AlarmCallService broadcast. Every sentence and answer is added to app.Conversation, and
 * showConversation then rebuilds the list from it.
 */
package com.pribevex.ensilo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hub. It hears a sentence (speech, or a phrase returned by Quote), keeps it in
 * app.Conversation and opens the screen that does the job, does it at once, or answers that it
 * can't be done. A sentence that would open a list is settled at once when the user picked from
 * that list for the same sentence before (append.db).
 */
public class AI extends AppCompatActivity implements RecognitionListener {
    private static String TAG = "AI";

    /**
     * Map keys of app.scheduleList and app.alarmList, in the column order of schedule_table and
     * alarm_table; schedule_table has the first nine.
     */
    static final String[] KEYS = {"date", "time", "dayofweek", "content", "type", "repeat", "notify",
            "last_notify", "active", "mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * The shared application object. Its fields carry sentences, picks and schedules between this
     * hub and the screens it opens.
     */
    EnSiloApp app;
    ImageView imgBack;
    ListView list;
    /**
     * Created once in onCreate and released in onDestroy. Each listen call starts one session on
     * it, and onResults does not start another.
     */
    SpeechRecognizer recognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai);

        app = (EnSiloApp) getApplicationContext();

        // app.back is 1 to 4, as Setup stores it.
        int[] backs = {R.mipmap.back1, R.mipmap.back2, R.mipmap.back3, R.mipmap.back4};
        imgBack = (ImageView) findViewById(R.id.imgBack);
        // app.back - 1 turns the stored 1 to 4 into an index of 0 to 3, so back 2 loads
        // R.mipmap.back2.
        Picasso.with(this).load(backs[app.back - 1]).into(imgBack);

        list = (ListView) findViewById(R.id.list);
        // The conversation lives in the application object, so a recreated hub shows the earlier
        // exchange at once.
        showConversation();

        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        listen();
        // onResume runs right after onCreate and would start a second session if this flag were
        // still set.
        app.bTurnOnListening = false;
    }

    /**
     * Also runs right after onCreate. The screens cancel the AlarmCallService broadcast while they
     * show and re-arm it only when left other than by back, so it is armed again here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Other screens may have written rows while this one was hidden, so the lists are rebuilt
        // before the alarm is armed.
        loadSchedule();
        setAlarm();

        // Another screen can set this flag to ask for listening when the user comes back; it is
        // cleared first so it fires once.
        if (app.bTurnOnListening) {
            app.bTurnOnListening = false;
            listen();
        }
    }

    @Override
    protected void onDestroy() {
        recognizer.destroy();
        super.onDestroy();
    }

    public void listen() {
        // Free-form model in US English; the best guesses come back through onResults.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        recognizer.startListening(intent);
    }

    public void micClicked(View v) {
        listen();
    }

    public void quoteClicked(View v) {
        Intent intent = new Intent(this, Quote.class);
        // "null" is the sentinel onActivityResult rejects, so a Quote closed without a choice is
        // ignored.
        intent.putExtra("msg", "null");
        startActivityForResult(intent, Const.QUOTE_CODE);
        overridePendingTransition(0, 0);
    }

    /**
     * Setup's back starts a new AI, so this one finishes.
     */
    public void setupClicked(View v) {
        open(Setup.class);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PhoneList's call (call_mode 0) finishes with no result and no data.
        if (resultCode != RESULT_OK || data == null)
            return;

        String str = data.getStringExtra("msg");
        // A Quote phrase is handled like a spoken sentence. A PhoneList reply is shown as the
        // app's answer, unchanged.
        if (requestCode == Const.QUOTE_CODE && !str.equals("null") && str.length() > 0)
            handle(str);
        else if (requestCode == Const.PHONELIST_CODE && !str.equals("null"))
            answer(str);
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // The recognizer puts its most likely transcription first, and only that one is used.
        if (texts != null && texts.size() > 0)
            handle(texts.get(0));
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    /**
     * Errors are ignored, so a failed recognition leaves the hub silent until listen is called
     * again.
     */
    @Override public void onError(int error) {}
    @Override public void onPartialResults(Bundle partialResults) {}
    @Override public void onEvent(int eventType, Bundle params) {}

    /**
     * Matches the lower-cased sentence, without its . ? ! marks ("9 a.m." becomes "9 am"), in the
     * order below; the first match decides.
     */
    public void handle(String sentence) {
        CustomLog.v(TAG, "-----> handle: " + sentence);
        app.strEnglish = sentence;
        addConversation(sentence, "N");

        // Example: "Set alarm at 11:59 p.m." becomes "set alarm at 11:59 pm", while strEnglish
        // keeps the text as spoken.
        String s = sentence.toLowerCase().replaceAll("[.?!]", "").trim();
        Matcher m;

        // Order matters. The list phrases come before the play, alarm and set rules, so "cancel
        // alarm" opens Alarm instead of asking for a time, and "set schedule for 10" opens
        // Schedule.
        if (s.contains("music list")) {
            open(MusicList.class);
        } else if (s.contains("video list")) {
            open(VideoList.class);
        } else if (s.contains("phone list")) {
            openPhoneList(0);
        } else if (s.contains("app list") || s.matches(".*\\bopen .*")) {
            // Only "open ..." sentences consult append.db (type 1). Its second column is the
            // package name. When there is no stored pick, or the package has no launch intent, the
            // AppList screen opens instead; so "Open calculator." with nothing stored opens
            // AppList.
            String[] pick = s.contains("app list") ? null : picked(1, sentence);
            Intent launch = pick == null ? null : getPackageManager().getLaunchIntentForPackage(pick[1]);
            if (launch == null)
                open(AppList.class);
            else
                startActivity(launch);
        } else if (s.contains("alarm list") || s.contains("cancel alarm")) {
            app.date = "all";
            open(Alarm.class);
        } else if (s.contains("schedule")) {
            app.date = "all";
            open(Schedule.class);
        } else if (s.contains("setup") || s.contains("setting")) {
            setupClicked(null);
        } else if ((m = find("\\bplay video(.*)", s)) != null) {
            String title = m.group(1).trim();
            // s is already lower-cased, so the title is a lower-case fragment; "xmen" finds "Xmen
            // Origins".
            HashMap<String, Object> video = title.length() > 0 ? match(app.videoList, "title", title) : null;
            // A stored type 3 pick is used only when a title was given and nothing matched. Its
            // second column is compared against the video file paths.
            String[] pick = title.length() > 0 && video == null ? picked(3, sentence) : null;
            if (pick != null)
                video = match(app.videoList, "filepath", pick[1].toLowerCase());
            if (title.length() == 0 && app.videoList.isEmpty()) {
                answer("There is no video.");
            } else if (title.length() == 0) {
                // With no title, VideoView opens with the relay flag set and no single file
                // chosen.
                app.bVideoRelay = true;
                open(VideoView.class);
            } else if (video == null) {
                open(VideoList.class);
            } else {
                app.bVideoRelay = false;
                app.song = video.get("title").toString();
                app.albumID = video.get("id").toString();
                app.filePath = video.get("filepath").toString();
                open(VideoView.class);
            }
        } else if (s.contains("play music") && app.songList.isEmpty()) {
            answer("There is no song.");
        } else if (s.contains("play music")) {
            app.bMusicRelay = true;
            open(ItemView.class);
        } else if ((m = find("\\bplay (.+)", s)) != null) {
            HashMap<String, Object> song = match(app.songList, "song", m.group(1).trim());
            // When no song name contains the words, a stored type 2 pick's first column is tried
            // as the song name.
            String[] pick = song == null ? picked(2, sentence) : null;
            if (pick != null)
                song = match(app.songList, "song", pick[0].toLowerCase());
            if (song == null) {
                open(MusicList.class);
            } else {
                app.bMusicRelay = false;
                app.song = song.get("song").toString();
                app.singer = song.get("singer").toString();
                app.albumID = song.get("albumID").toString();
                app.filePath = song.get("filePath").toString();
                open(ItemView.class);
            }
        } else if ((m = find("\\bsend (.+) to (.+)", s)) != null) {
            // The message goes out as spoken, with its case and marks.
            Matcher spoken = find("(?i)\\bsend (.+) to ", sentence);
            app.msg = (spoken == null ? m : spoken).group(1).trim();
            // The first (.+) is greedy, so the contact is whatever follows the last " to ". In
            // "send go to school to mother", the message is "go to school" and the contact is
            // "mother". This rule precedes "call", so "send i will call you tonight to mother"
            // sends.
            String number = phone(m.group(2), sentence);
            if (number == null) {
                // app.msg is already set, so PhoneList (mode 1) has the message to send to whoever
                // is picked.
                openPhoneList(1);
            } else {
                // The number goes out as stored, dashes included.
                SmsManager.getDefault().sendTextMessage(number, null, app.msg, null, null);
                answer("The message was sent.");
            }
        } else if ((m = find("\\bcall (.+)", s)) != null) {
            String number = phone(m.group(1), sentence);
            if (number == null) {
                openPhoneList(0);
            } else {
                // Dashes are stripped: "010-1234-5678" dials "tel:01012345678". ACTION_CALL places
                // the call without showing the dialer.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("-", ""))));
            }
        } else if (s.contains("alarm") || s.contains("wake me up")) {
            // false: a time still ahead today stays today, and one already past moves to tomorrow.
            String[] when = when(s, false);
            if (when == null)
                return;
            app.date = when[0];
            app.time = when[1];
            app.dayofweek = when[2];
            app.type = "1";
            // "every day" repeats daily on every weekday; otherwise once, with no weekday ticked.
            String day = s.contains("every day") ? "Y" : "N";
            app.repeat = day.equals("Y") ? "2" : "1";
            app.mon = app.tue = app.wed = app.thu = app.fri = app.sat = app.sun = day;
            // AskWeekday reads the date, time, type, repeat and weekday fields just filled in.
            open(AskWeekday.class);
        } else if ((m = find("\\bset (.+?) (?:for|at) ", s)) != null) {
            String[] when = when(s, s.contains("tomorrow"));
            if (when == null)
                return;
            // A one-time schedule (type "2", as AlarmAction reads "1" as an alarm), not yet notified.
            String[] values = {when[0], when[1], when[2], m.group(1), "2", "1", "N", "0", "Y"};
            HashMap<String, Object> item = new HashMap<String, Object>();
            ContentValues row = new ContentValues();
            for (int i = 0; i < values.length; i++) {
                item.put(KEYS[i], values[i]);
                row.put(KEYS[i], values[i]);
            }
            // The NO_LOCALIZED_COLLATORS flag includes OPEN_READWRITE, which is zero, so the
            // insert is allowed.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database("schedule.db"), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            db.insert("schedule_table", null, row);
            db.close();
            // Added to the in-memory list as well, so Schedule shows the new item before the next
            // reload.
            app.scheduleList.add(item);
            app.date = when[0];
            open(Schedule.class);
        } else if (s.contains("where am i")) {
            if (!readHere())
                return;
            app.strStart = app.curLat + ", " + app.curLng;
            // Clearing sList and setting bZoom opens LocationView on the user's own position with
            // no place markers.
            app.sList.clear();
            app.bZoom = true;
            open(LocationView.class);
        } else if ((m = find("\\b(?:where is|find) (?:the )?(.+)", s)) != null) {
            List<HashMap<String, Object>> places = places(m.group(1).trim());
            // places answers when nothing is found, and readHere answers when no position is
            // known. Because of the short circuit, only one of these answers is given.
            if (places.size() == 0 || !readHere())
                return;
            // distanceBetween writes metres into dist[0]. Math.round of a float gives an int,
            // which is boxed as the Integer the comparator casts.
            float[] dist = new float[1];
            app.sList.clear();
            for (HashMap<String, Object> place : places) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                Location.distanceBetween(Double.parseDouble(app.curLat), Double.parseDouble(app.curLng),
                        Double.parseDouble(place.get("lat").toString()), Double.parseDouble(place.get("lng").toString()), dist);
                item.put("title", place.get("name"));
                item.put("addr", "");
                item.put("dist", Math.round(dist[0]));
                item.put("lat", place.get("lat"));
                item.put("lng", place.get("lng"));
                app.sList.add(item);
            }
            // Nearest first. From the test position, Seoul Tower at about 2 km sorts ahead of
            // Tokyo Tower.
            Collections.sort(app.sList, new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                    return Integer.compare((Integer) a.get("dist"), (Integer) b.get("dist"));
                }
            });
            app.strStart = app.curLat + ", " + app.curLng;
            app.bZoom = false;
            open(LocationView.class);
        } else if ((m = find("\\b(?:way|route|go) to (?:the )?(.+)", s)) != null) {
            List<HashMap<String, Object>> places = places(m.group(1).trim());
            if (places.size() == 0 || !readHere())
                return;
            // The first match in app.wList order is taken, not the nearest; "go to seoul" picks
            // Seoul Tower.
            app.destLat = places.get(0).get("lat").toString();
            app.destLng = places.get(0).get("lng").toString();
            app.strDestination = places.get(0).get("name").toString();
            app.here = app.curLat + ", " + app.curLng;
            open(Route.class);
        } else if ((m = find("\\b" + NUMBER + " (plus|minus|times|multiplied by|multiply|divided by|divide) " + NUMBER + "\\b", s)) != null) {
            double a = number(m.group(1)), b = number(m.group(3));
            String op = m.group(2);
            // startsWith("divide") covers both "divided by" and "divide".
            if (op.startsWith("divide") && b == 0) {
                answer("I can't divide by zero.");
                return;
            }
            double result = op.equals("plus") ? a + b : op.equals("minus") ? a - b : op.startsWith("divide") ? a / b : a * b;
            // The operands are echoed as spoken. "0.##" prints 7.0 as "7" and 3.5 as "3.5", so the
            // answer reads "7 divided by two is 3.5.".
            answer(m.group(1) + " " + op + " " + m.group(3) + " is " + new DecimalFormat("0.##").format(result) + ".");
        } else if ((m = find("\\bvolume (up|down)", s)) != null) {
            // A tenth of the music stream's range each time, kept in app.curVolume and the prefs as Setup does.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The step is at least 1. With a maximum of 15 it is round(1.5) = 2: from 14, up gives
            // 16, clamped to 15.
            int step = Math.max(1, Math.round(max / 10f)) * (m.group(1).equals("up") ? 1 : -1);
            int volume = Math.max(0, Math.min(max, am.getStreamVolume(AudioManager.STREAM_MUSIC) + step));
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            getSharedPreferences("silo", MODE_PRIVATE).edit().putInt("volume", volume).commit();
            app.curVolume = volume;
            // Integer percent: 13 of 15 reads as 86%.
            answer("The volume is " + volume * 100 / max + "%.");
        } else if ((m = find("\\bturn (on|off) (wifi|bluetooth)", s)) != null) {
            boolean on = m.group(1).equals("on");
            if (m.group(2).equals("wifi"))
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
            else if (on)
                BluetoothAdapter.getDefaultAdapter().enable();
            else
                BluetoothAdapter.getDefaultAdapter().disable();
            answer("I turned " + m.group(1) + " " + m.group(2) + ".");
        } else if (s.contains("battery")) {
            BatteryManager bm = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            // The capacity property is already a percentage from 0 to 100.
            answer("The battery is at " + bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%.");
        } else if (s.contains("read message")) {
            // The inbox's default order is newest first, so only the latest message is read.
            Cursor c = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY},
                    null, null, Telephony.Sms.Inbox.DEFAULT_SORT_ORDER);
            if (c != null && c.moveToFirst())
                answer("Message from " + c.getString(0) + ": " + c.getString(1));
            else
                answer("There is no message.");
            // The cursor is closed on both the empty path and the read path.
            if (c != null)
                c.close();
        } else if (s.contains("goodbye")) {
            answer("Goodbye.");
            // The answer is added before finishing, so it is kept in app.Conversation.
            finish();
        } else {
            answer("Sorry, I can't do that.");
        }
    }

    /**
     * The date, HHmm time and weekday of "at" or "for" hour[:minutes] [am|pm] in s: today, or tomorrow
     * when tomorrow is set or the time has already come today. Answers and returns null when s
     * holds no such time, or no real one.
     */
    public String[] when(String s, boolean tomorrow) {
        // "at 11:59 pm" gives 11, 59 and pm, and hour becomes 23; "at 12 am" gives 0. Without am
        // or pm the hour is read as 24-hour time, so "at 7" means 07:00. When no digits follow at
        // or for, hour is 24, which the check below rejects. This is how "for noon" and "at 31:75"
        // get the reply.
        Matcher m = find("\\b(?:at|for) (\\d{1,2})(?::(\\d{2}))? ?([ap]m)?\\b", s);
        int hour = m == null ? 24 : Integer.parseInt(m.group(1));
        int min = m == null || m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        if (m != null && "pm".equals(m.group(3)) && hour < 12)
            hour += 12;
        else if (m != null && "am".equals(m.group(3)) && hour == 12)
            hour = 0;
        if (hour > 23 || min > 59) {
            answer("Tell me the time of the alarm.");
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Times are compared as HHmm integers. An equal time counts as already passed, so "at 12
        // am" (0000) always moves to tomorrow.
        if (tomorrow || hour * 100 + min <= c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE))
            c.add(Calendar.DATE, 1);
        // Calendar months start at zero, hence + 1. DAY_OF_WEEK runs from 1 (Sunday) to 7
        // (Saturday).
        return new String[]{String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)),
                String.format("%02d%02d", hour, min), Integer.toString(c.get(Calendar.DAY_OF_WEEK))};
    }

    /**
     * Each word's index is its value, so "twenty" at index 20 means 20.
     */
    static final List<String> WORDS = Arrays.asList("zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty");

    /** A number said as digits or as a word from zero to twenty. */
    static final String NUMBER = "(\\d+|" + TextUtils.join("|", WORDS) + ")";

    public double number(String word) {
        // Anything not in WORDS is a digit string, because NUMBER only matches digits or these
        // words.
        int i = WORDS.indexOf(word);
        return i < 0 ? Double.parseDouble(word) : i;
    }

    /**
     * The app_name and package_name of append_table's newest row of this type saved for this
     * sentence, compared without case, or null.
     */
    public String[] picked(int type, String sentence) {
        // Any failure, such as a missing file or table, is swallowed and gives null. With order by
        // rowid desc, the newest pick for the sentence wins.
        String[] pick = null;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database("append.db"), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor c = db.rawQuery("select app_name, package_name from append_table where type = ? and upper(korean) = upper(?) order by rowid desc limit 1",
                    new String[]{Integer.toString(type), sentence});
            if (c.moveToFirst())
                pick = new String[]{c.getString(0), c.getString(1)};
            c.close();
            db.close();
        } catch (Exception e) {
        }
        return pick;
    }

    public Matcher find(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        // The returned matcher has already run find, so its groups can be read at once.
        return m.find() ? m : null;
    }

    /**
     * The first entry whose key value contains title, ignoring case, or null.
     */
    public HashMap<String, Object> match(List<HashMap<String, Object>> items, String key, String title) {
        for (HashMap<String, Object> item : items) {
            // Callers pass fragments of the lower-cased sentence, so lower-casing the item side
            // alone makes the test case-blind.
            if (item.get(key).toString().toLowerCase().contains(title))
                return item;
        }
        return null;
    }

    /**
     * The number of the contact called name (contact names are stored without spaces), else the
     * number picked on PhoneList for this sentence before, or null.
     */
    public String phone(String name, String sentence) {
        for (HashMap<String, Object> item : app.contactList) {
            // The spoken name loses its spaces before an equalsIgnoreCase check: "kim su" matches
            // a contact stored as "KimSu".
            if (item.get("name").toString().equalsIgnoreCase(name.replace(" ", "")))
                return item.get("phone").toString();
        }
        // When no contact matches, the second column of a stored type 3 row for the same sentence
        // is used as the number.
        String[] pick = picked(3, sentence);
        return pick == null ? null : pick[1];
    }

    /**
     * The app.wList places whose name contains place; answers when there is none.
     */
    public List<HashMap<String, Object>> places(String place) {
        List<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> item : app.wList) {
            // Substring match on the lower-cased name, so "tower" finds both towers and "seoul"
            // finds Seoul Tower.
            if (item.get("name").toString().toLowerCase().contains(place))
                found.add(item);
        }
        if (found.size() == 0)
            answer("I can't find that place.");
        return found;
    }

    /**
     * Puts the last known position (GPS, then network) into curLat and curLng; answers and
     * returns false when none is known.
     */
    public boolean readHere() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null)
            loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) {
            answer("I don't know where you are.");
            return false;
        }
        // Stored as strings, so 37.5665 becomes "37.5665" for the "lat, lng" strings built by the
        // callers.
        app.curLat = Double.toString(loc.getLatitude());
        app.curLng = Double.toString(loc.getLongitude());
        return true;
    }

    public void open(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // The flag and the zero transition together show the next screen with no animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * PhoneList calls (0) or sends app.msg (1) to the contact picked; a sent message comes back
     * in "msg".
     */
    public void openPhoneList(int call_mode) {
        // Set before starting, because PhoneList reads the mode from the application object.
        app.call_mode = call_mode;
        Intent intent = new Intent(this, PhoneList.class);
        intent.putExtra("msg", "null");
        startActivityForResult(intent, Const.PHONELIST_CODE);
        overridePendingTransition(0, 0);
    }

    public void answer(String text) {
        // "Y" marks the app's answers and "N" the user's sentences.
        addConversation(text, "Y");
    }

    public void addConversation(String text, String left) {
        CONVERSATION c = new CONVERSATION();
        c.text = text;
        c.left = left;
        app.Conversation.add(c);
        showConversation();
    }

    /**
     * Shows all of app.Conversation when app.list is "Y", else only the latest sentence and what
     * follows it, scrolled to the newest row.
     */
    public void showConversation() {
        // The walk goes back from the newest entry. In "N" mode it stops at the latest user
        // sentence: with [N, Y, N, Y] it stops at index 2 and shows two rows. In "Y" mode it runs
        // to 0. On an empty list first is -1, which Math.max turns into 0.
        int first = app.Conversation.size() - 1;
        while (first > 0 && (app.list.equals("Y") || !app.Conversation.get(first).left.equals("N")))
            first--;
        List<CONVERSATION> items = app.Conversation.subList(Math.max(first, 0), app.Conversation.size());
        // The copy frees the adapter from app.Conversation. A subList view would become invalid
        // once the next entry is added.
        list.setAdapter(new ConversationAdapter(this, R.layout.ai_row, new ArrayList<CONVERSATION>(items)));
        list.setSelection(items.size() - 1);
    }

    private class ConversationAdapter extends ArrayAdapter<CONVERSATION> {
        public ConversationAdapter(Context context, int textViewResourceId, ArrayList<CONVERSATION> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused; only a new row is inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.ai_row, null);
            }
            // The app's answers sit on the left, the user's sentences on the right.
            TextView tt = (TextView) v.findViewById(R.id.text);
            tt.setText(getItem(position).text);
            tt.setGravity(getItem(position).left.equals("Y") ? Gravity.LEFT : Gravity.RIGHT);
            return v;
        }
    }

    /**
     * Reloads app.scheduleList and app.alarmList from schedule.db, one map per row keyed by KEYS.
     */
    public void loadSchedule() {
        SQLiteDatabase db = null;
        try {
            // If the database cannot be opened, the failure is swallowed and both lists keep their
            // previous contents.
            db = SQLiteDatabase.openDatabase(database("schedule.db"), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
        }

        if (db != null) {
            readRows(db.rawQuery("select * from schedule_table", null), app.scheduleList);
            readRows(db.rawQuery("select * from alarm_table", null), app.alarmList);
            db.close();
        }
    }

    /**
     * The path of a database that MainActivity.chkDB copied: the files directory with "files"
     * replaced by "database".
     */
    public String database(String file) {
        // "/data/user/0/<pkg>/files" becomes "/data/user/0/<pkg>/database", and the file name is
        // appended.
        return getFilesDir().getAbsolutePath().replace("files", "database") + "/" + file;
    }

    public void readRows(Cursor result, List<HashMap<String, Object>> rows) {
        // The list is cleared first, so each reload replaces rows instead of adding duplicates.
        rows.clear();
        while (result.moveToNext()) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            for (int i = 0; i < result.getColumnCount(); i++)
                item.put(KEYS[i], result.getString(i));
            rows.add(item);
        }
        result.close();
    }

    /**
     * Arms the repeating AlarmCallService broadcast as the screens' setAlarm does (request code 0,
     * so their stopAlarm cancels it).
     */
    public void setAlarm() {
        Intent intent = new Intent(this, AlarmCallService.class);
        // The same target and request code 0 give the same PendingIntent, so each call replaces
        // the armed alarm instead of adding one.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime() + app.scheduleTime;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first firing is scheduleTime ms from now, then every scheduleTime ms after, waking
        // the device if needed.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, app.scheduleTime, sender);
    }
}
