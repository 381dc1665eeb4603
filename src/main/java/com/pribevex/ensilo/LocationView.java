/*
 * Shows the device position and any search results on a Google map, then keeps checking the shared
 * schedule and alarm lists for an item that has come due. A one-shot Timer fires after
 * app.scheduleTime, posts to the UI thread and runs checkSchedule. For an active due item,
 * checkSchedule writes it to action_table and starts AlarmAction; for an inactive one it updates
 * the stored item and re-arms the timer. When the activity stops without bEnd set, checking
 * continues through a repeating AlarmManager broadcast, which onCreate cancels on the next launch.
 */
package com.pribevex.ensilo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LocationView extends Activity implements OnMapReadyCallback {

	private GoogleMap googleMap;
	EnSiloApp app = null;
	/**
	 * Opened and closed inside SaveAlarmAction only; null between calls.
	 */
	SQLiteDatabase schedule_db = null;
	/**
	 * Set once the alarm screen is launched or the user backs out, so onStop does not hand
	 * checking to AlarmManager.
	 */
	boolean bEnd = false;
	/**
	 * Non-null only while a check is pending; Timer1_Tick and onStop test it for null.
	 */
	Timer Timer1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location_view);
		// Cancels any repeating broadcast left by an earlier onStop, since this activity now does
		// the checking itself.
		stopAlarm();
		// Lets the database opens and writes that checkSchedule makes on the UI thread pass
		// without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		app = (EnSiloApp) getApplicationContext();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initMap();

	}

	public void initMap() {
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		// onMapReady runs later, and the schedule timer starts only there, so no checking happens
		// until the map is ready.
		mapFragment.getMapAsync(this);
	}
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		googleMap.clear();
		// curLat and curLng must hold numeric text by now; parseDouble throws on the empty
		// default.
		double lat1 = Double.parseDouble(app.curLat);
		double lng1 = Double.parseDouble(app.curLng);
		LatLng point = new LatLng(lat1, lng1);
		// Each sList entry needs title, addr, dist, lat and lng keys, with lat and lng parseable
		// as doubles; green marks the current position, orange each result.
		if (app.sList.size() > 0) {
			googleMap.addMarker(new MarkerOptions().position(new LatLng(lat1, lng1)).title("Here").snippet(app.strStart).icon( BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			for (int i = 0; i < app.sList.size(); i++) {
				String strTitle = app.sList.get(i).get("title").toString();
				String strAddr = app.sList.get(i).get("addr").toString();
				String strDist = app.sList.get(i).get("dist").toString();
				String strLat = app.sList.get(i).get("lat").toString();
				String strLng = app.sList.get(i).get("lng").toString();
				// A dist of 120 shows as the address, three spaces, then 120(m).
				String info = strAddr + "   " + strDist + "(m)";
				double lat2 = Double.parseDouble(strLat);
				double lng2 = Double.parseDouble(strLng);
				googleMap.addMarker(new MarkerOptions().position(new LatLng(lat2, lng2)).title(strTitle).snippet(info).icon( BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
			}
		}
		else {
			googleMap.addMarker(new MarkerOptions().position(new LatLng(lat1, lng1)).title("Here").snippet(app.strStart).icon( BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		}
		// bZoom picks level 15 or the wider level 5; the camera jumps to the point, then animates
		// the zoom over 2000 ms.
		if (app.bZoom) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( point, 15.0f));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f), 2000, null);
		}
		else {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( point, 5.0f));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(5.0f), 2000, null);
		}

		setTimer1();
	}

	/**
	 * ELAPSED_REALTIME_WAKEUP fires first at now + scheduleTime, then every scheduleTime, which is
	 * every 30 s with the default value.
	 */
	public void setAlarm() {
		CustomLog.v( "AppList", "---------------- setAlarm -----------------");
		Intent intent = new Intent(this, AlarmCallService.class);
		// Same explicit intent, request code 0 and flags as in stopAlarm, so both build matching
		// PendingIntents and cancel finds this one.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += app.scheduleTime;
		long interval = app.scheduleTime;
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
	}

	public void stopAlarm() {
		CustomLog.v( "AppList", "---------------- stopAlarm -----------------");
		Intent intent = new Intent(this, AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * Each call makes a new Timer with one delayed task that never repeats, so every path in
	 * checkSchedule that keeps checking must call this again.
	 */
	public void setTimer1() {
		Timer1 = new Timer();
		Timer1.schedule(new TimerTask() { 
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the work is posted to the UI
				// thread, where the app lists and views are touched.
				Timer1Method(); 
			}
		}, app.scheduleTime);
	}

	private void Timer1Method() {
		this.runOnUiThread(Timer1_Tick); 
	}

	private Runnable Timer1_Tick = new Runnable() { 
		public void run() { 
			//This method runs in the same thread as the UI. 
			if (Timer1 != null) {
				// Cancelling ends the Timer's thread; the field is cleared before checkSchedule,
				// which may assign a new Timer1.
				Timer1.cancel();
				Timer1 = null;
				// A tick posted just before onStop finds the field cleared and checks nothing.
				checkSchedule();
			}
		}
	};

	/**
	 * Finds at most one due item, scanning scheduleList first and alarmList only if none is due.
	 * Only items with notify "N" count. An item is due when its yyyyMMdd date, compared as an
	 * integer, is before today, or equals today with its HHmm time at or before now and
	 * last_notify not today. Example: time 0905 parses to 905, so at 09:30 (930) it is due.
	 */
	public void checkSchedule() {

		boolean bFound = false;
		boolean bActive = true;
		String date = "";
		String time = "";
		String content = "";
		String type = "";
		String repeat = "";
		String notify = "";
		String last_notify = "";
		String mon = "";
		String tue = "";
		String wed = "";
		String thu = "";
		String fri = "";
		String sat = "";
		String sun = "";

		Calendar c = Calendar.getInstance();

		String year = Integer.toString(c.get(Calendar.YEAR));
		// Month 가 0부터 시작
		int val = c.get(Calendar.MONTH) + 1;
		String month = Integer.toString(val);
		String day = Integer.toString(c.get(Calendar.DATE));
		String dayofweek = "";
		String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
		String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		String min = Integer.toString(c.get(Calendar.MINUTE));
		// 숫자가 한자리수일 경우 두자리로 만들어준다.
		if (month.length() == 1) {
			month = "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		if (min.length() == 1) {
			min = "0" + min;
		}
		// Zero-padding keeps cur_date at eight digits, so the integers order like dates: day 5
		// gives ...05 and sorts before day 12, ...12.
		String cur_date = year + month + day;
		CustomLog.v("", "date=" + cur_date);
		// 24-hour HHmm, so 7:04 pm becomes 1904.
		String cur_time = hour + min;
		CustomLog.v("", "time=" + cur_time);
		
		// After a break, date, time, repeat and the other locals still hold the due item's values,
		// which the code after the loops uses.
		for (int i = 0; i < app.scheduleList.size(); i++) {

			date = app.scheduleList.get(i).get("date").toString();
			time = app.scheduleList.get(i).get("time").toString();
			dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
			content = app.scheduleList.get(i).get("content").toString();
			type = app.scheduleList.get(i).get("type").toString();
			repeat = app.scheduleList.get(i).get("repeat").toString();
			notify = app.scheduleList.get(i).get("notify").toString();
			last_notify = app.scheduleList.get(i).get("last_notify").toString();

			// Any value other than "N" counts as active.
			if (app.scheduleList.get(i).get("active").toString().equals("N")) {
				bActive = false;
			}
			else {
				bActive = true;
			}

			if (repeat.equals("1")) {  // 1:1일(one day schedule)
				if (notify.equals("N")) {
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);
					if (dt < cur_dt) {
						bFound = true;
						// A due one-time item leaves the in-memory list at once; the break ends
						// the scan, so the shifted indices are not reused.
						app.scheduleList.remove(i);
						break;
					}
					else if (dt == cur_dt) {
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);
						if (tm <= cur_tm) {
							int last = Integer.parseInt(last_notify);
							if (last != cur_dt) {
								bFound = true;
								app.scheduleList.remove(i);
								break;
							}
						}
					}
				}
			}
			else {
				if (notify.equals("N")) {  // 2:매일, 3:매달, 4:매년
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);
					// Repeating items stay in the list; for an inactive one, UpdateDB moves its
					// date forward below.
					if (dt < cur_dt) {
						bFound = true;
						break;
					}
					else if (dt == cur_dt) {
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);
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
		if (bFound == false) {
			boolean bWeekDayActive = true;
			for (int i = 0; i < app.alarmList.size(); i++) {
				// Reset per alarm so one alarm's weekday flags do not carry over to the next.
				bWeekDayActive = true;
				date = app.alarmList.get(i).get("date").toString();
				time = app.alarmList.get(i).get("time").toString();
				dayofweek = app.alarmList.get(i).get("dayofweek").toString();
				content = app.alarmList.get(i).get("content").toString();
				type = app.alarmList.get(i).get("type").toString();
				repeat = app.alarmList.get(i).get("repeat").toString();
				notify = app.alarmList.get(i).get("notify").toString();
				last_notify = app.alarmList.get(i).get("last_notify").toString();
				String active = app.alarmList.get(i).get("active").toString();
				mon = app.alarmList.get(i).get("mon").toString();
				tue = app.alarmList.get(i).get("tue").toString();
				wed = app.alarmList.get(i).get("wed").toString();
				thu = app.alarmList.get(i).get("thu").toString();
				fri = app.alarmList.get(i).get("fri").toString();
				sat = app.alarmList.get(i).get("sat").toString();
				sun = app.alarmList.get(i).get("sun").toString();

				if (active.equals("N")) {
					bActive = false;
				}
				else {
					bActive = true;
				}
				// One-time alarms ignore the weekday flags.
				if (repeat.equals("1")) {  // 1:1일(one day schedule)
					if (notify.equals("N")) {
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if (dt < cur_dt) {
							bFound = true;
							app.alarmList.remove(i);
							break;
						}
						else if (dt == cur_dt) {
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							if (tm <= cur_tm) {
								int last = Integer.parseInt(last_notify);
								if (last != cur_dt) {
									bFound = true;
									app.alarmList.remove(i);
									break;
								}
							}
						}
					}
				}
				else {
					if (notify.equals("N")) {  // 2:매일, 3:매달, 4:매년
						
						// The flag checked is the one matching today's weekday, cur_dayofweek,
						// which uses Calendar numbering, 1 for Sunday through 7 for Saturday.
						if (cur_dayofweek.equals("1")) {  // 일
							if (sun.equals("N")) bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("2")) {
							if (mon.equals("N")) bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("3")) {
							if (tue.equals("N")) bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("4")) {
							if (wed.equals("N")) bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("5")) {
							if (thu.equals("N")) bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("6")) {
							if (fri.equals("N")) bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("7")) {
							if (sat.equals("N")) bWeekDayActive = false;
						}
						// The weekday flag does not stop an alarm from being found; an alarm
						// switched off for today is found and then handled as inactive.
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if (dt < cur_dt) {
							bFound = true;
							break;
						}
						else if (dt == cur_dt) {
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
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
			if (bFound == true) {
				// A weekday switched off for today makes the found alarm count as inactive.
				if (bWeekDayActive == false) bActive = false;
				if (bActive == true) {
					// bEnd keeps onStop from arming the repeating alarm once AlarmAction is
					// started.
					bEnd = true;
					// The due item is written to action_table before AlarmAction starts.
					SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
					Intent it = new Intent(this, AlarmAction.class);
					it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(it);
				}
				else {
					// Inactive alarm: UpdateDB deletes a one-time row or rolls a repeating row's
					// date forward in alarm_table, then checking resumes.
					UpdateDB(date, time, repeat, false);
					setTimer1();
				}
			}
			else {
				setTimer1();
			}
		}
		else {
			// Reached only when a schedule item was due; bActive is that item's own flag, since
			// weekday flags apply only to alarms.
			if (bActive == true) {
				bEnd = true;
				SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
				Intent it = new Intent(this, AlarmAction.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(it);
			}
			else {
				// bSchedule true makes UpdateDB edit schedule_table and scheduleList instead of
				// the alarm ones.
				UpdateDB(date, time, repeat, true);
				setTimer1();
			}
		}
	}
	/**
	 * Retires the item identified by pDate and pTime. A one-time item is deleted from its table. A
	 * repeating one gets a new date computed from today, not from pDate, one day, month or year
	 * ahead, and last_notify set to today, in the table and in the first matching list entry. If
	 * the database cannot be opened, nothing changes.
	 */
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule) {
		SQLiteDatabase db = null;
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
		int val = c.get(Calendar.MONTH) + 1;
		String month = Integer.toString(val);
		String day = Integer.toString(c.get(Calendar.DATE));
		// 숫자가 한자리수일 경우 두자리로 만들어준다.
		if (month.length() == 1) {
			month = "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}
		String cur_date = year + month + day;

		String strPath = getFilesDir().getAbsolutePath();
		// Replaces every "files" in the files-directory path to reach the directory where
		// schedule.db is expected.
		String strDatabase = strPath.replace("files", "database");
		String strDBPath = strDatabase + "/schedule.db";
		try {
			// An open failure is swallowed and leaves db null, which skips every update below.
			db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
		}
		if (db != null) {
			ContentValues values = new ContentValues();
			if (repeat.equals("1")) {
				if (bSchedule) {
					db.delete("schedule_table", "date=? AND time=?", new String[] { pDate, pTime });
				}
				else {
					db.delete("alarm_table", "date=? AND time=?", new String[] { pDate, pTime });
				}
				CustomLog.v("Alarm", "----------> delete db: date=" + pDate + ", time=" + pTime);
			}
			else {
				// 2:매일, 3:매달, 4:매년
				if (repeat.equals("2")) {
					//day 증가시키고, 월의 마지막 날을 넘어가면, 달 증가시키고, day는 1로
					val = Integer.parseInt(day);
					// The day may pass the month end, e.g. 31 becomes 32; ModifyDate rolls that
					// into day 1 of the next month.
					val += 1;
					CustomLog.v("Alarm", "-----> updateDB: day=" + day + ", val=" + val);
					day = Integer.toString(val);
				}
				else if (repeat.equals("3")) {
					//month 증가시키고, month는 01~12만 사용
					val = Integer.parseInt(month);
					// Month can reach 13 here; ModifyDate carries it into the year.
					val += 1;
					month = Integer.toString(val);
				}
				else if (repeat.equals("4")) {
					//year 증가시키고,
					val = Integer.parseInt(year);
					// A yearly repeat from February 29 lands on the 29th in a non-leap year, which
					// ModifyDate turns into March 1.
					val += 1;
					year = Integer.toString(val);
				}
				
				String date = ModifyDate(year, month, day);
				CustomLog.v("Alarm", "-----> updateDB: date=" + date);

				values.put("date", date);  // year + month + day
				// last_notify is set to today, so the item is not due again the same day.
				values.put("last_notify", cur_date);
				if (bSchedule) {
					// Rows match on the old date and time, so rows sharing both change together,
					// while only the first matching list entry is updated.
					db.update("schedule_table", values, "date=? AND time=?", new String[] { pDate, pTime });
					for (int i = 0; i < app.scheduleList.size(); i++) {
						String tmpDate = app.scheduleList.get(i).get("date").toString();
						String tmpTime = app.scheduleList.get(i).get("time").toString();
						if (tmpDate.equals(pDate) && tmpTime.equals(pTime)) {
							HashMap<String, Object> item = app.scheduleList.get(i);
							item.put("date", date);
							item.put("last_notify", cur_date);
							app.scheduleList.set(i, item);
							break;
						}
					}
				}
				else {
					db.update("alarm_table", values, "date=? AND time=?", new String[] { pDate, pTime });
					for (int i = 0; i < app.alarmList.size(); i++) {
						String tmpDate = app.alarmList.get(i).get("date").toString();
						String tmpTime = app.alarmList.get(i).get("time").toString();
						if (tmpDate.equals(pDate) && tmpTime.equals(pTime)) {
							HashMap<String, Object> item = app.alarmList.get(i);
							item.put("date", date);
							item.put("last_notify", cur_date);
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
	 * Returns February's length by the Gregorian leap rule: years divisible by 4 get 29, unless
	 * divisible by 100 and not by 400, so 1900 gets 28 and 2000 gets 29.
	 */
	public int CheckYUN(int year) {
		return (year% 4 == 0) && (year%100 != 0) || (year%400 == 0)? 29 : 28;
	}
	
	/**
	 * month must be 1 to 12, or the table index goes out of range; the table's 28 for February is
	 * never used, since month 2 goes to CheckYUN.
	 */
	public int GetDays(int year, int month) {
		int[] month_days = {31, 28 , 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int days;
		if (month == 2) {
			days = CheckYUN(year);
		}
		else {
			days = month_days[month - 1];
		}
		return days;
	}
	
	/**
	 * Normalises a date that may have overflowed and returns it as eight-digit yyyyMMdd. The month
	 * is carried before its length is looked up; any day past the month end becomes day 1 of the
	 * next month, carrying into the year again after December. Example: year Y, month 12, day 32
	 * gives month 01, day 01 of year Y+1.
	 */
	public String ModifyDate(String strYear, String strMonth, String strDay) {
		int cur_year = Integer.parseInt(strYear);
		int cur_month = Integer.parseInt(strMonth);
		int cur_day = Integer.parseInt(strDay);
		
		// a monthly repeat in December arrives here as month 13
		if (cur_month > 12) {
			cur_month = 1;
			cur_year++;
		}
		
		int cur_month_end_day = GetDays(cur_year, cur_month);
		
		if (cur_day > cur_month_end_day) {
			cur_day = 1;
			cur_month++;
		}

		if (cur_month > 12) {
			cur_month = 1;
			cur_year++;
		}
		
		strYear = Integer.toString(cur_year);
		strMonth = Integer.toString(cur_month);
		strDay = Integer.toString(cur_day);
		
		// Padding keeps the result at eight digits, so checkSchedule's integer comparison orders
		// it correctly.
		if(strMonth.length() == 1) {
			strMonth = "0" + strMonth;
		}
		if(strDay.length() == 1) {
			strDay = "0" + strDay;
		}
	
		return strYear + strMonth + strDay;
	}
	/**
	 * Clears action_table and inserts this one item, so after a successful open the table holds at
	 * most one row; from_service is always "N" here.
	 */
	public void SaveAlarmAction(String date, String time, String dayofweek, String content, String type, String repeat, String notify, String last_notify) {
		String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
		String dbPath = String.format("%s/schedule.db", m_strDatabase);
		try {
			schedule_db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
		}

		if (schedule_db != null) {
			// action_table에 기록
			// 존재하면 지우고 새로 다시 써줌
			schedule_db.delete("action_table", null, null);
			ContentValues row = new ContentValues();
			row.put("date", date);  // year + month + day
			row.put("time", time);
			row.put("dayofweek", dayofweek);
			row.put("content", content);
			row.put("type", type);
			row.put("repeat", repeat);
			row.put("notify", notify);
			row.put("last_notify", last_notify);
			row.put("from_service", "N");
			// Only the insert is inside the transaction; the delete above runs on its own.
			schedule_db.beginTransaction();
			schedule_db.insert("action_table", null, row);
			schedule_db.setTransactionSuccessful();
			schedule_db.endTransaction();

			schedule_db.close();
			schedule_db = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		bEnd = true;
		app.bTurnOnListening = true;
		finish();
	}
	/**
	 * Runs whenever the activity leaves view, including after AlarmAction starts. It cancels the
	 * pending timer and, unless bEnd is set, hands checking to AlarmManager. finish() then ends
	 * the activity, so a later return goes through onCreate, which cancels that alarm.
	 */
	protected void onStop() {
		super.onStop();
		if (Timer1 != null) {
			Timer1.cancel();
			Timer1 = null;
		}
		if (!bEnd) {
			setAlarm();
		}
		finish();
	}

}
