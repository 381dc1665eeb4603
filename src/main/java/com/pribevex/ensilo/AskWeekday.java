/*
 * Lets the user tick weekdays for an alarm and, on OK, stores that alarm in memory and in
 * schedule.db. Each day button toggles a flag and switches its background between check_sel and
 * check_nor, starting from the app object's mon to sun strings. Update turns the flags into
 * "Y"/"N", SaveAlarm appends the alarm to app.alarmList and inserts it into alarm_table, and
 * preCheckSchedule then finds that alarm and, if it is already due, has UpdateDB delete it or move
 * its date ahead. Dates are yyyyMMdd strings and times are HHmm strings, compared as integers.
 * stopAlarm cancels the pending AlarmCallService broadcast on create and on every resume.
 */
package com.pribevex.ensilo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.HashMap;

public class AskWeekday extends Activity{
	/**
	 * Non-null only inside SaveAlarm: it is opened there, then closed and reset to null after the
	 * insert, and it stays null if opening fails.
	 */
	SQLiteDatabase schedule_db = null;
	EnSiloApp app;
	String TAG = "AskWeekday";
	
	/**
	 * Each day button is paired with a flag that records whether the day is ticked. The click
	 * handlers and the start-up code keep the flag and the background (check_sel when true,
	 * check_nor when false) in step.
	 */
	Button btnMon;
	boolean bMon;
	Button btnTue;
	boolean bTue;
	Button btnWed;
	boolean bWed;
	Button btnThu;
	boolean bThu;
	Button btnFri;
	boolean bFri;
	Button btnSat;
	boolean bSat;
	Button btnSun;
	boolean bSun;
	
