/*
 * Shows the device's MediaStore music as a sorted list with album art; tapping a row copies that
 * song into the shared EnSiloApp fields, may record it in append.db, and opens ItemView. While the
 * screen is visible, a one-shot Timer re-arms itself after each checkSchedule pass. Each pass
 * scans app.scheduleList, then app.alarmList, for a due entry and either writes it to action_table
 * and launches AlarmAction or moves it on through UpdateDB. onCreate cancels the repeating
 * AlarmCallService broadcast, and onStop re-arms it through setAlarm unless bEnd is set. onStop
 * always calls finish, so a hidden instance is never resumed.
 */
package com.pribevex.ensilo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the device's music and records a selection. While open, it polls the in-memory schedule
 * and alarm lists every app.scheduleTime ms. The repeating system alarm stays cancelled while
 * this screen is shown.
 */
public class MusicList extends AppCompatActivity {
	private static String TAG = "MusicList";

    EnSiloApp app = null;

    /**
     * Each database field is opened, written and closed inside one call and then set back to null,
     * so outside SaveData and SaveAlarmAction it is normally null; onStop closes append_db only if
     * it is still set.
     */
    SQLiteDatabase append_db = null;
    SQLiteDatabase schedule_db = null;

    /**
     * The adapter is built on this same list object, so a click position indexes it directly, and
     * clearing it in onStop also empties what the adapter shows.
     */
    ArrayList<SongInfo> songlist = new ArrayList<SongInfo>();
    ListView list;
    Context mContext;
    /**
     * Screen size in pixels, read once in onCreate; getView scales each row's image height from
     * deviceHeight.
     */
    int deviceWidth, deviceHeight;

    /**
     * Set when the screen is left through the back button or back key, or after AlarmAction is
     * started; onStop reads it to decide whether to re-arm the repeating alarm, so on those paths
     * it must be true before finish() runs.
     */
    boolean bEnd = false;

