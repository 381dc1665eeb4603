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
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 1. UI Frame
 * 2. function
 * 3. DB Loading
 */
public class SubAlarmAction extends Activity {

	/** 진동 처리 Handler */
	Handler handle;
	
	/** 알람 table에서 읽은 data */
	String m_date,m_time,m_dayofweek,m_content,m_type,m_repeat,m_notify,m_last_notify,m_from_service;
	
	/** 진동을 위한 flag */
	boolean handleState = true;
	
	private EnSiloApp app = null;
	
	boolean bOn = false;
	
	/** schedule 인지 alarm 인지 구분 */
	boolean bSchedule = true;
	
	/** 진동 6번 제한을 위한 count */
	int count = 0;
	
	/**
	 * Life 사이클 등 
	 * UI layout 설정
	 * 현재 screen 상태 파악
	 * Db에서 DB data loading
	 * 진동 처리
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);		
		CustomLog.v("SubAlarmAction", "-----> onCreate");
		
		boolean bOn = isScreenOn();
		
		
		CustomLog.v("SubAlarmAction", "-----> screen on=" + bOn );

		if (!bOn) {
			/**
			 * Screen off
			 * 잠금 화면 위에 표시하고 화면을 켠다
			 */
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		/* screen on/off 상태에 상관없이 alarm 해제 */
		stopAlarm();
		
		
		// readAlarm has to run before start, which reads m_content, m_date and m_time. stopAlarm
		// above first cancels the one-minute repeat that setAlarm arms.
		readAlarm();
		