	Button btnOK;
	Button btnCancel;
	Button btnBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_ask_weekday);
	    
	    // Cancels any pending alarm broadcast as soon as the screen opens, before the buttons are
	    // wired.
	    stopAlarm();
	    app = (EnSiloApp)getApplicationContext();

	    btnMon = (Button)findViewById(R.id.btn1);
		// Flips the Monday flag and swaps the background to match; the six handlers below do the
		// same for their own day.
		btnMon.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bMon){
					bMon = false;
					btnMon.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bMon = true;
					btnMon.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
	    btnTue = (Button)findViewById(R.id.btn2);
		btnTue.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bTue){
					bTue = false;
					btnTue.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bTue = true;
					btnTue.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
	    btnWed = (Button)findViewById(R.id.btn3);
		btnWed.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bWed){
					bWed = false;
					btnWed.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bWed = true;
					btnWed.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
	    btnThu = (Button)findViewById(R.id.btn4);
		btnThu.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bThu){
					bThu = false;
					btnThu.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bThu = true;
					btnThu.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
	    btnFri = (Button)findViewById(R.id.btn5);
		btnFri.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bFri){
					bFri = false;
					btnFri.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bFri = true;
					btnFri.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
	    btnSat = (Button)findViewById(R.id.btn6);
		btnSat.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bSat){
					bSat = false;
					btnSat.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bSat = true;
					btnSat.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
	    btnSun = (Button)findViewById(R.id.btn7);
		btnSun.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(bSun){
					bSun = false;
					btnSun.setBackgroundResource(R.mipmap.check_nor);
				}else{
					bSun = true;
					btnSun.setBackgroundResource(R.mipmap.check_sel);
				}
			}});
		
		// The start state comes from the app object. Any value other than "Y" leaves the day
		// unticked, and these fields must be non-null or equals throws.
		if(app.mon.equals("Y")){
			bMon = true;
			btnMon.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bMon = false;
			btnMon.setBackgroundResource(R.mipmap.check_nor);
		}
		
		if(app.tue.equals("Y")){
			bTue = true;
			btnTue.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bTue = false;
			btnTue.setBackgroundResource(R.mipmap.check_nor);
		}
		
		if(app.wed.equals("Y")){
			bWed = true;
			btnWed.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bWed = false;
			btnWed.setBackgroundResource(R.mipmap.check_nor);
		}
		
		if(app.thu.equals("Y")){
			bThu = true;
			btnThu.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bThu = false;
			btnThu.setBackgroundResource(R.mipmap.check_nor);
		}
		
		if(app.fri.equals("Y")){
			bFri = true;
			btnFri.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bFri = false;
			btnFri.setBackgroundResource(R.mipmap.check_nor);
		}
		
		if(app.sat.equals("Y")){
			bSat = true;
			btnSat.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bSat = false;
			btnSat.setBackgroundResource(R.mipmap.check_nor);
		}
		
		if(app.sun.equals("Y")){
			bSun = true;
			btnSun.setBackgroundResource(R.mipmap.check_sel);
		}else{
			bSun = false;
			btnSun.setBackgroundResource(R.mipmap.check_nor);
		}
		
		// OK saves and then closes; Cancel and Back close without saving, so nothing is written.
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				Update();
				finish();
			}});
		
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
	}
	
	/**
	 * The date, time, dayofweek, type and repeat values are read as the caller left them on the
	 * app object; only the seven day flags come from this screen.
	 */
	public void Update(){
		String date = app.date;
		String time = app.time;
		String dayofweek = app.dayofweek;
		String type = app.type;
		String repeat = app.repeat;
		
		String mon;
		if(bMon)
			mon = "Y";
		else
			mon = "N";
		
		String tue;
		if(bTue)
			tue = "Y";
		else
			tue = "N";
		
		String wed;
		if(bWed)
			wed = "Y";
		else
			wed = "N";
		
		String thu;
		if(bThu)
			thu = "Y";
		else
			thu = "N";
		
		String fri;
		if(bFri)
			fri = "Y";
		else
			fri = "N";
		
		String sat;
		if(bSat)
			sat = "Y";
		else
			sat = "N";
		
		String sun;
		if(bSun)
			sun = "Y";
		else
			sun = "N";
		
		// SaveAlarm must run first, because preCheckSchedule searches app.alarmList for the entry
		// that SaveAlarm has just appended with this date and time.
		SaveAlarm(date,time,dayofweek,"깨어날 시간입니다.",type,repeat,mon,tue,wed,thu,fri,sat,sun);
		preCheckSchedule(date,time);
	}

	public void SaveAlarm(String date, String time, String dayofweek, String content, String type, String repeat, 
						String mon, String tue, String wed, String thu, String fri, String sat, String sun){
		CustomLog.v(TAG, "-----> SaveAlarm: time=" + time);
		
		// The database path is derived from the files directory by replacing "files" with
		// "database", so a path ending in /files leads to /database/schedule.db.
		String strPath = getFilesDir().getAbsolutePath();
        String m_strDatabase = strPath.replace("files", "database");
        String s = String.format("%s/schedule.db", m_strDatabase);
        // A failed open is swallowed and schedule_db stays null, so the alarm is still added to
        // app.alarmList but no row is written.
        try {
            schedule_db = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
        }

        // The map uses the same keys as the table columns. Each new alarm starts with notify "N",
        // last_notify "0" and active "Y", which preCheckSchedule reads back.
        HashMap<String,Object> item = new HashMap<String,Object>();
		item.put("date",		date);
		item.put("time",		time);
		item.put("dayofweek",	dayofweek);
		item.put("content",		content);
		item.put("type",		type);
		item.put("repeat",		repeat);
		item.put("notify", 		"N");
		item.put("last_notify", "0");
		item.put("active",		"Y");
		item.put("mon",		mon);
		item.put("tue",		tue);
		item.put("wed",		wed);
		item.put("thu",		thu);
		item.put("fri",		fri);
		item.put("sat",		sat);
		item.put("sun",		sun);
		app.alarmList.add(item);
		
		
		if(schedule_db != null){
			ContentValues row = new ContentValues();
			row.put("date", date);
			row.put("time", time);
			row.put("dayofweek", dayofweek);
			row.put("content", content);
			row.put("type", type);
			row.put("repeat", repeat);
			row.put("notify", "N");
			row.put("last_notify", "0");
			row.put("active", "Y");
			row.put("mon", mon);
			row.put("tue", tue);
			row.put("wed", wed);
			row.put("thu", thu);
			row.put("fri", fri);
			row.put("sat", sat);
			row.put("sun", sun);
			// The insert runs in its own transaction. The handle is then closed and cleared, so
			// the next call opens the file again.
			schedule_db.beginTransaction();
			schedule_db.insert("alarm_table",null, row);
			schedule_db.setTransactionSuccessful();
			schedule_db.endTransaction();
			schedule_db.close();
			schedule_db = null;
		}
	}
	
	public void preCheckSchedule(String pDate, String pTime){
		boolean bFound = false;
		String date = "";
		String time = "";
		String repeat = "";
		
		// Builds zero-padded yyyyMMdd and HHmm strings for the current moment. For example, hour 9
		// and minute 7 give "0907", which parses to 907; because every part has a fixed width, it
		// compares correctly with other HHmm values.
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
		String month = Integer.toString(c.get(Calendar.MONTH)+1);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		String min = Integer.toString(c.get(Calendar.MINUTE));

		if(month.length() == 1)
			month = "0" + month;
		
		if(day.length() == 1)
			day = "0" + day;
		
		if(hour.length() == 1)
			hour = "0" + hour;
		
		if(min.length() == 1)
			min = "0" + min;

		String cur_date = year + month + day;
		CustomLog.v("", "date="+cur_date);
		String cur_time = hour + min;
		CustomLog.v("", "time="+cur_time);
       
        // Only entries whose date and time equal pDate and pTime are examined. Such an entry is
        // due when notify is "N" and either its date is before today, or its date is today, its
        // time is at or before now, and last_notify is not today. A matching entry that is not due
        // is passed over, and the search goes on.
        for(int i = 0; i < app.alarmList.size(); i++){
        	date = app.alarmList.get(i).get("date").toString();
        	time = app.alarmList.get(i).get("time").toString();
        	repeat = app.alarmList.get(i).get("repeat").toString();
        	String notify = app.alarmList.get(i).get("notify").toString();
        	String last_notify = app.alarmList.get(i).get("last_notify").toString();

        	if(date.equals(pDate)&&time.equals(pTime)){
	        	// A due one-time alarm (repeat "1") is removed from the in-memory list here, and
	        	// UpdateDB then deletes its row.
	        	if(repeat.equals("1")){
	        		if(notify.equals("N")){
			        	int dt = Integer.parseInt(date);
			        	int cur_dt = Integer.parseInt(cur_date);
			        	if(dt<cur_dt){
			        		bFound = true;
			        		app.alarmList.remove(i);
			        		break;
			        	}else if(dt==cur_dt){
			        		int tm = Integer.parseInt(time);
			        		int cur_tm = Integer.parseInt(cur_time);
			        		if(tm<=cur_tm){
					        	int last = Integer.parseInt(last_notify);
					        	if(last != cur_dt){
					        		bFound = true;
					        		app.alarmList.remove(i);
					        		break;
					        	}
			        		}
			        	}
	        		}
	        	}else{
	        		// A due repeating alarm stays in the list; UpdateDB rewrites its date and
	        		// last_notify both in the table and in this list.
	        		if(notify.equals("N")){
			        	int dt = Integer.parseInt(date);
			        	int cur_dt = Integer.parseInt(cur_date);
			        	if(dt<cur_dt){
			        		bFound = true;
			        		break;
			        	}else if(dt==cur_dt){
			        		int tm = Integer.parseInt(time);
			        		int cur_tm = Integer.parseInt(cur_time);
			        		if(tm<=cur_tm){
					        	int last = Integer.parseInt(last_notify);
					        	if(last != cur_dt){
					        		bFound = true;
					        		break;
					        	}
			        		}
			        	}
	        		}
	        	}
        	}
        }
        
        // The loop breaks right after setting bFound, so date, time and repeat still hold the due
        // entry's values. Passing false selects alarm_table rather than schedule_table.
        if(bFound){
        	UpdateDB(date,time,repeat,false);
        }
	}
	
	/**
	 * Repeat "1" deletes the matching row. Repeat "2", "3" and "4" move the date
	 * one day, month or year ahead of today, not ahead of pDate. The new date goes to date
	 * and today to last_notify. Any other repeat value sets the date to today.
	 */
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule){
    	SQLiteDatabase db = null;
    	Calendar c = Calendar.getInstance();
		
		String year = Integer.toString(c.get(Calendar.YEAR));
		String month = Integer.toString(c.get(Calendar.MONTH)+1);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));

		if(month.length() == 1)
			month = "0" + month;
		
		if(day.length() == 1)
			day = "0" + day;

		// Today's date as yyyyMMdd, written to last_notify; preCheckSchedule treats an entry whose
		// last_notify equals today as not due.
		String cur_date = year + month + day;

        String strPath = getFilesDir().getAbsolutePath();
        String strDatabase = strPath.replace("files", "database");
        String strDBPath = strDatabase + "/schedule.db";

        try {
            db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
        	
        }
        
        if(db != null){
        	ContentValues values = new ContentValues();
        	
        	// Deletes every row of the chosen table whose date and time both match, so rows that
        	// share both values are removed together.
        	if(repeat.equals("1")){
        		if(bSchedule){
					db.delete("schedule_table", "date=? AND time=?", new String[] { pDate, pTime });
            	}else{
					db.delete("alarm_table", "date=? AND time=?", new String[] { pDate, pTime });
            	}
	        	
	        	CustomLog.v("Alarm", "----------> delete db: date="+pDate+", time="+pTime);
        	}else{
        		if(repeat.equals("2")){// day
        			// The day can pass the month's end, so "31" becomes 32, and ModifyDate turns
        			// that overflow into day 1 of the next month. A padded value also loses its
        			// zero, so "04" becomes "5".
        			int val = Integer.parseInt(day) + 1;

        			CustomLog.v("Alarm", "-----> updateDB: day="+day+", val="+val);
        			
        			day = Integer.toString(val);
        		}else if(repeat.equals("3")){// month
        			// Month "12" becomes 13, which ModifyDate turns into January of the next year.
        			// If the day is past the new month's end, for example day 31 in a 30-day
        			// month, the date moves on to day 1 of the following month.
        			int val = Integer.parseInt(month) + 1;
        			month = Integer.toString(val);
        		}else if(repeat.equals("4")){// year
        			int val = Integer.parseInt(year) + 1;
        			
        			year = Integer.toString(val);
        		}
        		
        		// ModifyDate pads month and day back to two digits, so the stored value stays in
        		// yyyyMMdd form.
        		String date = ModifyDate(year,month,day);
        		CustomLog.v("Alarm", "-----> updateDB: date="+date);
        		values.put("date", date);
    			values.put("last_notify", cur_date);

        		if(bSchedule){
    				// The table update changes every matching row, but only the first matching
    				// entry of the in-memory list is updated before the loop breaks.
    				db.update("schedule_table", values, "date=? AND time=?", new String[] { pDate, pTime });
    				for(int i = 0; i < app.scheduleList.size(); i++){
    	        		String tmpDate = app.scheduleList.get(i).get("date").toString();
    	        		String tmpTime = app.scheduleList.get(i).get("time").toString();
    	        		if(tmpDate.equals(pDate)&&tmpTime.equals(pTime)){
    	    				HashMap<String,Object> item = app.scheduleList.get(i);
    	    				item.put("date",		date);
    	    				item.put("last_notify", cur_date);
    	    				app.scheduleList.set(i, item);
    	    				break;
    	        		}
    	        	}
    	        	
                	
            	}else{
    				db.update("alarm_table", values, "date=? AND time=?", new String[] { pDate, pTime });
    				for(int i = 0; i < app.alarmList.size(); i++){
    	        		String tmpDate = app.alarmList.get(i).get("date").toString();
    	        		String tmpTime = app.alarmList.get(i).get("time").toString();
    	        		if(tmpDate.equals(pDate)&&tmpTime.equals(pTime)){
    	    				HashMap<String,Object> item = app.alarmList.get(i);
    	    				item.put("date",		date);
    	    				item.put("last_notify", cur_date);
    	    				app.alarmList.set(i, item);
    	    				break;
    	        		}
    	        	}
            	}
        	}
			// Once the file is open it is closed whichever branch ran; a failed open skips every
			// change, leaving both the table and the list as they were.
			db.close();
        }
    }
	
    /**
     * Takes a year, month and day that may each be one step past their range and returns a valid,
     * zero-padded yyyyMMdd string. For example, year y with month 3 and day 32 gets 31 from
     * GetDays, so the result is day 1 of month 4, returned as y followed by "0401".
     */
    public String ModifyDate(String strYear, String strMonth, String strDay){
    	int cur_year = Integer.parseInt(strYear);
    	int cur_month = Integer.parseInt(strMonth);
    	int cur_day = Integer.parseInt(strDay);
    	
	    // a month past December rolls over before the month length is looked up
	    if(cur_month>12){
	    	cur_month = 1;
	    	++cur_year;
	    }
    	
	    // The month is within 1 to 12 here, which the check above guarantees.
	    int cur_month_end_day = GetDays(cur_year,cur_month);

	    if(cur_day>cur_month_end_day){
	    	cur_day = 1;
	    	++cur_month;
	    }
    	
	    // A day rollover out of December pushes the month to 13, so the year may be advanced again
	    // here.
	    if(cur_month>12){
	    	cur_month = 1;
	    	++cur_year;
	    }

    	String strY = Integer.toString(cur_year);
    	String strM = Integer.toString(cur_month);
    	String strD = Integer.toString(cur_day);
    	if(strM.length()==1)
    		strM = "0" + strM;
    	
    	if(strD.length()==1)
    		strD = "0" + strD;
    	
    	return strY + strM + strD;
    }
    
    /**
     * Returns the length of February. Because && binds before ||, the test reads as (divisible by
     * 4 and not by 100) or divisible by 400, so 1900 gives 28 and 2000 gives 29.
     */
    public int CheckYUN(int year){
    	if ( (year % 4 == 0) && (year %100 != 0) || (year % 400 == 0) ) 
    		// 윤년 체크
    		return 29;
		return 28;
    }
    
    /**
     * The month is 1-based and must be between 1 and 12, otherwise the array index throws;
     * February is handed to CheckYUN.
     */
    public int GetDays(int year, int month){
    	int days;

        int[] month_days = {31,28,31,30,31,30,31,31,30,31,30,31}; // 각 월별 날짜 저장 배열
        
        if (month == 2)
        days = CheckYUN(year); // 만일 2월이면 윤년 체크
        else
        days = month_days[month-1]; // 아니면 그대로 배열에 저장된 날짜 리턴
        return days;
    }
	
	/**
	 * Builds a broadcast PendingIntent for AlarmCallService with request code 0 and passes it to
	 * AlarmManager.cancel. That removes any alarm set with a matching intent, and does nothing if
	 * there is none.
	 */
	public void stopAlarm(){
		CustomLog.v("AppList", "---------------- stopAlarm -----------------");
		Intent intent = new Intent(this,AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		am.cancel(sender);
	}
	 
		@Override
		protected void onResume() {
			super.onResume();
			// Each return to the screen cancels the pending broadcast again, not only the first
			// creation.
			stopAlarm();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}
	 
	    @Override
	    public void onBackPressed() {
	        // Closes without calling Update, the same as Cancel.
	        finish();
	    }
	    
		@Override
		protected void onStop() {
			super.onStop();
		}

}
