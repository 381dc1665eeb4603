/*
 * Shows a due alarm or schedule entry read from action_table in the app's schedule.db, then moves
 * or deletes its stored row. If the screen is off when the activity is created, it only wakes the
 * screen over the lock screen and, after three seconds, hands over to SubAlarmAction. Otherwise it
 * cancels the repeating AlarmCallService broadcast, loads the entry into the m_ fields, rewrites
 * schedule_table or alarm_table in UpdateDB, and shows a dialog while a Handler vibrates the
 * device every two seconds. The loop ends after six vibrations, on OK, or on Back or stop, through
 * showMain, which re-arms the one-minute broadcast for entries flagged "Y" and then finishes.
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
import java.util.Timer;
import java.util.TimerTask;

public class AlarmAction extends Activity {
	/**
	 * Created only on the screen-on path and null otherwise, which onBackPressed and onStop check.
	 * Message 0 is one vibration tick and message 99 ends the loop.
	 */
	Handler handle;

	/**
	 * While true, each tick schedules the next one; it is cleared when the loop ends, so onStop
	 * does not call showMain a second time.
	 */
	boolean handleState = true;
	private EnSiloApp app = null;
	boolean bEnd = false;
	/**
	 * Picks the table UpdateDB touches: schedule_table while true, alarm_table once any
	 * action_table row has type "1".
	 */
	boolean bSchedule = true;	
	/**
	 * Columns 0 to 8 of action_table, in that order; with several rows, the last row read wins.
	 * start reads m_date as four-digit year, two-digit month, then day, and m_time as two-digit
	 * hour, then minutes.
	 */
	String m_date;
	String m_time;
	String m_dayofweek;
	String m_content;
	String m_type;
	String m_repeat;
	String m_notify;
	String m_last_notify;
	String m_from_service;
	
	/**
	 * Vibrations so far; the tick that raises it to 6 ends the loop.
	 */
	int count = 0;
	Timer Timer1 = null;
	/**
	 * Run on the UI thread by Timer1Method; cancels the one-shot timer before handing over to
	 * SubAlarmAction.
	 */
	private Runnable Timer1_Tick = new Runnable() {
		public void run() {
			if ( Timer1 != null ) {
				Timer1.cancel();
				Timer1 = null;
			}
			callActivity();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		CustomLog.v("AlarmAction", "-----> onCreate");
		
		boolean bOn = isScreenOn();
		CustomLog.v("AlarmAction", "-----> screen on=" + bOn);
		if ( bOn == false ) {
			// The screen was off: this window shows over the keyguard and turns the screen on, and
			// nothing is read from or written to the database on this path.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setTimer1();
		}
		else {
			// 연속된 알람을 위하여 Alarm Manager를 Stop시킨다.
			stopAlarm();
			readAlarm();		
		
			// Runs on the main thread. start sends the first tick and each later one follows 2000
			// ms after the last, so vibrations fall at about 0, 2, 4, 6, 8 and 10 seconds, and the
			// sixth calls showMain.
			handle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
                
					if (msg.what == 0) {
						Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						vibrator.vibrate(300);
						count++;
						CustomLog.v("AlarmAction", "-----> vibration count=" + count);
						if ( count > 5 ) {
							// 일정한 횟수만큼 진동이 울리면 화면을 종료한다.
							handleState = false;
							showMain();
						}
						// showMain only finishes the activity, so without this check a tick would
						// still be queued after the loop ended.
						if ( handleState == true )
							handle.sendEmptyMessageDelayed(0, 2000);
					}
					else if ( msg.what == 99 )	{
						handleState = false;
						showMain();
					}
				}
			};
			// Must follow readAlarm and the handler's creation, because start uses the m_ fields
			// and sends to handle.
			start();
		}
	}
	
	public boolean isScreenOn() {
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Fires once after 3000 ms on the timer's own thread, which is why Timer1Method hops to the UI
	 * thread.
	 */
	public void setTimer1() {
		Timer1 = new Timer();
		Timer1.schedule(new TimerTask() {
			public void run() {
				Timer1Method();
			}
		}, 3000);
	}

	private void Timer1Method() {
		runOnUiThread(Timer1_Tick);
	}
	
	public void callActivity(){
		// SINGLE_TOP reuses a SubAlarmAction already at the top of the task instead of stacking
		// another; finish then closes this activity.
		Intent intent = new Intent(this, SubAlarmAction.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	public void setAlarm() {
		CustomLog.v("AlarmAction", "---------------- setAlarm -----------------");
		// Alarm Manager 가 Start되도록 설정한다.		
		Intent intent = new Intent(this, AlarmCallService.class);
		// Request code 0 with the same component intent as stopAlarm, so stopAlarm's cancel
		// matches this PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		// Wakeup alarm on elapsed realtime: first broadcast 60 000 ms from now, then every 60 000
		// ms.
		long firstTime = SystemClock.elapsedRealtime()+(1000 * 60 * 1);
		long interval = 1000 * 60 * 1;
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
	}
	
	public void stopAlarm() {
		CustomLog.v("AlarmAction", "---------------- stopAlarm -----------------");
		Intent intent = new Intent(this, AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Cancelling before the alarm is shown stops the repeating broadcast while this alarm is
		// on screen; showMain re-arms it when the entry is flagged "Y".
		am.cancel(sender);
	}

	public void readAlarm() {
		SQLiteDatabase db = null;
		String strPath = getFilesDir().getAbsolutePath();
		// The path is the files directory with each "files" replaced by "database", so a path
		// ending in /files ends in /database before /schedule.db is added. UpdateDB builds the
		// same path.
		String strDatabase = strPath.replace("files", "database");
		String strDBPath = strDatabase + "/schedule.db";
		try {
			   // An open failure is swallowed and leaves db null, which skips the read.
			   db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {}

		if(db!=null) {
			Cursor result = db.rawQuery("select * from action_table", null);			
			result.moveToFirst();
			while(!result.isAfterLast()) {
				m_date = result.getString(0);
				m_time = result.getString(1);
				m_dayofweek = result.getString(2);
				m_content = result.getString(3);
				m_type = result.getString(4);
				m_repeat = result.getString(5);
				m_notify = result.getString(6);
				m_last_notify = result.getString(7);
				m_from_service = result.getString(8);
				// bSchedule is only ever cleared, never set back to true, so one row of type "1"
				// sends UpdateDB to alarm_table.
				if ( m_type.equals("1") )
					bSchedule = false;
					
				CustomLog.v("AlarmAction", "-----> readAlarm: m_type=" + m_type);
				CustomLog.v("AlarmAction", "-----> readAlarm: repeat=" + m_repeat + ", bSchedule=" + bSchedule + ", m_date=" + m_date + ", m_time=" + m_time);
				result.moveToNext();
			}
			result.close();
			db.close();
		}
	}

	public void showMain() {
		// Column 8 decides whether the one-minute broadcast that stopAlarm cancelled is armed
		// again.
		if ( m_from_service.equals("Y") )
			setAlarm();
		finish();
	}

	public void start() {
		// UpdateDB runs before the dialog appears, so the stored row is moved or deleted even if
		// OK is never tapped; the dialog still shows the old m_date and m_time.
		UpdateDB();
		handle.sendMessage(handle.obtainMessage(0));
		Context mContext = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ready_alarm, (ViewGroup) findViewById(R.id.recv_layer));

		ImageView recvImg = (ImageView) layout.findViewById(R.id.ready);
		TextView txtMsg = (TextView) layout.findViewById(R.id.txtMsg);
		txtMsg.setText(m_content);
		
		// To draw Date Field		
		CustomLog.v("AlarmAction", "-----> start: date=" + m_date);
		String year = m_date.substring(0, 4);
		String month = m_date.substring(4, 6);
		String day = m_date.substring(6);
		String hour = m_time.substring(0, 2);
		String min = m_time.substring(2);
		String am = "";
		// Hour 18 gives 6 PM, 12 gives 0 then 12 PM, and 00 gives 0 then 12 AM; the hour is padded
		// back to two digits, so time 1830 shows as 06:30 PM.
		int val = Integer.parseInt(hour);
		if ( val >= 12 ) {
			val -= 12;
			am = "PM";
		}
		else
			am = "AM";
			
		if ( val == 0 )
			val = 12;
		
		hour = Integer.toString(val);
		if ( hour.length() == 1 )
			hour = "0" + hour;
			
		// For example, date 20240315, day Fri and time 0905 give "03 15 2024 (Fri) 09:05 AM".
		String str = month + " " + day + " " + year + " (" + m_dayofweek + ") " + hour + ":" + min + " " + am;
		CustomLog.v("AlarmAction", "-----> start: str=" + str);
		TextView txtDate = (TextView) layout.findViewById(R.id.txtDate);
		txtDate.setText(str);			
			
		Animation an = AnimationUtils.loadAnimation(this, R.anim.alpha);
		recvImg.startAnimation(an);
		an.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
			
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle("Silo Alarm");
		aDialog.setView(layout);
	
		aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marks the alarm as acknowledged so onBackPressed does not run UpdateDB a second
				// time; message 99 then ends the loop through showMain.
				bEnd = true;
				handle.sendMessage(handle.obtainMessage(99));
			}
		});
	
		AlertDialog ad = aDialog.create();
		// The dialog's button exists only once it is shown, so its text size is set in the show
		// listener.
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
		});
		ad.show();
	}

	public int CheckYUN(int year) {
		// Gregorian leap rule: 2024 and 2000 give 29, 1900 and 2023 give 28; the starting value of
		// 29 is always overwritten.
		int nMax = 29;

		if (((year % 4) == 0) && ((year % 100) != 0)
				|| ((year % 400) == 0)) {
			nMax = 29;
		} else {
			nMax = 28;
		}
		return nMax;
	}
	
	/**
	 * month must be 1 to 12; any other value indexes outside month_days.
	 */
	public int GetDays(int year, int month) {
		int[] month_days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		// 2월인 경우만 년도를 참조하여 해당 월의 마지막 일을 가져온다.
		int days;
		if ( month == 2 ) {
			days = CheckYUN(year);
		}
		else
			days = month_days[month-1];
		return days;
	}

	/**
	 * Builds today's date as yyyyMMdd for last_notify. One-time entries (repeat "1") are deleted;
	 * the others get a new date built from today, not from m_date, plus one day ("2"), month ("3")
	 * or year ("4"), and any other repeat value stores today's date.
	 */
	public void UpdateDB() {
		SQLiteDatabase db = null;

		Calendar c = Calendar.getInstance();    
		String year = Integer.toString(c.get(Calendar.YEAR));
		int val = c.get(Calendar.MONTH);
		// 초기화할 때 0월부터 시작하기 때문에 1증가시킨다.
		val++;
		String month = Integer.toString(val);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		// For example, March 5 gives "03" and "05", so curDate is zero-padded to eight digits.
		if ( month.length() == 1 )
			month = "0" + month;
		if ( day.length() == 1 )
			day = "0" + day;
		
		String curDate = year + month + day;
		String strPath = getFilesDir().getAbsolutePath();
		String strDatabase = strPath.replace("files", "database");
		String strDBPath = strDatabase + "/schedule.db";
		try {
			db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {}
        if ( db != null ) {        
			ContentValues values = new ContentValues();
			if ( m_repeat.equals("1") ) {
				// Once
				if ( bSchedule ) {
					CustomLog.v("AlarmAction", "----------> delete db: schedule");
					// Rows are matched only on date and time, both taken from action_table.
					db.delete("schedule_table", "date=? AND time=?", new String[] {m_date, m_time});
				}
				else {
					CustomLog.v("AlarmAction", "----------> delete db: alarm: m_date=" + m_date + ", m_time=" + m_time);
					db.delete("alarm_table", "date=? AND time=?", new String[] {m_date, m_time});
				}
				CustomLog.v("AlarmAction", "----------> delete db: date=" + m_date + ", time=" + m_time);
			}
			else {
				// update date by repeat, last_notify to today
				if ( m_repeat.equals("2") ) {
					// day
					val = Integer.parseInt(day);
					// The sum can leave the month, for example day 31 becomes 32; ModifyDate rolls
					// it over below.
					val++;
					CustomLog.v("AlarmAction", "-----> updateDB: day=" + day + ", val=" + val);
					day = Integer.toString(val);						
				}
				else if ( m_repeat.equals("3") ) {
					// month
					val = Integer.parseInt(month);
					val++;
					month = Integer.toString(val);
				}
				else if ( m_repeat.equals("4") ) {
					// year
					val = Integer.parseInt(year);
					val++;
					year = Integer.toString(val);
				}
				
				String date = ModifyDate(year, month, day);
				CustomLog.v("AlarmAction", "-----> updateDB: date=" + date);
				values.put("date", date);
		        values.put("last_notify", curDate);
                
                if ( bSchedule ) 
                    db.update("schedule_table", values, "date=? AND time=?", new String[] {m_date, m_time});
                else
                    db.update("alarm_table", values, "date=? AND time=?", new String[] {m_date, m_time});
                    
                // 만일 app이 화면에 떠있는 경우에는 list도 바로 수정해준다.
                if ( m_from_service.equals("N") ) {
					app = (EnSiloApp)this.getApplicationContext();				
					if ( bSchedule ) {
						// Every list entry with the old date and time gets the new date and
						// last_notify; set stores back the same map that was edited.
						for ( int i = 0; i < app.scheduleList.size(); i++ ) {
							String tmpDate = app.scheduleList.get(i).get("date").toString();
							String tmpTime = app.scheduleList.get(i).get("time").toString();
							if ( tmpDate.equals(m_date) && tmpTime.equals(m_time) ) {
								HashMap<String, Object> reItem = app.scheduleList.get(i);
								reItem.put("date", date);
								reItem.put("last_notify", curDate);
								app.scheduleList.set(i, reItem);							
							}
						}
					}
					else {
						for ( int i = 0; i < app.alarmList.size(); i++ ) {
							String tmpDate = app.alarmList.get(i).get("date").toString();
							String tmpTime = app.alarmList.get(i).get("time").toString();
							if ( tmpDate.equals(m_date) && tmpTime.equals(m_time) ) {
								HashMap<String, Object> reItem = app.alarmList.get(i);
								reItem.put("date", date);
								reItem.put("last_notify", curDate);
								app.alarmList.set(i, reItem);							
							}
						}						
					}
				}					
			}
			db.close();
		}			
	}
	
	/**
	 * Normalizes a date after one field was increased. 2024/12/32 becomes 20250101, because the
	 * day passes 31, the month becomes 13, then January of the next year; 2024/13/15 becomes
	 * 20250115; 2024/2/31 passes February's 29 days and becomes 20240301, since an overflowing day
	 * becomes the first of the following month.
	 */
	public String ModifyDate(String strYear, String strMonth, String strDay) {
		// Modify Date
		int cur_year = Integer.parseInt(strYear);
		int cur_month = Integer.parseInt(strMonth);
		int cur_day = Integer.parseInt(strDay);
		
		// 월이 12를 넘은 경우 먼저 다음 해 1월로 맞춘다.
		if ( cur_month > 12 ) {
			cur_month = 1;
			cur_year++;
		}
		
		int cur_month_end_day = GetDays(cur_year, cur_month);
		// 해당 월의 마지막 일보다 날짜가 클 경우 1일과 날짜를 한달 증가시킨다.
		if ( cur_day > cur_month_end_day ) {
			cur_day = 1;
			cur_month++;
		}
		
		// 이 경우가 되면 12월이 지난것이므로 1월과 년도를 증가시킨다.
		if ( cur_month > 12 ) {
			cur_month = 1;
			cur_year++;
		}
		
		String YY = Integer.toString(cur_year);
		String MM = Integer.toString(cur_month);
		String DD = Integer.toString(cur_day);
		if ( MM.length() == 1 )
		  MM = "0" + MM;
		if ( DD.length() == 1 )
		  DD = "0" + DD;
			
		// Month and day are always two digits; the year is used as parsed.
		return YY + MM + DD;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// bEnd is set only by the OK button. Without it, Back advances the database again and ends
		// the vibration loop. With the screen off there is no handler yet: Back only closes, and the
		// timer still hands the alarm to SubAlarmAction.
		if ( bEnd == false && handle != null ) {
			UpdateDB();
			handle.sendMessage(handle.obtainMessage(99));
			if ( m_from_service.equals("Y") )
				setAlarm();
		}
		finish();
	}
	
	@Override
	protected void onStop() {
		// The activity always finishes once it is no longer visible, and the vibration loop ends
		// with it the way its sixth vibration ends it.
		super.onStop();
		if ( handle != null && handleState == true ) {
			// Drops the pending tick so no vibration fires after the activity stops.
			handle.removeMessages(0);
			handleState = false;
			showMain();
		}
		finish();
	}
	
}