		// The handler must exist before start posts message 0. Message 0 gives one 300 ms
		// vibration and re-posts itself every 2000 ms. Message 99 comes from the OK button and
		// closes the view at once.
		handle = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if( msg.what  == 0 ) {
					Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					vib.vibrate(300);
		
					count++;
					
					CustomLog.v("SubAlarmAction", "-----> vibration count=" + count );
					// count > 5 is first true on the sixth vibration, about 10 s after the first
					// one.
					if( count > 5 ) {
						handleState = false;
						showMain();
					}
						
					if( handleState )
						handle.sendEmptyMessageDelayed(0, 2000);
				} else if( msg.what  == 99 ) {
					handleState = false;
					showMain();
				}
			}
		};
		// 2초마다 handler로 메시지 보냄.
		start();
	}
	
	/**
	 * 현재 screen 상태 확인
	 * @return
	 */
	public boolean isScreenOn() {
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    return pm.isScreenOn();
	}
	
	/**
	 * 알람 설정
	 */
	public void setAlarm() {
		CustomLog.v("AlarmAction", "---------------- setAlarm -----------------");
		Intent intent = new Intent(SubAlarmAction.this,AlarmCallService.class);
		// Request code 0 with the same explicit intent makes this PendingIntent match the one in
		// stopAlarm, so cancel there removes this repeat.
		PendingIntent sender = PendingIntent.getBroadcast(SubAlarmAction.this,0,intent,0);
		
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 60*1000;
		
		long interval = 60*1000;
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
		// It fires first 60 s from now, then every 60 s.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,firstTime, interval, sender);
	}
	
	public void stopAlarm() {
		CustomLog.v("AlarmAction", "---------------- stopAlarm -----------------");
		Intent intent = new Intent(SubAlarmAction.this,AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(SubAlarmAction.this,0,intent,0);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}
		/**
		 * 1. schedule, alarm data 읽어고기
		 * 2. repeat data 설정
		 * 3. date , schedule or alarm 을 구한다.
		 */
		public void readAlarm() {
		String strDatabase, strDBPath;
		SQLiteDatabase db = null;
			
		String strPath = getFilesDir().getAbsolutePath();
		strDatabase = strPath.replace("files", "database");
		strDBPath = strDatabase + "/schedule.db";
		
		try {
			db = SQLiteDatabase.openDatabase(strDBPath, null,	SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception se) { }
		
		if (db == null)
			return; // file open fail : do not read DB.
		
		// Every row is read, but the m_ fields keep only the last row. bSchedule turns false if
		// any row has type "1" and is never set back to true here.
		Cursor result = db.rawQuery("select * from action_table", null);
		
		result.moveToFirst();
		while( !result.isAfterLast() ) {
			m_date       	= result.getString(0);
			m_time        	= result.getString(1);
			m_dayofweek 	= result.getString(2);
			m_content     	= result.getString(3);
			m_type         	= result.getString(4);
			m_repeat       	= result.getString(5);
			m_notify       	= result.getString(6);
			m_last_notify   	= result.getString(7);
			m_from_service 	= result.getString(8);
			
			if( m_type.equals("1")){ // 알람
				bSchedule = false;
			}
			CustomLog.v("AlarmAction", "-----> readAlarm: repeat=" + m_repeat + ", bSchedule=" + bSchedule);	
			result.moveToNext();
		}
		
		result.close();
		db.close();
		
		}
		
	
	/**
	 * 알람 뷰 close
	 */
	public void showMain() {
		// Only runs with m_from_service "Y" re-arm the one-minute repeat before closing.
		if (m_from_service.equals("Y"))
		{
			setAlarm();
		}
		finish();
	}
		
	public void start(){
		/** 진동 */
		// 2초 주기로 진동, 6번 후 종료
		UpdateDB();
		// UpdateDB uses m_date and m_time as the key of the fired row, so it runs before the
		// dialog. It does not change those fields, so the dialog still shows the fired date.
		handle.sendMessage(handle.obtainMessage(0));

		Context mContext	 = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout			   = inflater.inflate(R.layout.ready_alarm, (ViewGroup) findViewById(R.id.recv_layer));
	
		ImageView recvImg = (ImageView)layout.findViewById(R.id.ready);
		
		TextView txtMsg = (TextView)layout.findViewById(R.id.txtMsg);
		txtMsg.setText(m_content);
		
		/** string form 변경 */
		CustomLog.v("AlarmAction", "-----> start: date=" + m_date );	
		String str;
		// m_date is laid out as yyyyMMdd and m_time as HHmm, both zero-padded. Shorter strings
		// throw here.
		String year = m_date.substring(0, 4);
		String month = m_date.substring(4, 6);
		String day = m_date.substring(6);
		
		String hour = m_time.substring(0,2);
		String minute = m_time.substring(2);
		String amPm = "";
		
		// This converts 24-hour time to 12-hour time: "1405" gives 02:05 PM, "0030" gives 12:30
		// AM, and "1200" gives 12:00 PM.
		int hourInt = Integer.parseInt(hour);
		
		if( hourInt >= 12 ) {
			amPm = " PM";
			hourInt -= 12;
		} else {
			amPm = " AM";
		}
		if( hourInt == 0 ) {	// 12시
			hourInt = 12;
		}
		hour = Integer.toString(hourInt);
		
		if( hour.length() == 1 ) {
			hour = "0" + hour;
		}
		
		// amPm already starts with a space, so two spaces come before AM or PM.
		str = month + " " + day + " " + year + " (" + m_dayofweek + ") " + hour + ":" + minute + " " + amPm;
		CustomLog.v("AlarmAction", "-----> start: str=" + str );	
		
		TextView txtDate = (TextView)layout.findViewById(R.id.txtDate);
		txtDate.setText(str);
	
		Animation an = AnimationUtils.loadAnimation(SubAlarmAction.this, R.anim.alpha);
	
		recvImg.startAnimation(an);
		an.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
		
			}
		
			public void onAnimationRepeat(Animation animation) {}
		
			public void onAnimationStart(Animation animation){
		
		
			}
		});
	
		// The title is chosen from the content text, not from bSchedule.
		if( m_content.equals("깨어날 시간입니다.")) {  // the text AskWeekday gives every alarm
			str = "Silo Alarm";
		} else {
			str = "Silo Schedule";
		}
		AlertDialog.Builder aDialog = new AlertDialog.Builder(SubAlarmAction.this);
		aDialog.setTitle(str);
		aDialog.setView(layout);
		aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		// OK 버튼 생성
		
			public void onClick(DialogInterface dialog, int which) {
				// The stop goes through the handler, so it takes the same path as the sixth
				// vibration.
				handle.sendMessage(handle.obtainMessage(99));
			}
		});
		AlertDialog ad = aDialog.create();
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				 ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
		});
		ad.show();
		
	}
	
	public int CheckYUN( int year )
	{
	    // This is the Gregorian leap rule: 2000 gives 29 and 1900 gives 28.
	    if(year % 4 == 0 && year % 100 != 0 || year % 400 == 0 )
	        return 29;
	    else
	        return 28;
	}
	
	/**
	 * month must be 1 to 12. Any other value indexes past month_days.
	 */
	public int GetDays( int year, int month )
	{
	    int days;
	    int[] month_days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	    if(month == 2)
	        days = CheckYUN( year );
	    else
	        days = month_days[month - 1];
	    return days;
	}
		
	public void UpdateDB() {
		String strDatabase, strDBPath;
		SQLiteDatabase db = null;
		String date;
		
		// 현재 일자로부터 구한다.
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so 1 is added.
		int val = c.get(Calendar.MONTH) + 1;
		String month = Integer.toString(val);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
	
	
		if( month.length() == 1 ) {
			month = "0" + month;
		}
		if( day.length() == 1 ) {
			day = "0" + day;
		}
		
		// Today's date is built as yyyyMMdd; month 3 and day 5 are padded to "03" and "05".
		String curDate = year + month + day;
		
		// DB Update.
		String strPath = getFilesDir().getAbsolutePath();
		strDatabase = strPath.replace("files", "database");
		strDBPath = strDatabase + "/schedule.db";
		
		try {
			db = SQLiteDatabase.openDatabase(strDBPath, null,	SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception se) { }
		
		if (db == null)
			return; // file open fail : do not update DB.
		
		ContentValues values = new ContentValues();
		
		/** 반복 없으면 delete */
		if (m_repeat.equals("1")) {
			// Repeat "1" is one-shot. The fired row is removed, found by its original date and
			// time.
			if (bSchedule)
			{
				CustomLog.v("AlarmAction", "----------> delete db: schedule");
				db.delete("schedule_table", "date=? AND time=?", new String[]{m_date.toString(), m_time.toString()});
			} else
			{
				CustomLog.v("AlarmAction", "----------> delete db: alarm");
				db.delete("alarm_table", "date=? AND time=?", new String[]{m_date.toString(), m_time.toString()});
			}
			CustomLog.v("AlarmAction", "----------> delete db: date=" + m_date + ", time=" + m_time);
		} else {
			// 해당 월 조사 - 일 날짜와 비교해서 틀리면 setting 해줌.
			
			/** 일 */
			if (m_repeat.equals("2"))
			{
				// The next date is counted from today, not from m_date. A day past month end is
				// rolled over by ModifyDate.
				int int_day = Integer.parseInt(day);
				int_day ++ ; // 하루 증가시킨 날자 set
				CustomLog.v("AlarmAction", "-----> updateDB: day=" + day + ", val=" + int_day);
				day = Integer.toString(int_day);
				
			} 
			/** 월 */
			else if (m_repeat.equals("3"))
			{
				int int_month = Integer.parseInt(month);
				int_month ++; // 1달 증가시킨 월 set
				month = Integer.toString(int_month);
			}
			
			/** 년 */
			else if (m_repeat.equals("4"))
			{
				int int_year = Integer.parseInt(year);
				
				int_year ++; // 1년 증가시킨 년도 set
				year = Integer.toString(int_year);
			}
			
			// 여기에서 조작이 가해져서 날자가 등록 되어야 한다.
			date = ModifyDate(year, month, day);
			
			// A repeat value other than "1" to "4" leaves date as today.
			CustomLog.v("AlarmAction", "-----> updateDB: date=" + date);
			
			values.put("date", date);
			values.put("last_notify", curDate);
			// The WHERE clause uses the old m_date and m_time, so the row is found by the key it
			// had when it fired.
			if (bSchedule)
					db.update("schedule_table", values, "date=? AND time=?", new String[] { m_date.toString(), m_time.toString() });
			else	db.update("alarm_table", values, "date=? AND time=?", new String[] { m_date.toString(), m_time.toString() });

			// update ok.
			if (m_from_service.equals("N"))
			{
				// When m_from_service is "N", the app's in-memory lists are patched with the same
				// key so they agree with the table.
				app= (EnSiloApp)this.getApplicationContext();
		    	
				// 알람 처리가 되었으면 app을 검사해서 date를 수정해 줘야 한다.
		    	if (bSchedule)
		    	{
			    	for (int i = 0; i < app.scheduleList.size(); i++)
			    	{
			    		// Each list entry must hold non-null "date" and "time" values, or toString
			    		// throws.
			    		String tmpDate = app.scheduleList.get(i).get("date").toString();
			    		String tmpTime = app.scheduleList.get(i).get("time").toString();
			    		
			    		if (tmpDate.equals(m_date) && tmpTime.equals(m_time))
			    		{
			    			HashMap<String, Object> item = app.scheduleList.get(i);
			    			item.put("date", date);
			    			item.put("last_notify", curDate);
			    			
			    			app.scheduleList.set(i, item);
			    		}
			    	}
		    	} else
		    	{
			    	for (int i = 0; i < app.alarmList.size(); i++)
			    	{
			    		String tmpDate = app.alarmList.get(i).get("date").toString();
			    		String tmpTime = app.alarmList.get(i).get("time").toString();
			    		
			    		if (tmpDate.equals(m_date) && tmpTime.equals(m_time))
			    		{
			    			HashMap<String, Object> item = app.alarmList.get(i);
			    			item.put("date", date);
			    			item.put("last_notify", curDate);
			    			
			    			app.alarmList.set(i, item);
			    		}
			    	}
		    	}
			}
		}
		
		db.close();
		
	}
	
	public String ModifyDate(String strYear, String strMonth, String strDay)	
	{		
		int cur_year = Integer.parseInt(strYear);	
		int cur_month = Integer.parseInt(strMonth);		
		int cur_day = Integer.parseInt(strDay); 	

		if(cur_month > 12)
		{
			cur_month = 1;
			cur_year = cur_year + 1;
		}

		// Overflow is handled one step only. Month 2, day 29 in a non-leap year gives month 3, day
		// 1. Month 12, day 32 gives month 1, day 1 of the next year.
		int cur_month_end_day = GetDays(cur_year, cur_month);	

		// 현재월을 지났으면 다음달로 변경	
		if(cur_day > cur_month_end_day)		
		{		
			cur_day = 1;		
			cur_month = cur_month + 1;		
		}	
		
		// 12월을 지났으면 다음해로 변경	
		if(cur_month > 12)		
		{		
			cur_month = 1;		
			cur_year = cur_year +1;		
		}	
		
		String year = Integer.toString(cur_year);		
		String month = Integer.toString(cur_month);		
		String day = Integer.toString(cur_day);		
		String nstr;		
		
		if( month.length() == 1 ) 		
		{		
			nstr = "0" + month;		
		}		
		else		
		{		
			nstr = month;		
		}		
		
		month = nstr;			

		if( day.length() == 1 )		
		{		
			nstr = "0" + day;		
		}		
		else		
		{		
			nstr = day;		
		}		
		
		day = nstr;		
		
		// The result is zero-padded yyyyMMdd, the same layout start parses.
		return year+month+day;	
	}
	
	protected void onPause()
	{
		super.onPause();
		
	}
	

	/**
	 * backKey처리
	 */
	public void onBackPressed() {
		// Back closes directly; onStop then ends the vibration loop through showMain.
		finish();
	}
		
	/**
	 * 종료 처리
	 */
	protected void onStop(){
		super.onStop();
		// Finishing in onStop ends the alarm screen once it is hidden, and the vibration loop
		// ends with it the way its sixth vibration ends it.
		if( handleState ) {
			handle.removeMessages(0);
			handleState = false;
			showMain();
		}
		finish();
	}
	
	}
