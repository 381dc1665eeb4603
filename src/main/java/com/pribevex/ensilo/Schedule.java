/*
 * Lists saved schedule entries from the SQLite table schedule_table as a checkable list, showing
 * either every entry or only those whose date equals app.date. The user can delete the checked
 * entries or toggle an entry's active flag. Each change is applied to three copies in turn: the
 * m_orders list, the shared app.scheduleList of maps, and the database row, with date and time
 * together acting as the key. onCreate cancels the repeating AlarmCallService broadcast, and
 * onStop re-arms it unless the user left through the back button. After a deletion, setList
 * rebuilds m_orders and the adapter from the database.
 */
package com.pribevex.ensilo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Schedule extends Activity {
    EnSiloApp app = null;
    /**
     * deviceHeight scales each row's height in the adapter.
     */
    int deviceWidth, deviceHeight;

    TextView txtTitle;
    Button btnBack, btnDel;
    /**
     * bAll is true when app.date is "all": it drops the date filter from the query and prefixes
     * each row with its month and day. bEnd is set on a back exit so that onStop does not re-arm
     * the alarm.
     */
    boolean bAll = false, bEnd = false;

    ListView mylist;
    /**
     * Filled by setList and sorted by time; row positions, and the tags that hold them, index into
     * this list.
     */
    ArrayList<SCHEDULELIST> m_orders = null;
    String TAG = "Schedule";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        CustomLog.v(TAG, "-----> onCreate");

        // The repeating alarm stays cancelled while this screen is open; onStop schedules it
        // again.
        stopAlarm();

        app = (EnSiloApp) getApplicationContext();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        String str;
        // app.date is either "all" or an eight-digit yyyyMMdd string. parseInt drops leading
        // zeros, so a month field of "03" is shown as "3".
        if (app.date.equals("all")){
            CustomLog.v(TAG, "-----> 2");
            bAll = true;
            str = "All Schedule";
        }
        else{
            CustomLog.v(TAG, "-----> 3");
            String year, month, day, date = app.date;
            year = date.substring(0, 4);
            month = date.substring(4, 6);
            month = Integer.toString(Integer.parseInt(month));
            day = date.substring(6, 8);
            day = Integer.toString(Integer.parseInt(day));
            str = month+" "+day+" "+year +" Schedule";
        }
        txtTitle.setText(str);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
                  public void onClick(View v){
                      String str = "btnAct pressed";
                      CustomLog.v("", str);

                      // This is the same exit path as onBackPressed: marking the exit as
                      // deliberate keeps onStop from restarting the alarm.
                      bEnd = true;
                      app.bTurnOnListening = true;
                      finish();
                  }
              });

        btnDel = (Button) findViewById(R.id.btnDel);
        btnDel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                delAction();
            }
        });

        setList();
    }

    /**
     * Reads m_orders without changing it, so the indices stay valid through the loop. For each
     * checked row it removes the matching entry from app.scheduleList and from the database. It
     * then reloads the whole list through setList, which rereads the table. If no row is checked,
     * only a dialog is shown and nothing changes.
     */
    public void delAction(){
        boolean bFound = false;

        for (int i = 0; i < m_orders.size(); i++) {
            SCHEDULELIST order = m_orders.get(i);

            if (order.getChecked()) {
                bFound = true;

                String date = order.date;
                String time = order.time;
                removeComArray(date, time);
                RemoveDB(date, time);
            }
        }

        if (bFound){
            m_orders.clear();
            setList();
        }
        else{
            showMessage("Not any selected schedule.");
        }
    }

    /**
     * Removes only the first entry whose date and time both match. The break stops the loop
     * straight after remove() has shifted the later indices.
     */
    public void removeComArray(String pDate, String pTime){
        for (int i = 0; i < app.scheduleList.size(); i++){
            String date, time;
            date = app.scheduleList.get(i).get("date").toString();
            time = app.scheduleList.get(i).get("time").toString();

            if (date.equals(pDate) && time.equals(pTime)){
                app.scheduleList.remove(i);
                break;
            }
        }
    }

    /**
     * The OK listener is empty, so the button just dismisses the dialog.
     */
    public void showMessage(String msg) {
        AlertDialog.Builder aDialog = new AlertDialog.Builder(Schedule.this);
        aDialog.setTitle("Guide");
        aDialog.setMessage(msg);
        aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog ad = aDialog.create();
        ad.setIcon(R.mipmap.icon);
        ad.show();
    }

    /**
     * Builds the database path from the app's files directory by swapping "files" for "database".
     * If the open throws, db stays null and the delete is silently skipped. Every row with this
     * date and time is deleted.
     */
    public void RemoveDB(String date, String time) {
        SQLiteDatabase db = null;

        String strDatabase = getFilesDir().getAbsolutePath();
        strDatabase = strDatabase.replace("files", "database");
        String strDBPath = strDatabase + "/schedule.db";

        try{
            db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch(Exception e){

        }

        if (db != null){
            db.delete("schedule_table", "date=? AND time=?", new String[]{date, time});
            db.close();
        }
    }

    /**
     * Each call creates a new m_orders and reads the rows through select *. Columns are mapped by
     * position in this order: date, time, dayofweek, content, type, repeat, notify, last_notify,
     * active. If the database cannot be opened, the list shows empty but the adapter is still
     * attached.
     */
    public void setList(){
        mylist = (ListView)findViewById(R.id.list);
        mylist.setHorizontalScrollBarEnabled(false);
        mylist.setVerticalScrollBarEnabled(false);

        m_orders = new ArrayList<SCHEDULELIST>();

        SQLiteDatabase db = null;

        String strDatabase = getFilesDir().getAbsolutePath();
        strDatabase = strDatabase.replace("files", "database");
        String strDBPath = strDatabase + "/schedule.db";

        try{
            db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch(Exception e){

        }

        if (db != null){
            String strQuery;
            String[] queryArgs = null;

            // The specific-date query binds app.date as a parameter instead of building it into
            // the SQL text.
            if (bAll){
                strQuery = "select * from schedule_table";
            }
            else{
                strQuery = "select * from schedule_table where date = ?";
                queryArgs = new String[]{app.date};
            }

            Cursor result = db.rawQuery(strQuery, queryArgs);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            result.moveToFirst();

            while (result.isAfterLast() == false) {
                SCHEDULELIST item = new SCHEDULELIST();

                item.date = result.getString(0);
                item.time = result.getString(1);

                // For a date whose month field is "03" and day field is "05", strmonth becomes
                // "3/" and strday becomes "5". The adapter joins them as "3/5".
                int month = Integer.parseInt(item.date.substring(4, 6));
                item.strmonth = String.format("%d/", month);

                int day = Integer.parseInt(item.date.substring(6, 8));
                item.strday = String.format("%d", day);

                item.dayofweek = result.getString(2);
                item.content = result.getString(3);
                item.type = result.getString(4);
                item.repeat = result.getString(5);
                item.notify = result.getString(6);
                item.last_notify = result.getString(7);
                item.active = result.getString(8);
                m_orders.add(item);

                result.moveToNext();
            }

            result.close();
            db.close();
        }

        // The rows are sorted after loading, so adapter positions refer to the sorted order and
        // not the database order.
        Collections.sort(m_orders, SCHEDULELIST.TIME_COMPARATOR);

        SCHEDULELISTAdapter m_adapter = new SCHEDULELISTAdapter(this, R.layout.alarm_row, m_orders);

        mylist.setAdapter(m_adapter);
        mylist.setOnItemClickListener(new ListViewItemClickListener());
    }

    /**
     * Toggles a row's checked state and swaps its check image. The m_orders index comes from the
     * row view's tag, which getView sets to the row's position.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CustomLog.v("", "position=" + position);

            // child views are indexed relative to the first visible row
            View v = parent.getChildAt(position - parent.getFirstVisiblePosition());
            String str = v.getTag().toString();
            int index = Integer.parseInt(str);

            ImageView chk = (ImageView)v.findViewById(R.id.imgView);

            m_orders.get(index).setCheck();

            if (m_orders.get(index).getChecked())
                chk.setBackgroundResource(R.mipmap.check_sel);
            else
                chk.setBackgroundResource(R.mipmap.check_nor);
        }
    }

    /**
     * Flips the row's active flag between "Y" and "N", swaps its button image, and writes the new
     * value to app.scheduleList and the database. The flag is looked up by the view's position
     * among the visible children: with the first visible position at 3, index 5 maps to child 2.
     */
    public void refresh(int index) {
        int firstPosition = mylist.getFirstVisiblePosition() - mylist.getHeaderViewsCount();
        int wantedChild = index - firstPosition;

        // If the row is not on screen, the method returns before any state changes, so the list,
        // app.scheduleList and the database stay in agreement.
        if (index < 0 || wantedChild >= mylist.getChildCount()) {
            CustomLog.v("Alarm", "Unable to get view for desired position, because it's not being displayed on screen.");
            return;
        }

        View v = mylist.getChildAt(wantedChild);
        ImageView btnAct = (ImageView) v.findViewById(R.id.btnAct);
        // Any value other than "Y" counts as inactive and becomes "Y".
        if (m_orders.get(index).active.equals("Y")) {
            m_orders.get(index).active = "N";
            btnAct.setBackgroundResource(R.mipmap.btn_cancel);
        } else {
            m_orders.get(index).active = "Y";
            btnAct.setBackgroundResource(R.mipmap.btn_action);
        }

        String pDate, pTime;
        pDate = m_orders.get(index).date;
        pTime = m_orders.get(index).time;

        // Only the first map with the same date and time is updated.
        for (int i = 0; i < app.scheduleList.size(); i++){
            String date, time;
            date = app.scheduleList.get(i).get("date").toString();
            time = app.scheduleList.get(i).get("time").toString();

            if (date.equals(pDate) && time.equals(pTime)){

                HashMap<String, Object> item = app.scheduleList.get(i);
                item.put("active", m_orders.get(index).active);

                app.scheduleList.set(i, item);
                break;
            }
        }

        SQLiteDatabase db = null;

        String strPath = getFilesDir().getAbsolutePath();
        String strDatabase = strPath.replace("files", "database");
        String strDBPath = strDatabase + "/schedule.db";

        try {
            db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }catch(Exception e) {
        }

        // Only the active column is updated; all other columns of the matching rows stay
        // unchanged.
        if (db != null){
            ContentValues values = new ContentValues();
            values.put("active", m_orders.get(index).active);
            db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate, pTime});
            db.close();
        }
    }

    /**
     * Reuses convertView when one is given and otherwise inflates schedule_row. Either way it
     * re-binds every field and listener, so a recycled row carries no state from its old position.
     */
    private class SCHEDULELISTAdapter extends ArrayAdapter<SCHEDULELIST> {
        private ArrayList<SCHEDULELIST> items;

        public SCHEDULELISTAdapter(Context context, int textViewResourceId, ArrayList<SCHEDULELIST> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Dynamic Screen Setting
            double ratio = deviceHeight/760.0;

            // The base row height of 98 px is scaled by deviceHeight/760. A 1520-pixel-high screen
            // gives a ratio of 2.0 and a height of 196; the int cast truncates any fraction.
            int height = 98;

            double dval = height * ratio;
            height = (int) dval;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.schedule_row, null);
            }

            // ListViewItemClickListener reads this tag back to find the row's index in m_orders.
            v.setTag(position);

            SCHEDULELIST a = items.get(position);
            if (a != null) {
                TextView tt;
                ImageView back = (ImageView)v.findViewById(R.id.imgFrame);
                ViewGroup.LayoutParams lparam = back.getLayoutParams();
                lparam.height = height;
                back.setLayoutParams(lparam);

                tt = (TextView) v.findViewById(R.id.txtContent);
                if (tt != null) {
                    String str, time, strMonth, strDay;
                    time = a.time;
                    strMonth = a.strmonth;
                    strDay = a.strday;

                    CustomLog.v(TAG, "-----> adapter: time=" + time);

                    String hour, min;
                    // time is "HHmm" in 24-hour form and is shown in 12-hour form: "0005" gives
                    // "12 : 05 Night " and "1345" gives "1 : 45 PM ".
                    hour = time.substring(0, 2);
                    int val = Integer.parseInt(hour);
                    String am = "AM ";
                    if (val >= 12){
                        val = val - 12;
                        am = "PM ";
                    }
                    if (val == 0)
                        val = 12;
                    hour = Integer.toString(val);
                    min = time.substring(2, 4);
                    str = hour +" : "+min + " "+am;

                    if (val == 12)
                        str = str.replace("AM ", "Night ").replace("PM ", "Day ");

                    // In all-dates mode the text gains the month/day prefix, giving for example
                    // "3/5 1 : 45 PM ".
                    if (bAll){
                        str = strMonth + strDay + " " + str;
                    }
                    tt.setText(str);
                }

                tt = (TextView) v.findViewById(R.id.txtDetail);
                if (tt != null){
                    tt.setText(a.content);
                }

                tt = (TextView) v.findViewById(R.id.txtDate);
                if (tt != null) {
                    tt.setText("1 round");
                }

                ImageView btnAction = (ImageView) v.findViewById(R.id.btnAct);
                // This is the same "Y" to image mapping that refresh applies when it toggles the
                // flag.
                if (a.active.equals("Y"))
                    btnAction.setBackgroundResource(R.mipmap.btn_action);
                else
                    btnAction.setBackgroundResource(R.mipmap.btn_cancel);

                String str = Integer.toString(position);
                // The position is stored as a string tag and parsed back in the click handler
                // before being passed to refresh.
                btnAction.setTag(str);
                btnAction.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        CustomLog.v("Alarm", "-----> pressed btnAct: position=" + v.getTag());
                        String str = v.getTag().toString();

                        int index = Integer.parseInt(str);
                        refresh(index);
                    }
                });
            }

            return v;
        }
    }

    /**
     * Schedules a repeating, device-waking broadcast to AlarmCallService on the elapsed-realtime
     * clock. The first firing and the interval are both app.scheduleTime milliseconds. The intent
     * and request code 0 match those in stopAlarm, so that method can cancel this alarm.
     */
    public void setAlarm() {
        CustomLog.v("AppList", "---------------- setAlarm -----------------");

        Intent intent = new Intent(this, AlarmCallService.class);

        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        long firstTime = SystemClock.elapsedRealtime();
        firstTime += app.scheduleTime;

        long interval = app.scheduleTime;

        // Schedule the alarm!
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
    }

    /**
     * Builds a PendingIntent equal to the one setAlarm registers, so cancel() removes that
     * repeating alarm.
     */
    public void stopAlarm() {
        CustomLog.v(TAG, "---------------- stopAlarm -----------------");

        Intent intent = new Intent(this, AlarmCallService.class);

        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    protected void onResume(){
        super.onResume();
    }

    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        bEnd = true;
        app.bTurnOnListening = true;
        finish();
    }

    /**
     * Clears the list and finishes the activity, so coming back always runs onCreate and reloads
     * from the database. Any stop other than a back exit, such as leaving the app, re-arms the
     * alarm.
     */
    protected void onStop()
    {
        super.onStop();

        m_orders.clear();

        if (!bEnd)
            setAlarm();

        finish();
    }
}
