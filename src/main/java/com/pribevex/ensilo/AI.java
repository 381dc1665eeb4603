package com.pribevex.ensilo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hub. It hears a sentence (speech, or a phrase returned by Quote), keeps it in
 * app.Conversation and opens the screen that does the job, or answers that it can't be done.
 */
public class AI extends AppCompatActivity implements RecognitionListener {
    private static String TAG = "AI";

    /**
     * Map keys of app.scheduleList and app.alarmList, in the column order of schedule_table and
     * alarm_table; schedule_table has the first nine.
     */
    static final String[] KEYS = {"date", "time", "dayofweek", "content", "type", "repeat", "notify",
            "last_notify", "active", "mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    EnSiloApp app;
    ImageView imgBack;
    ListView list;
    SpeechRecognizer recognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai);

        app = (EnSiloApp) getApplicationContext();

        // app.back is 1 to 4, as Setup stores it.
        int[] backs = {R.mipmap.back1, R.mipmap.back2, R.mipmap.back3, R.mipmap.back4};
        imgBack = (ImageView) findViewById(R.id.imgBack);
        Picasso.with(this).load(backs[app.back - 1]).into(imgBack);

        list = (ListView) findViewById(R.id.list);
        showConversation();

        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        listen();
        app.bTurnOnListening = false;
    }

    /**
     * Also runs right after onCreate. The screens cancel the AlarmCallService broadcast while they
     * show and re-arm it only when left other than by back, so it is armed again here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadSchedule();
        setAlarm();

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
        if (requestCode == Const.QUOTE_CODE && !str.equals("null") && str.length() > 0)
            handle(str);
        else if (requestCode == Const.PHONELIST_CODE && !str.equals("null"))
            answer(str);
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts != null && texts.size() > 0)
            handle(texts.get(0));
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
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

        String s = sentence.toLowerCase().replaceAll("[.?!]", "").trim();
        Matcher m;

        if (s.contains("music list")) {
            open(MusicList.class);
        } else if (s.contains("video list")) {
            open(VideoList.class);
        } else if (s.contains("phone list")) {
            openPhoneList(0);
        } else if (s.contains("app list") || s.matches(".*\\bopen .*")) {
            open(AppList.class);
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
            HashMap<String, Object> video = title.length() > 0 ? match(app.videoList, "title", title) : null;
            if (title.length() == 0) {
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
        } else if (s.contains("play music")) {
            app.bMunsicRelay = true;
            open(ItemView.class);
        } else if ((m = find("\\bplay (.+)", s)) != null) {
            HashMap<String, Object> song = match(app.songList, "song", m.group(1).trim());
            if (song == null) {
                open(MusicList.class);
            } else {
                app.bMunsicRelay = false;
                app.song = song.get("song").toString();
                app.singer = song.get("singer").toString();
                app.albumID = song.get("albumID").toString();
                app.filePath = song.get("filePath").toString();
                open(ItemView.class);
            }
        } else if ((m = find("\\bcall (.+)", s)) != null) {
            String number = phone(m.group(1));
            if (number == null) {
                openPhoneList(0);
            } else {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("-", ""))));
            }
        } else if ((m = find("\\bsend (.+) to (.+)", s)) != null) {
            app.msg = m.group(1).trim();
            String number = phone(m.group(2));
            if (number == null) {
                openPhoneList(1);
            } else {
                SmsManager.getDefault().sendTextMessage(number, null, app.msg, null, null);
                answer("The message was sent.");
            }
        } else if (s.contains("alarm") || s.contains("wake me up")) {
            m = find("\\bat (\\d{1,2})(?::(\\d{2}))? ?([ap]m)?\\b", s);
            if (m == null) {
                answer("Tell me the time of the alarm.");
                return;
            }
            int hour = Integer.parseInt(m.group(1));
            int min = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            if ("pm".equals(m.group(3)) && hour < 12)
                hour += 12;
            else if ("am".equals(m.group(3)) && hour == 12)
                hour = 0;

            Calendar c = Calendar.getInstance();
            app.date = String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
            app.time = String.format("%02d%02d", hour, min);
            app.dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
            app.type = "1";
            // "every day" repeats daily on every weekday; otherwise once, with no weekday ticked.
            String day = s.contains("every day") ? "Y" : "N";
            app.repeat = day.equals("Y") ? "2" : "1";
            app.mon = app.tue = app.wed = app.thu = app.fri = app.sat = app.sun = day;
            open(AskWeekday.class);
        } else if (s.contains("where am i")) {
            if (!readHere())
                return;
            app.strStart = app.curLat + ", " + app.curLng;
            app.sList.clear();
            app.bZoom = true;
            open(LocationView.class);
        } else if ((m = find("\\b(?:where is|find) (?:the )?(.+)", s)) != null) {
            List<HashMap<String, Object>> places = places(m.group(1).trim());
            if (places.size() == 0 || !readHere())
                return;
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
            app.destLat = places.get(0).get("lat").toString();
            app.destLng = places.get(0).get("lng").toString();
            app.strDestination = places.get(0).get("name").toString();
            app.here = app.curLat + ", " + app.curLng;
            open(Route.class);
        } else {
            answer("Sorry, I can't do that.");
        }
    }

    public Matcher find(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m : null;
    }

    /**
     * The first entry whose key value contains title, ignoring case, or null.
     */
    public HashMap<String, Object> match(List<HashMap<String, Object>> items, String key, String title) {
        for (HashMap<String, Object> item : items) {
            if (item.get(key).toString().toLowerCase().contains(title))
                return item;
        }
        return null;
    }

    /**
     * The number of the contact called name; contact names are stored without spaces.
     */
    public String phone(String name) {
        for (HashMap<String, Object> item : app.contactList) {
            if (item.get("name").toString().equalsIgnoreCase(name.replace(" ", "")))
                return item.get("phone").toString();
        }
        return null;
    }

    /**
     * The app.wList places whose name contains place; answers when there is none.
     */
    public List<HashMap<String, Object>> places(String place) {
        List<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> item : app.wList) {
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
        app.curLat = Double.toString(loc.getLatitude());
        app.curLng = Double.toString(loc.getLongitude());
        return true;
    }

    public void open(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * PhoneList calls (0) or sends app.msg (1) to the contact picked; a sent message comes back
     * in "msg".
     */
    public void openPhoneList(int call_mode) {
        app.call_mode = call_mode;
        Intent intent = new Intent(this, PhoneList.class);
        intent.putExtra("msg", "null");
        startActivityForResult(intent, Const.PHONELIST_CODE);
        overridePendingTransition(0, 0);
    }

    public void answer(String text) {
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
     * follows it.
     */
    public void showConversation() {
        int first = app.Conversation.size() - 1;
        while (first > 0 && (app.list.equals("Y") || !app.Conversation.get(first).left.equals("N")))
            first--;
        List<CONVERSATION> items = app.Conversation.subList(Math.max(first, 0), app.Conversation.size());
        list.setAdapter(new ConversationAdapter(this, R.layout.ai_row, new ArrayList<CONVERSATION>(items)));
    }

    private class ConversationAdapter extends ArrayAdapter<CONVERSATION> {
        public ConversationAdapter(Context context, int textViewResourceId, ArrayList<CONVERSATION> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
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
        String strDBPath = getFilesDir().getAbsolutePath().replace("files", "database") + "/schedule.db";
        try {
            db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
        }

        if (db != null) {
            readRows(db.rawQuery("select * from schedule_table", null), app.scheduleList);
            readRows(db.rawQuery("select * from alarm_table", null), app.alarmList);
            db.close();
        }
    }

    public void readRows(Cursor result, List<HashMap<String, Object>> rows) {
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
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime() + app.scheduleTime;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, app.scheduleTime, sender);
    }
}