    /**
     * Static, so these options are shared by every instance and call: getBitmapImage sets
     * inJustDecodeBounds and inSampleSize on the cache each time, while getArtwork decodes with
     * the default options as created.
     */
    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    /**
     * Base content URI for album art; appending an album id gives the art for that album.
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    Button btnBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);

        // 알람 액티비티에서 알람의 알림기능 중지 ------------------
        stopAlarm();

        // Metrics are read before updateSongs so that deviceHeight is already set when the adapter
        // first calls getView.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;

        // The application object holds the shared scheduleList, alarmList, selected-song fields
        // and scheduleTime used throughout this screen.
        app = (EnSiloApp) getApplicationContext();
        mContext = this;

        btnBack = (Button) findViewById(R.id.btnBack);
        // Back button: setting bEnd keeps onStop from calling setAlarm, and app.bTurnOnListening
        // is set before finishing.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomLog.v("", "btnAct pressed");

                // 다시 알림기능 동작
                bEnd = true;
                app.bTurnOnListening = true;

                finish();
            }
        });

        // Order matters: updateSongs needs the content view and device metrics, and the first
        // timer tick follows app.scheduleTime ms after this.
        updateSongs();

        // scheduleTime 후에 checkSchedule
        setTimer1();
    }

    /**
     * Loads one album's art by opening the albumart content URI for album_id. A negative id, or a
     * FileNotFoundException from the resolver, gives null, and getView then falls back to the
     * default image. The stream is closed in finally, and errors from close are ignored.
     */
    public Bitmap getArtwork(Context context, int album_id) {
        Bitmap bm = null;
        if (album_id < 0)
            return null;

        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                // Decodes at full size with default options; data the decoder cannot read yields a
                // null bitmap rather than an exception.
                bm = BitmapFactory.decodeStream(in, null, sBitmapOptions);
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                }
            }
        }
        return bm;
    }

    /**
     * Appends every external MediaStore audio row flagged as music to songlist, sorts it, and
     * binds it to the list view with a new adapter and click listener. songlist is not cleared
     * here, so this expects to run once per onCreate on an empty list; onStop empties it.
     */
    public void updateSongs() {
        // IS_MUSIC is an integer flag, so a nonzero test keeps only rows marked as music.
        String selection = MediaStore.Audio.Media.IS_MUSIC+" != 0";

        // Song query
        Cursor mSongCursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Audio.Media.TITLE,           // 0
                        MediaStore.Audio.Media._ID,             // 1
                        MediaStore.Audio.Media.ALBUM,           // 2
                        MediaStore.Audio.Media.ALBUM_ID,        // 3
                        MediaStore.Audio.Media.ARTIST,          // 4
                        MediaStore.Audio.Media.ARTIST_ID,       // 5
                        MediaStore.Audio.Media.DATA,            // 6
                        MediaStore.Audio.Media.DISPLAY_NAME},   // 7
                selection, null,
                null);

        int count = 0;

        // Reads columns 0, 3, 4 and 6 of the projection (title, album id, artist, file path) into
        // the SongInfo fields.
        while(mSongCursor.moveToNext()){
            SongInfo song = new SongInfo();
            song.song =  mSongCursor.getString(0);
            song.albumID = mSongCursor.getString(3);
            song.singer = mSongCursor.getString(4);
            song.filePath = mSongCursor.getString(6);
            songlist.add(song);
            count = count + 1;
        }
        mSongCursor.close();

        CustomLog.v("", "----------------> total="+count);

        // Sorting happens before the adapter is created, so displayed positions and songlist
        // indices match for the click listener.
        Collections.sort(songlist, SongInfo.ALPHA_COMPARATOR);

        list = (ListView) findViewById(R.id.list);

        SongInfoAdapter m_adapter = new SongInfoAdapter(MusicList.this, R.layout.music_row, songlist);
        list.setAdapter(m_adapter);
        list.setOnItemClickListener(new ListViewItemClickListener());
    }

    /**
     * Accepts file names ending in ".mp3", matched case-sensitively, without looking at the
     * directory.
     */
    class Mp3Filter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3"));
        }
    }

    /**
     * Absolute path of the primary external storage directory.
     */
    public String getSDPath(){
        File extSt = Environment.getExternalStorageDirectory();
        return extSt.getAbsolutePath();
    }

    /**
     * Adapter over songlist that inflates music_row and fills in album art, singer and song text
     * for each position.
     */
    private class SongInfoAdapter extends ArrayAdapter<SongInfo> {
        private ArrayList<SongInfo> items;
        public SongInfoAdapter(Context context, int textViewResourceId, ArrayList<SongInfo> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            double dval, ratio;
            int height;

            // The row image height scales linearly from 68 px on a 760 px tall screen. A 1520 px
            // screen gives ratio 2.0 and a 136 px image; the int cast truncates, so 1000 px gives
            // 89.47 and then 89.
            ratio = (double) deviceHeight / 760;
            dval = 68 * ratio;
            height = (int) dval;

            // A recycled convertView is reused as is, so the image and both texts are set again
            // below; otherwise values from an earlier position would remain.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.music_row, null);
            }

            SongInfo a = items.get(position);
            if (a != null) {

                ImageView back = (ImageView)v.findViewById(R.id.imgView);
                ViewGroup.LayoutParams lparam = back.getLayoutParams();
                lparam.height = height;
                back.setLayoutParams(lparam);

                boolean bFound = false;
                String str = a.albumID;
                CustomLog.v("", "-------------> pos=" + position + ", str=" + str);
                // An empty albumID skips the lookup; a non-empty one must parse as an int, or
                // parseInt throws NumberFormatException.
                if ( str.length() > 0 )
                {
                    int idNum = Integer.parseInt(str);
                    CustomLog.v("", "--------------> idNum="+idNum);
                    Bitmap bm = getArtwork(mContext, idNum);
                    if (bm != null) {
                        bFound = true;
                        back.setImageBitmap(bm);
                    }
                }
                // The default artwork is used when albumID is empty or getArtwork returns null.
                if ( !bFound )
                {
                    Bitmap myBitmap = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.album_defult);
                    back.setImageBitmap(myBitmap);
                }

                TextView tt = (TextView) v.findViewById(R.id.textSinger);
                if (tt != null) {
                    String text = a.singer;
                    tt.setText(text);
                }
                TextView tt1 = (TextView) v.findViewById(R.id.textSong);
                if (tt1 != null) {
                    String text = a.song;
                    tt1.setText(text);
                }
            }
            return v;
        }
    }

    /**
     * Handles a tap: copies the tapped song into the app's shared fields, saves it through
     * SaveData unless app.bSongList is set, opens ItemView without animation and finishes. bEnd
     * stays false on this path, so the onStop that follows re-arms the repeating alarm.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            CustomLog.v("", "position=" + position);
            // position indexes songlist directly because the adapter was built on that same list.
            SongInfo a = songlist.get(position);
            app.singer = a.singer;
            app.song = a.song;
            app.albumID = a.albumID;
            app.filePath = a.filePath;

            // the first registration ---------------------
            if ( !app.bSongList )
                SaveData(app.strEnglish, app.song, app.singer);

            // Show the selected song
            Intent intent = new Intent(MusicList.this, ItemView.class);
            // This flag, together with overridePendingTransition(0, 0) after startActivity,
            // suppresses both the opening transition and this activity's closing transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

            overridePendingTransition(0, 0);

            finish();
        }
    }

    /**
     * Inserts one row into append_table in append.db: id 0, type 2, the upper-cased strKorean
     * value, and the song and singer in the app_name and package_name columns. The path is the
     * app's files directory with "files" replaced by "database"; replace changes every occurrence
     * in the path. If opening fails, the exception is swallowed, append_db stays null and nothing
     * is written.
     */
    public void SaveData(String strKorean, String song, String singer ){
        // toUpperCase without arguments uses the default locale.
        String s = strKorean.toUpperCase();

        String m_strPath = getFilesDir().getAbsolutePath();
        String m_strDatabase = m_strPath.replace("files", "database");
        final String HS_DB_PATH = String.format("%s/append.db", m_strDatabase);

        try {
            append_db = SQLiteDatabase.openDatabase(HS_DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch (Exception ignored){}

        if (append_db != null){
            ContentValues row = new ContentValues();
            row.put("id", 0);
            row.put("type", 2);
            row.put("korean", s);
            row.put("app_name", song);
            row.put("package_name", singer);

            // The insert runs in a transaction that is marked successful and ended, which commits
            // it; insert reports a failure by returning -1 rather than by throwing.
            append_db.beginTransaction();
            append_db.insert("append_table", null, row);
            append_db.setTransactionSuccessful();
            append_db.endTransaction();

            append_db.close();
            // Cleared after closing so that onStop does not close it a second time.
            append_db = null;
        }
    }

    /**
     * Decodes the album art for id at close to w by h. A bounds-only pass reads the source size,
     * the sample size doubles while both halved dimensions still exceed the target, the image is
     * decoded at that sample size, and the result is scaled to exactly w by h. Any exception,
     * including a missing file, gives null, and the descriptor is closed in finally.
     */
    public Bitmap getBitmapImage(int id, int w, int h ){
        Bitmap b,tmp;

        ContentResolver res = mContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(sArtworkUri, id);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                int sampleSize = 1;
                fd = res.openFileDescriptor(uri, "r");

                // Compute the closest power-of-two scale factor
                // and pass that to sBitmapOptionsCache.inSampleSize, which will
                // result in faster decoding and better quality
                sBitmapOptionsCache.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, sBitmapOptionsCache);
                // Example: a 1000 by 1000 source with w = h = 100 gives next sizes 500, 250 and
                // 125 with sample sizes 2, 4 and 8. At 62 the loop stops, so decoding at 8 yields
                // 125 by 125 before the final scale to 100 by 100. The loop ends as soon as either
                // dimension reaches the target or less.
                int nextWidth = sBitmapOptionsCache.outWidth >> 1;
                int nextHeight = sBitmapOptionsCache.outHeight >> 1;
                while (nextWidth > w && nextHeight > h) {
                    sampleSize <<= 1;
                    nextWidth >>= 1;
                    nextHeight >>= 1;
                }

                sBitmapOptionsCache.inSampleSize = sampleSize;
                sBitmapOptionsCache.inJustDecodeBounds = false;
                tmp = BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, sBitmapOptionsCache);

                // outWidth and outHeight now hold the decoded size. When it differs from the
                // target, a scaled copy is made and the intermediate bitmap is recycled; otherwise
                // the decoded bitmap is returned unchanged.
                if (tmp != null && (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h)) {
                    b = Bitmap.createScaledBitmap(tmp, w, h, true);
                    tmp.recycle();
                }
                else {
                    b = tmp;
                }
            } catch (FileNotFoundException e) {
                b = null;
            } catch (Exception e) {
                b = null;
            } finally {
                try {
                    if (fd != null)
                        fd.close();
                } catch (IOException e) {
                }
            }
        } else {
            b = null;
        }

        return b;
    }

    /**
     * Arms a repeating wakeup broadcast for AlarmCallService. It first fires app.scheduleTime ms
     * from now and then every app.scheduleTime ms. ELAPSED_REALTIME counts from boot, so
     * wall-clock changes don't move it.
     */
    public void setAlarm()
    {
        CustomLog.v("AppList", "---------------- setAlarm -----------------");

        Intent intent = new Intent(this, AlarmCallService.class);   //알람 서비스 호출
        // Request code 0 and an Intent for the same component make this PendingIntent match the
        // one built in stopAlarm, so cancel there removes this alarm, and setRepeating with a
        // matching PendingIntent replaces any earlier schedule.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        //알람 동작 시간
        long firstTime = SystemClock.elapsedRealtime() ;
        firstTime += app.scheduleTime;
        //알람 반복 간격
        long interval = app.scheduleTime;
        //알람 설정 값을 반환
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // 알림기능 실행
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstTime,
                interval,
                sender);
    }


    /**
     * Cancels the repeating AlarmCallService alarm armed by setAlarm; onCreate calls it first so
     * the broadcast does not fire while this screen is in front.
     */
    public void stopAlarm(){
        CustomLog.v("AppList", "---------------- stopAlarm -----------------");

        Intent intent = new Intent(this, AlarmCallService.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    // 스케쥴 리스트를 위한 타이머
    Timer Timer1 = null;
    /**
     * Runs on the UI thread: it stops and clears the one-shot timer, then checks the schedule.
     * checkSchedule either starts AlarmAction or calls setTimer1 again, so polling continues one
     * tick at a time.
     */
    private Runnable Timer1_Tick = new Runnable() {
        public void run() {
            if ( Timer1 != null ){
                Timer1.cancel();
                Timer1 = null;

                // 일정관리를 체크한다.
                // A tick posted just before onStop finds the field cleared and checks nothing.
                checkSchedule();
            }
        }
    };

    /**
     * Schedules a single run after app.scheduleTime ms. The callback hops to the UI thread
     * because checkSchedule starts activities and changes the shared lists.
     */
    public void setTimer1() {
        // A new Timer is created on each call because a cancelled Timer cannot schedule again; at
        // each call site shown here, Timer1 has already been cancelled and cleared.
        Timer1 = new Timer();
        Timer1.schedule(new TimerTask() {
            @Override
            public void run() {
                Timer1Method();
            }

        }, app.scheduleTime);
    }

    /**
     * Called on the Timer's background thread; it hands the tick to the UI thread.
     */
    private void Timer1Method() {
        this.runOnUiThread(Timer1_Tick);
    }

    /**
     * Looks for one due entry, first in app.scheduleList and, only if none is due there, in
     * app.alarmList. Dates compare as yyyyMMdd integers and times as HHmm integers. An entry is
     * due when notify is "N" and either its date is past, or its date is today, its time has been
     * reached and last_notify is not today. A due entry with active "N", or an alarm whose weekday
     * flag is "N", has its date moved on without firing. Otherwise it is saved to action_table and
     * AlarmAction starts.
     */
    public void checkSchedule() {
        // bFound and bActive carry over from the schedule loop to the actions below. Each loop
        // breaks right after setting bFound, so date, time and the other locals still hold the
        // matched entry's fields when SaveAlarmAction or UpdateDB gets them.
        boolean bFound = false;
        boolean bActive = true;
        String date="", time="", content="", type="", repeat="", notify="", last_notify="";
        String dayofweek = "";
        String year, month, day;
        String hour, min, cur_date, cur_time;

        String active="", mon, tue, wed, thu, fri, sat, sun;
        int val;

        // The current local date and time become zero-padded strings so they compare as integers.
        // Without padding, month 1 day 12 and month 11 day 2 would both end in 112; with it, 9:05
        // becomes "0905", i.e. 905, which orders below 910 for 9:10.
        Calendar c = Calendar.getInstance ( );

        year = Integer.toString(c.get(Calendar.YEAR));
        val = c.get ( Calendar.MONTH )+1;
        month = Integer.toString(val);
        day = Integer.toString(c.get(Calendar.DATE));
        String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
        hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
        min = Integer.toString(c.get(Calendar.MINUTE));

        if ( month.length() == 1 )
            month = "0" + month;

        if ( day.length() == 1 )
            day = "0" + day;

        if ( hour.length() == 1 )
            hour = "0" + hour;

        if ( min.length() == 1 )
            min = "0" + min;

        cur_date = year+month+day;
        CustomLog.v("", "date="+cur_date);
        cur_time = hour+min;
        CustomLog.v("", "time="+cur_time);

        // 일정관리 내용 ----------------------------------------
        for (int i = 0; i < app.scheduleList.size(); i++) {
            // Schedule entries are checked first; an entry whose notify is not "N" is never due.
            date = app.scheduleList.get(i).get("date").toString();
            time = app.scheduleList.get(i).get("time").toString();
            dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
            content = app.scheduleList.get(i).get("content").toString();
            type = app.scheduleList.get(i).get("type").toString();
            repeat = app.scheduleList.get(i).get("repeat").toString();
            notify = app.scheduleList.get(i).get("notify").toString();
            last_notify = app.scheduleList.get(i).get("last_notify").toString();
            // bActive is set again for every entry, so after a break it reflects the matched one.
            if ( app.scheduleList.get(i).get("active").toString().equals("N") )
                bActive = false;
            else
                bActive = true;

            // Repeat "1" is a one-time entry: once due, it is removed from the in-memory list at
            // once, and if it is inactive UpdateDB then deletes its row. Entries with other repeat
            // values stay in the list.
            if ( repeat.equals("1") ) {
                // 한번만 실행되고 현재시간 지과한 스케쥴은 지운다.
                if ( notify.equals("N")) {
                    int dt, tm, cur_dt, cur_tm;
                    dt = Integer.parseInt(date);
                    cur_dt = Integer.parseInt(cur_date);

                    // 이전 날짜면 삭제
                    if ( dt < cur_dt ){
                        bFound = true;

                        // 제거
                        app.scheduleList.remove( i );
                        // Breaking right after remove(i) keeps the loop from stepping over the
                        // element that shifts into index i.
                        break;
                    }else if ( dt == cur_dt ) {
                        tm = Integer.parseInt(time);
                        cur_tm = Integer.parseInt(cur_time);

                        // Due when the stored HHmm is at or before now; for example, time 0830
                        // against 0915 compares 830 <= 915.
                        if ( tm <= cur_tm ) {
                            // last_notify must parse as an integer. UpdateDB writes the day it was
                            // handled into it, which keeps an entry from being due twice on the same
                            // day.
                            int last = Integer.parseInt( last_notify );

                            if ( last != cur_dt ) {
                                bFound = true;

                                // 제거
                                app.scheduleList.remove( i );
                                break;
                            }
                        }
                    }
                }
            }else{
                if ( notify.equals("N")){
                    int dt, tm, cur_dt, cur_tm;
                    dt = Integer.parseInt(date);
                    cur_dt = Integer.parseInt(cur_date);

                    // 이전 날짜면
                    if ( dt < cur_dt ){
                        // A past date is due whatever its time or last_notify.
                        bFound = true;
                        break;
                    }else if ( dt == cur_dt ) {
                        tm = Integer.parseInt(time);
                        cur_tm = Integer.parseInt(cur_time);

                        if ( tm <= cur_tm ) {
                            int last = Integer.parseInt( last_notify );

                            if ( last != cur_dt ) {
                                bFound = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // 일정관리 실행
        if ( !bFound ) {
            // ADD 내용 -------------------------------------------------
            boolean bWeekDayActive = true;
            // The alarm list is searched only when no schedule entry is due.
            for (int i = 0; i < app.alarmList.size(); i++) {
                // Reset for each entry. Only the repeating branch can clear it, so a one-time
                // alarm ignores its weekday flags.
                bWeekDayActive = true;
                date = app.alarmList.get(i).get("date").toString();
                time = app.alarmList.get(i).get("time").toString();
                // dayofweek is the entry's stored value; the weekday flags are tested against
                // today's, cur_dayofweek. "1" to "7" map to sun to sat, as the branch comments show.
                dayofweek = app.alarmList.get(i).get("dayofweek").toString();
                content = app.alarmList.get(i).get("content").toString();
                type = app.alarmList.get(i).get("type").toString();
                repeat = app.alarmList.get(i).get("repeat").toString();
                notify = app.alarmList.get(i).get("notify").toString();
                last_notify = app.alarmList.get(i).get("last_notify").toString();
                active = app.alarmList.get(i).get("active").toString();
                mon = app.alarmList.get(i).get("mon").toString();
                tue = app.alarmList.get(i).get("tue").toString();
                wed = app.alarmList.get(i).get("wed").toString();
                thu = app.alarmList.get(i).get("thu").toString();
                fri = app.alarmList.get(i).get("fri").toString();
                sat = app.alarmList.get(i).get("sat").toString();
                sun = app.alarmList.get(i).get("sun").toString();

                if ( active.equals("N") )
                    bActive = false;
                else
                    bActive = true;

                if (repeat.equals("1")) {
                    // 한번만 실행되고 현재시간 지과한 스케쥴은 지운다.
                    if (notify.equals("N")) {
                        int dt, tm, cur_dt, cur_tm;
                        dt = Integer.parseInt(date);
                        cur_dt = Integer.parseInt(cur_date);

                        // 이전 날짜면 삭제
                        if (dt < cur_dt) {
                            bFound = true;

                            // 제거
                            app.alarmList.remove(i);
                            break;
                        } else if (dt == cur_dt) {
                            tm = Integer.parseInt(time);
                            cur_tm = Integer.parseInt(cur_time);

                            if (tm <= cur_tm) {
                                int last = Integer.parseInt(last_notify);

                                if (last != cur_dt) {
                                    bFound = true;

                                    // 제거
                                    app.alarmList.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    if (notify.equals("N")) {
                        // Only today's weekday flag is tested. An "N" does not skip the entry: a
                        // due match with the flag off still ends the search, but it leads to a
                        // date update instead of firing.
                        if (cur_dayofweek.equals("1")) {            // 일요일
                            if (sun.equals("N"))
                                bWeekDayActive = false;
                        } else if (cur_dayofweek.equals("2")) {     // 월요일
                            if (mon.equals("N"))
                                bWeekDayActive = false;
                        } else if (cur_dayofweek.equals("3")) {     // 화요일
                            if (tue.equals("N"))
                                bWeekDayActive = false;
                        } else if (cur_dayofweek.equals("4")) {     // 수요일
                            if (wed.equals("N"))
                                bWeekDayActive = false;
                        } else if (cur_dayofweek.equals("5")) {     // 목요일
                            if (thu.equals("N"))
                                bWeekDayActive = false;
                        } else if (cur_dayofweek.equals("6")) {     // 금요일
                            if (fri.equals("N"))
                                bWeekDayActive = false;
                        } else if (cur_dayofweek.equals("7")) {     // 토요일
                            if (sat.equals("N"))
                                bWeekDayActive = false;
                        }

                        int dt, tm, cur_dt, cur_tm;
                        dt = Integer.parseInt(date);
                        cur_dt = Integer.parseInt(cur_date);

                        // 이전 날짜면
                        if (dt < cur_dt) {
                            bFound = true;
                            break;
                        } else if (dt == cur_dt) {
                            tm = Integer.parseInt(time);
                            cur_tm = Integer.parseInt(cur_time);

                            if (tm <= cur_tm) {
                                int last = Integer.parseInt(last_notify);

                                if (last != cur_dt) {
                                    bFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A due alarm that is inactive, or whose weekday flag is off, goes to UpdateDB with
            // bSchedule false, and polling resumes. Otherwise no new timer is set, so polling
            // stops once AlarmAction starts.
            if ( bFound ){
                if ( !bWeekDayActive )
                    bActive = false;

                if ( bActive ){
                    bEnd = true;              // 해당 작업이 끝났다는 것을 알림

                    // 실행 후 자동 업데이트를 위해 전체 데이터를 저장함.
                    SaveAlarmAction( date, time, dayofweek, content, type, repeat, notify, last_notify );

                    // Add에 등록된 내용 수행
                    Intent intent = new Intent(this, AlarmAction.class);
                    // FLAG_ACTIVITY_SINGLE_TOP reuses an AlarmAction already on top instead of
                    // stacking another. bEnd was set first so that when this screen stops, it does
                    // not re-arm the repeating alarm.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }else{
                    UpdateDB( date, time, repeat, false );
                    setTimer1();
                }
            }else{
                // Nothing is due, so another check follows app.scheduleTime ms later.
                setTimer1();
            }
        }else{
            // Schedule path: the same handling, except that UpdateDB is told the entry belongs to
            // schedule_table.
            if ( bActive ){
                bEnd = true;              // 해당 작업이 끝났다는 것을 알림

                // 실행 후 자동 업데이트를 위해 전체 데이터를 저장함.
                SaveAlarmAction( date, time, dayofweek, content, type, repeat, notify, last_notify );

                // Add에 등록된 내용 수행
                Intent intent = new Intent(this, AlarmAction.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }else {
                UpdateDB( date, time, repeat, true );
                setTimer1();
            }
        }
    }

    /**
     * Deletes or moves on the entry keyed by pDate and pTime, both in schedule.db and in the
     * matching in-memory list. Repeat "1" deletes the row. "2", "3" and "4" add a day, month or
     * year to today's date, not to pDate, and store the result as date and today as last_notify.
     * Any other repeat value stores today.
     */
    public void UpdateDB( String pDate, String pTime, String repeat, boolean bSchedule ){
        SQLiteDatabase db = null;
        String date, tmpDate, strTime;

        // Date variable ------------------------------------
        String year, month, day, strDate;
        int val;

        Calendar c = Calendar.getInstance ( );

        // Today as yyyyMMdd. strDate becomes last_notify, while year, month and day are stepped
        // below to build the new date.
        year = Integer.toString(c.get(Calendar.YEAR));
        val = c.get ( Calendar.MONTH )+1;
        month = Integer.toString(val);
        day = Integer.toString(c.get(Calendar.DATE));
        if ( month.length() == 1 )
            month = "0" + month;

        if ( day.length() == 1 )
            day = "0" + day;

        strDate = year+month+day;

        // 실행 후 업데이트
        String strPath = getFilesDir().getAbsolutePath();
        String strDatabase = strPath.replace("files", "database");

        String strDBPath = strDatabase + "/schedule.db";

        try{
            db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch (Exception e){}

        if ( db != null ){
            ContentValues values = new ContentValues();

            if (repeat.equals("1")) {
                // Only the database row is removed here; when called from checkSchedule, the
                // one-time entry has already been taken out of the in-memory list.
                if ( bSchedule )
                    db.delete("schedule_table", "date=? AND time=?", new String[] {pDate, pTime});
                else
                    db.delete("alarm_table", "date=? AND time=?", new String[] {pDate, pTime});

                CustomLog.v("Alarm", "----------> delete db: date="+pDate+", time="+pTime);
            } else {
                // Set the date based on the repeat day.
                if (repeat.equals("2")) {           // 매일
                    // Overflow is left to ModifyDate: day 30 of a 30-day month becomes 31, which
                    // is rolled to the 1st of the next month.
                    val = Integer.parseInt(day) + 1;
                    CustomLog.v("Alarm", "-----> updateDB: day=" + day + ", val=" + val);
                    day = Integer.toString(val);
                } else if (repeat.equals("3")) {    // 매월
                    // Month 12 becomes 13, which ModifyDate turns into January of the next year.
                    val = Integer.parseInt(month) + 1;
                    month = Integer.toString(val);
                } else if (repeat.equals("4")) {    // 매년
                    // A year step from February 29 gives a February with 28 days, so ModifyDate
                    // moves the result to March 1.
                    val = Integer.parseInt(year) + 1;
                    year = Integer.toString(val);
                }

                // Modify the current date.
                date = ModifyDate(year, month, day);
                CustomLog.v("Alarm", "-----> updateDB: date="+date);

                // last_notify is set to today so checkSchedule does not treat the entry as due
                // again today when the new date is still today, as it is for repeat values other
                // than "2" to "4".
                values.put("date", date);
                values.put("last_notify", strDate);
                if ( bSchedule ) {
                    // The database update changes every row with that date and time; the loop
                    // below changes the first matching map in scheduleList so the in-memory copy
                    // agrees without a reload.
                    db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate, pTime});

                    for (int i = 0; i < app.scheduleList.size(); i++) {
                        tmpDate = app.scheduleList.get(i).get("date").toString();
                        strTime = app.scheduleList.get(i).get("time").toString();

                        if (tmpDate.equals(pDate) && strTime.equals(pTime)) {
                            HashMap<String, Object> item = app.scheduleList.get(i);
                            item.put("date", date);
                            item.put("last_notify", strDate);
                            // item is the map already held in the list, so set only stores the
                            // same object back.
                            app.scheduleList.set(i, item);
                            break;
                        }
                    }
                }else{
                    db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate, pTime});

                    for (int i = 0; i < app.alarmList.size(); i++) {
                        tmpDate = app.alarmList.get(i).get("date").toString();
                        strTime = app.alarmList.get(i).get("time").toString();

                        if (tmpDate.equals(pDate) && strTime.equals(pTime)) {
                            HashMap<String, Object> item = app.alarmList.get(i);
                            item.put("date", date);
                            item.put("last_notify", strDate);
                            app.alarmList.set(i, item);
                            break;
                        }
                    }
                }
            }
            db.close();
        }
    }

    /**
     * Days in February under the Gregorian rule: a year divisible by 4 and not by 100, or
     * divisible by 400, gets 29. && binds tighter than ||, so a year divisible by 100 but not by
     * 400 gets 28.
     */
    public int CheckYUN( int year ){
        if( (year % 4 == 0) && (year % 100 != 0 ) || (year % 400 == 0 ))
            return 29;
        else
            return 28;
    }

    /**
     * month must be 1 to 12; any other value indexes outside month_days and throws
     * ArrayIndexOutOfBoundsException.
     */
    public int GetDays( int year, int month ){
        int[] month_days = {31,28,31,30,31,30,31,31,30,31,30,31};
        int days;
        if ( month == 2 )
            days = CheckYUN(year);
        else
            days = month_days[month-1];
        return days;
    }


    /**
     * Normalizes a date that UpdateDB pushed one step out of range and returns it as zero-padded
     * yyyyMMdd. A month of 13 is fixed first so the month length is looked up for a real month. A
     * day past the month's end then rolls to the 1st of the next month rather than carrying the
     * excess, and the month is fixed again. Example: December 31 plus one day gives day 32, then
     * month 13 day 1, then January 1 of the next year.
     */
    public String ModifyDate( String strYear, String strMonth, String strDay ){
        String year, month, day;

        int cur_year, cur_month, cur_day, cur_month_end_day;

        cur_year = Integer.parseInt(strYear);
        cur_month = Integer.parseInt(strMonth);
        cur_day = Integer.parseInt(strDay);

        // 매월 반복으로 12월을 넘긴 경우
        if ( cur_month > 12 ){
            cur_month = 1;
            cur_year += 1;
        }

        cur_month_end_day = GetDays(cur_year, cur_month);

        if ( cur_day > cur_month_end_day ){
            cur_day = 1;
            cur_month += 1;
        }

        if ( cur_month > 12 ){
            cur_month = 1;
            cur_year += 1;
        }

        year = Integer.toString(cur_year);
        month = Integer.toString(cur_month);
        day = Integer.toString(cur_day);

        if ( month.length() == 1 )
            month = "0" + month;

        if ( day.length() == 1 )
            day = "0" + day;

        return year+month+day;
    }

    /**
     * Replaces action_table's contents with one row that describes the entry about to fire, marked
     * from_service "N"; checkSchedule calls it just before starting AlarmAction. The delete runs
     * outside the insert's transaction. If schedule.db cannot be opened, the exception is
     * swallowed and nothing is written.
     */
    public void SaveAlarmAction( String date, String time, String dayofweek, String content, String type, String repeat,
                                                                String notify, String last_notify ){
        String m_strPath = getFilesDir().getAbsolutePath();
        String m_strDatabase = m_strPath.replace("files", "database");
        final String SCHEDULE_DB_PATH = String.format("%s/schedule.db", m_strDatabase);

        try {
            schedule_db = SQLiteDatabase.openDatabase(SCHEDULE_DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch (Exception ignored){}

        if (schedule_db != null){
            // First Delete
            schedule_db.delete("action_table", null, null);

            // Add
            ContentValues row = new ContentValues();
            row.put("date", date);
            row.put("time", time);
            row.put("dayofweek", dayofweek);
            row.put("content", content);
            row.put("type", type);
            row.put("repeat", repeat);
            row.put("notify", notify);
            row.put("last_notify", last_notify);
            row.put("from_service", "N");

            schedule_db.beginTransaction();
            schedule_db.insert("action_table", null, row);
            schedule_db.setTransactionSuccessful();
            schedule_db.endTransaction();

            schedule_db.close();
            // Cleared after closing, as append_db is in SaveData.
            schedule_db = null;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    /**
     * Same as the back button: bEnd keeps onStop from re-arming the alarm, and
     * app.bTurnOnListening is set before finishing.
     */
    @Override
    public void onBackPressed() {
        // 다시 알림기능 동작
        bEnd = true;
        app.bTurnOnListening = true;
        finish();
    }

    /**
     * Runs whenever the screen is hidden. It stops polling, releases the song data and any append
     * database still open, re-arms AlarmCallService unless bEnd is set, and finishes, so a new
     * instance is created the next time this screen opens.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( Timer1 != null ){
            Timer1.cancel();
            Timer1 = null;
        }

        // Empties the list the adapter displays; a new instance fills it again in updateSongs.
        songlist.clear();

        if ( append_db != null )
            append_db.close();

        // 가려졌을 때 다시 알림기능을 동작시키기 위해 ---------
        if ( !bEnd )
            setAlarm();

        finish();
    }
}
