/*
 * Lists the application object's contacts sorted by name; tapping one records the pick in
 * append.db and then either places a call or sends a text, depending on app.call_mode. While the
 * screen is open, a one-shot Timer fires after app.scheduleTime ms and hands off to the UI thread,
 * where checkSchedule scans app.scheduleList and then app.alarmList for an entry that is due and
 * not yet notified today. A due, active entry is copied into action_table and AlarmAction is
 * started; a due, inactive one is rolled forward or deleted by UpdateDB and the timer is armed
 * again. bEnd marks that the screen is being left on purpose; otherwise onStop arms a repeating
 * AlarmManager broadcast so the checks keep running after the activity is gone.
 */
package com.pribevex.ensilo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

//
// 전화번호부 ListView항목 클릭:전화걸기 혹은 메세지보내기
// 타이머로 스케줄 체크를 하면서 등록한 스케줄이 있는 경우 스케쥴 실행
//
public class PhoneList extends Activity
{
	/**
	 * Shared state lives on the application object: contactList, scheduleList, alarmList,
	 * scheduleTime, call_mode, msg, strEnglish and bTurnOnListening are all read or written from
	 * here.
	 */
	private EnSiloApp app = null;
	/**
	 * Both handles are opened for a single write and then closed and reset to null, so they are
	 * normally null between calls.
	 */
	SQLiteDatabase append_db = null;
	SQLiteDatabase schedule_db = null;

	/**
	 * The same list object is handed to the adapter, so a click position indexes straight into it
	 * and clearing it in onStop also empties the adapter's data.
	 */
	ArrayList<PhoneInfo> m_orders = null;

	/**
	 * deviceHeight drives the row icon size in the adapter; deviceWidth is only stored.
	 */
	int deviceWidth = 0;
	int deviceHeight = 0;
	/**
	 * Set whenever the screen is left on purpose: back, a contact pick, or an alarm that fired.
	 * When it is still false in onStop, the repeating system alarm is armed instead.
	 */
	boolean bEnd = false;

	/**
	 * Holds the pending one-shot timer, or null when no check is scheduled; onStop and the tick
	 * both cancel it and reset it to null.
	 */
	Timer Timer1 = null;

	ListView mylist;
	TextView txtTitle;
	Button btnBack;

	//------------------------------------------------------------------------
	// 스케줄 체크용 Timer
	//------------------------------------------------------------------------
	private Runnable Timer1_Tick = new Runnable()
	{
		// Runs on the UI thread. A cancelled Timer cannot schedule again, so the field is cleared
		// and setTimer1 builds a fresh one. A tick posted just before onStop finds the field
		// already cleared and checks nothing.
		public void run()
		{
			if(Timer1 != null)
			{
				Timer1.cancel();
				Timer1 = null;

				checkSchedule();
			}
		}
	};


	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_list);

		// Cancels any repeating alarm armed by an earlier onStop, so while this screen is open
		// only the in-process timer drives checks. The matching Intent and request code give the
		// same PendingIntent as setAlarm.
		stopAlarm();

		app = (EnSiloApp) getApplicationContext(); 
		
        //---get the actual resolution---
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);       
        deviceWidth = displayMetrics.widthPixels;
        deviceHeight = displayMetrics.heightPixels;

        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bEnd = true;
				// Done the same way as in onBackPressed, so both ways out leave the shared flag
				// and the result in the same state.
				app.bTurnOnListening = true;
				//------------------------------------------------
				// 결과를 설정하고 현재 액티비티를 종료
				//------------------------------------------------
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});

        // preWork must run before setList, because the adapter is built around m_orders.
        preWork();
        setList();

		//------------------------------------------------------
		// 타이머 세팅
		//------------------------------------------------------
		setTimer1();
    }

	/**
	 * Copies each contact map into a PhoneInfo. Every map needs "name" and "phone" keys: a missing
	 * key makes get return null, and toString then throws NullPointerException.
	 */
	public void preWork()
	{
		m_orders = new ArrayList<PhoneInfo>();

		String name = "";
		String number = "";

		for(int i = 0; i < app.contactList.size(); i++)
		{
			//---------------------------------------------------------------
			// 이름과 전화번호를 pair로 가져온다.
			//---------------------------------------------------------------
			name = app.contactList.get(i).get("name").toString();
			number = app.contactList.get(i).get("phone").toString();

			PhoneInfo addInfo = new PhoneInfo();
			addInfo.name = name;
			addInfo.number = number;

			m_orders.add(addInfo);
		}


		// Sorting by collator follows locale rules rather than raw char codes, so the list order
		// matches what a user expects for the names shown.
		Collections.sort(m_orders, PhoneInfo.ALPHA_COMPARATOR);
	}

	public void setList()
	{
		mylist = (ListView)findViewById(R.id.list);
		mylist.setHorizontalScrollBarEnabled(false);
		mylist.setVerticalScrollBarEnabled(false);
		mylist.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED); 

        // Each row inflates phone_itemview itself in getView; the resource id passed here only
        // satisfies the ArrayAdapter constructor.
        PhoneInfoAdapter m_adapter = new PhoneInfoAdapter(this, R.layout.phone_itemview, m_orders);
        mylist.setAdapter(m_adapter);

        mylist.setOnItemClickListener(new ListViewItemClickListener());
	}

	/**
	 * Sends a single-part text with no sent or delivery PendingIntents, so nothing reports whether
	 * it went through.
	 */
	public void sendSMS(String msg, String number)
	{
		SmsManager smsMgr = SmsManager.getDefault();
		smsMgr.sendTextMessage(number, null, msg, null, null);
	}

	public void CallPhone(String name, String pNumber)
	{
		// Dashes are stripped before the tel: URI is built, e.g. "010-1234-5678" becomes
		// "tel:01012345678".
		String number = pNumber.replace("-", "");
		String callUri = "tel:" + number;
		// ACTION_CALL dials right away without a confirmation screen, which needs the CALL_PHONE
		// permission.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
		startActivity(callIntent);

		finish();
	}

	public void SaveData(String strKorean, String name, String number)
	{
		// The database folder is derived from the files directory by text replacement, e.g.
		// ".../files" becomes ".../database", and append.db is opened there. If opening throws,
		// the exception is swallowed and no row is written.
		String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
		String m_strDBPath = String.format("%s/append.db", m_strDatabase);

		try
		{
			append_db = SQLiteDatabase.openDatabase(m_strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (Exception e) {}

		if(append_db != null)
		{
			ContentValues row = new ContentValues();
			row.put("id", 0);
			// The row stores type 3, the shared text in the korean column, the contact name in
			// app_name and the phone number in package_name.
			row.put("type", 3);
			row.put("korean", strKorean);
			row.put("app_name", name);
			row.put("package_name", number);
	
			// The single insert is wrapped in a transaction and committed before the handle is
			// closed and cleared.
			append_db.beginTransaction();
			append_db.insert("append_table", null, row);
			append_db.setTransactionSuccessful();
			append_db.endTransaction();

			append_db.close();
			append_db = null;
		}
	}

	//----------------------------------------------------------------------------------------
	// 리시버가 호출되어서 핸드폰이 꺼지더라도 호출 되도록 알람을 걸어놓는다.
	//----------------------------------------------------------------------------------------
	public void setAlarm()
	{
// Schedules a repeating broadcast to AlarmCallService so checks go on after this activity stops.
// The first fire is one period from now and it then repeats every period, e.g. scheduleTime 60000
// fires after 1 minute and then every minute. ELAPSED_REALTIME_WAKEUP uses time since boot and
// wakes the device.
CustomLog.v("AppList", "---------------- setAlarm -----------------");
		Intent intent = new Intent(this, AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		//------------------------------------------------------
		// 첫 실행 시각
		//------------------------------------------------------
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += app.scheduleTime;

		//------------------------------------------------------
		// 반복 주기
		//------------------------------------------------------
		long interval  = app.scheduleTime;

		AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
	}

	//---------------------------------------------------
	// 알람 취소
	//---------------------------------------------------
	public void stopAlarm()
	{
// AlarmManager.cancel matches by an equal Intent, so this removes the alarm set by setAlarm and
// has no effect when none is set.
CustomLog.v("AppList", "---------------- stopAlarm -----------------");

		Intent intent = new Intent(this, AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	public void setTimer1()
	{
		// A fresh Timer is needed on each call. Callers invoke this only after the previous timer
		// has been cancelled and cleared: in onCreate, or after a tick that found nothing to fire.
		Timer1 = new Timer();

		// A one-shot delay of app.scheduleTime ms; the task runs on the Timer's own background
		// thread.
		Timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer1Method();
			}
	
		}, app.scheduleTime);
	}
	
	private void Timer1Method() {
		// Hands the tick to the main thread, so checkSchedule works on the shared lists and starts
		// activities on the same thread that onStop uses to cancel the timer.
		this.runOnUiThread(Timer1_Tick);
	}
	
	//------------------------------------------------------------
	// 해당 날짜와 시간에 해당하는 스케줄 중에서 알람띄울 것이 있으면 띄운다.
	//------------------------------------------------------------
	public void checkSchedule()
	{
		// A match breaks out of the loop, so after the loops bActive and the strings below hold
		// the matched entry's values. SaveAlarmAction and UpdateDB rely on that.
		boolean bFound = false;
		boolean bActive = true;

		String date = "";
		String time = "";
		String content = "";
		String type = "";	
		String repeat = "";
		String notify = "";
		String last_notify = "";

		//------------------------------------------------------------
		// 현재 날짜와 시간을 구한다.
		//------------------------------------------------------------
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
		int val = c.get(Calendar.MONTH) + 1;
		String month = Integer.toString(val);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The weekday flags are tested against
		// today's value, not the list entry's own dayofweek.
		String dayofweek = "";
		String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
		String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));

		String min = Integer.toString(c.get(Calendar.MINUTE));

		// Zero-padding makes every part a fixed width, e.g. month 3, day 5, hour 9, minute 7 give
		// "03", "05" and "0907". Fixed-width yyyyMMdd and HHmm strings then compare correctly once
		// parsed as integers.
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

		//------------------------------------------------------------
		// scheduleList를 우선 체크하고 그 다음 alarmList를 체크한다.
		//------------------------------------------------------------
		for(int i = 0; i < app.scheduleList.size(); i++)
		{
			date = app.scheduleList.get(i).get("date").toString();
			time = app.scheduleList.get(i).get("time").toString();
			dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
			content = app.scheduleList.get(i).get("content").toString();
			type = app.scheduleList.get(i).get("type").toString();
			repeat = app.scheduleList.get(i).get("repeat").toString();
			notify = app.scheduleList.get(i).get("notify").toString();
			last_notify = app.scheduleList.get(i).get("last_notify").toString();

			String active = app.scheduleList.get(i).get("active").toString();
	
			// Only an exact "N" marks an entry inactive; any other value counts as active.
			if(active.equals("N") == true)
				bActive = false;
			else
				bActive = true;
	
			//----------------------------------------------------------
			// repeat가 1이면(one-time) 현재 날짜와 시간을 계산해서 지났으면
			// 매치된 것으로 처리하고 목록에서 제거한다.
			//----------------------------------------------------------
			if(repeat.equals("1") == true)
			{
				//----------------------------------------------------------
				// 해당 scheduler가 notify가 되지 않았으면 오늘 noti되었는지 날짜 비교
				//----------------------------------------------------------
				if(notify.equals("N") == true)
				{
					// date, time and last_notify must be numeric strings; a non-numeric value
					// throws NumberFormatException out of the timer tick.
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);

					//----------------------------------------
					// 이미 지나간 날짜이면 매치된 것으로 처리(날짜 비교를 먼저 한다)
					//----------------------------------------
					if(dt < cur_dt)
					{
						// A date already in the past matches whatever the time or last_notify say.
						bFound = true;
						// A matched one-time entry leaves the in-memory list at once, whether or
						// not it is active. The loop stops right after, so no shifted index is
						// visited.
						app.scheduleList.remove(i);
						break;
					}
					
					//----------------------------------------
					// 당일이면 시간 비교
					//----------------------------------------
					else if(dt == cur_dt)
					{
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);

						//----------------------------------------
						// 이미 지나간 시간이면 매치된 것임
						//----------------------------------------
						if(tm <= cur_tm)
						{
							// A time at or before now matches, e.g. "0830" against current "0907"
							// compares 830 <= 907.
							int last = Integer.parseInt(last_notify);

							//----------------------------------------
							// 당일 1번도 띄운 적이 없으면
							//----------------------------------------
							if(last != cur_dt)
							{
								// last_notify holds the yyyyMMdd of the last notification; when it
								// equals today, a second fire on the same day is suppressed.
								bFound = true;
								app.scheduleList.remove(i);
								break;
							}
						}
					}
				}
			}
			//----------------------------------------------------------
			// repeat가 1이 아니면(one-time이 아니면) Alarm 발생해야 할 시간을 체크한다.
			//----------------------------------------------------------
			else
			{
				//----------------------------------------------------------
				// 해당 scheduler가 notify가 되지 않았으면 해야할 날짜 비교
				//----------------------------------------------------------
				if(notify.equals("N") == true)
				{
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);

					//----------------------------------------
					// 이미 지나간 날짜이면 매치된 것으로 처리(날짜 비교를 먼저 한다)
					//----------------------------------------
					if(dt < cur_dt)
					{
						// Repeating entries stay in the list on a match; UpdateDB moves their date
						// forward when they are inactive.
						bFound = true;
						break;
					}
					
					//----------------------------------------
					// 당일이면 시간 비교
					//----------------------------------------
					else if(dt == cur_dt)
					{
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);

						//----------------------------------------
						// 이미 지나간 시간이면 매치된 것임
						//----------------------------------------
						if(tm <= cur_tm)
						{
							int last = Integer.parseInt(last_notify);

							//----------------------------------------
							// 당일 1번도 띄운 적이 없으면
							//----------------------------------------
							if(last != cur_dt)
							{
								bFound = true;
								break;
							}
						}
					}
				}
			}
		}

		//------------------------------------------------------------
		// scheduleList에서 해당되는 것이 없으면 alarmList에서 검색
		//------------------------------------------------------------
		if(bFound == false)
		{
			// Reset for each entry, so after a break it holds the matched entry's weekday result.
			boolean bWeekDayActive = true;

			for(int i = 0; i < app.alarmList.size(); i++)
			{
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
		
				String mon = app.alarmList.get(i).get("mon").toString();
				String tue = app.alarmList.get(i).get("tue").toString();
				String wed = app.alarmList.get(i).get("wed").toString();
				String thu = app.alarmList.get(i).get("thu").toString();
				String fri = app.alarmList.get(i).get("fri").toString();
				String sat = app.alarmList.get(i).get("sat").toString();
				String sun = app.alarmList.get(i).get("sun").toString();
		
				if(active.equals("N") == true)
					bActive = false;
				else
					bActive = true;
		
				//----------------------------------------------------------
				// repeat가 1이면(one-time) 현재 날짜와 시간을 계산해서 지났으면
				// 매치된 것으로 처리하고 목록에서 제거한다.
				//----------------------------------------------------------
				if(repeat.equals("1") == true)
				{
					//----------------------------------------------------------
					// 해당 scheduler가 notify가 되지 않았으면 오늘 noti되었는지 날짜 비교
					//----------------------------------------------------------
					if(notify.equals("N") == true)
					{
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
	
						//----------------------------------------
						// 이미 지나간 날짜이면 매치된 것으로 처리(날짜 비교를 먼저 한다)
						//----------------------------------------
						if(dt < cur_dt)
						{
							bFound = true;
							app.alarmList.remove(i);
							break;
						}
						
						//----------------------------------------
						// 당일이면 시간 비교
						//----------------------------------------
						else if(dt == cur_dt)
						{
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
	
							//----------------------------------------
							// 이미 지나간 시간이면 매치된 것임
							//----------------------------------------
							if(tm <= cur_tm)
							{
								int last = Integer.parseInt(last_notify);
	
								//----------------------------------------
								// 당일 1번도 띄운 적이 없으면
								//----------------------------------------
								if(last != cur_dt)
								{
									bFound = true;
									app.alarmList.remove(i);
									break;
								}
							}
						}
					}
				}
				//----------------------------------------------------------
				// repeat가 1이 아니면(one-time이 아니면) Alarm 발생해야 할 시간을 체크한다.
				//----------------------------------------------------------
				else
				{
					//----------------------------------------------------------
					// 해당 scheduler가 notify가 되지 않았으면 해야할 날짜 비교
					//----------------------------------------------------------
					if(notify.equals("N") == true)
					{
						//----------------------------------------
						// 요일이 체크되지 않았으면 요일 비교
						//----------------------------------------
		   				if(cur_dayofweek.equals("1") == true)
		   				{
		   					// The weekday flags never stop a match. They only mark it inactive,
		   					// e.g. today is Sunday (1) and sun is "N", so the due alarm goes to
		   					// UpdateDB instead of AlarmAction. Only repeating alarms are checked
		   					// this way.
		   					if(sun.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
		   				else if(cur_dayofweek.equals("2") == true)
		   				{
		   					if(mon.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
		   				else if(cur_dayofweek.equals("3") == true)
		   				{
		   					if(tue.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
		   				else if(cur_dayofweek.equals("4") == true)
		   				{
		   					if(wed.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
		   				else if(cur_dayofweek.equals("5") == true)
		   				{
		   					if(thu.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
		   				else if(cur_dayofweek.equals("6") == true)
		   				{
		   					if(fri.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
		   				else if(cur_dayofweek.equals("7") == true)
		   				{
		   					if(sat.equals("N") == true)
		   						bWeekDayActive = false;
		   				}
	
		   				// The date and time tests below mirror the one-time branch, except that
		   				// the entry is not removed.
		   				int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
	
						//----------------------------------------
						// 이미 지나간 날짜이면 매치된 것으로 처리(날짜 비교를 먼저 한다)
						//----------------------------------------
						if(dt < cur_dt)
						{
	   						bFound = true;
							break;
						}
						
						//----------------------------------------
						// 당일이면 시간 비교
						//----------------------------------------
						else if(dt == cur_dt)
						{
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
	
							//----------------------------------------
							// 이미 지나간 시간이면 매치된 것임
							//----------------------------------------
							if(tm <= cur_tm)
							{
								int last = Integer.parseInt(last_notify);
	
								//----------------------------------------
								// 당일 1번도 띄운 적이 없으면
								//----------------------------------------
								if(last != cur_dt)
								{
									bFound = true;
									break;
								}
							}
						}
					}
				}
			}
	

			// A weekday turned off for today overrides an entry that is otherwise active.
			if(bFound == true)
			{
				//----------------------------------
				// 설정되어 있지 않은 요일이라면 비활성
				//----------------------------------
				if(bWeekDayActive == false)
					bActive = false;
					
		   		if(bActive == true)
				{
					// The timer is not rearmed on this path; bEnd keeps onStop from arming the
					// system alarm when AlarmAction covers this screen.
					bEnd = true;
	
	       			//----------------------------------------------------------
	       			// 스케쥴 데이타를 action table에 저장
	       			//----------------------------------------------------------
	       			SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
	
	         		// SaveAlarmAction runs first, so the single action_table row is in place
	         		// before AlarmAction starts. SINGLE_TOP reuses an AlarmAction already at the
	         		// top of the stack instead of stacking a second one.
	         		Intent intent = new Intent(this, AlarmAction.class);
	         		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	         		startActivity(intent);	
				}
				else
				{
					//----------------------------------------------------------
					// deactivate 인 경우 repeat type 별로 다음 scheduling을 하기 위해 날짜를 새로 갱신
					//----------------------------------------------------------
					UpdateDB(date, time, repeat, false);
					// false selects alarm_table and alarmList. The timer is then rearmed so
					// checking goes on.
					setTimer1();
				}
			}
			else
			{
				// Nothing due in either list, so the next check is scheduled.
				setTimer1();
			}
		}
		//------------------------------------------------------------
		// scheduleList에서 해당되는게 있는 경우
		//------------------------------------------------------------
		else
		{
	   		// Reached only from the scheduleList loop, so bActive is that entry's flag; the
	   		// weekday flags play no part here.
	   		if(bActive == true)
			{
				bEnd = true;
	
       			//----------------------------------------------------------
       			// 스케쥴 데이타를 action table에 저장
       			//----------------------------------------------------------
       			SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
	
         		Intent intent = new Intent(this, AlarmAction.class);
         		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         		startActivity(intent);	
			}
			else
			{
				//----------------------------------------------------------
				// deactivate 인 경우 repeat type 별로 다음 scheduling을 하기 위해 날짜를 새로 갱신
				//----------------------------------------------------------
				UpdateDB(date, time, repeat, true);
				// true selects schedule_table and scheduleList, then the timer is rearmed.
				setTimer1();
			}
		}
	}

	//------------------------------------------------------------
	// 현재 알람 시간의 repeat_type에 따라 다음 주기에 가까운 시간으로 갱신
	//------------------------------------------------------------
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule)
	{
		// Finds its record by the old date and time strings in both the table and the in-memory
		// list; rows match only when both strings equal exactly. If the database fails to open,
		// nothing changes.
		SQLiteDatabase db = null;

		//------------------------------------------------------------
		// 1. 현재 날짜를 구한다.
		//------------------------------------------------------------
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
		int val = c.get(Calendar.MONTH) + 1;
		String month = Integer.toString(val);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));

		if(month.length() == 1)
			month = "0" + month;
		if(day.length() == 1)
			day = "0" + day;

		// Same yyyyMMdd format as checkSchedule, so the stored last_notify compares directly with
		// it there.
		String cur_date = year + month + day;

		String m_strDatabase = null;
		String m_strPath = getFilesDir().getAbsolutePath();
		m_strDatabase = m_strPath.replace("files", "database");
		String m_strDBPath = m_strDatabase + "/schedule.db";

		try
		{
			db  = SQLiteDatabase.openDatabase(m_strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch(Exception e)
		{
		}

		if(db != null)
		{
			ContentValues values = new ContentValues();

			//--------------------------------------------------------------------------------------------------------------
			// 2. 해당 db record를 갱신한다.
			//		- 주기가 one-time 인 경우 해당 record를 삭제한다.
			//		- 주기가 반복인 경우 date는 다음 주기로, last_notify는 오늘로 update한다.
			//--------------------------------------------------------------------------------------------------------------

			if(repeat.equals("1") == false)
			{
				// The next date is counted from today, not from pDate: "2" adds a day, "3" a
				// month, "4" a year, and any other value besides "1" keeps today. E.g. repeat "2"
				// on day 31 of a 31-day month gives day "32", which ModifyDate turns into the 1st
				// of the next month.
				if(repeat.equals("2") == true)
				{
					int val2 = Integer.parseInt(day);
					val2++;
					CustomLog.v("Alarm", "-----> updateDB: day=" + day + ", val=" + val2);
					// The result is no longer zero-padded; ModifyDate pads it again.
					day = Integer.toString(val2);
				}
				else if(repeat.equals("3") == true)
				{
					int val2 = Integer.parseInt(month);
					val2++;
					// Can reach 13; ModifyDate wraps it into January of the next year.
					month = Integer.toString(val2);
				}
				else if(repeat.equals("4") == true)
				{
					int val2 = Integer.parseInt(year);
					val2++;
					year = Integer.toString(val2);
				}

				//----------------------------------------------
				// date check
				//----------------------------------------------
				String date = ModifyDate(year, month, day);
CustomLog.v("Alarm", "-----> updateDB: date=" + date);
				// last_notify gets today.
				values.put("date", date);
				values.put("last_notify", cur_date);

				//----------------------------------------------
				// DB 변경
				//----------------------------------------------
				if(bSchedule == true)
				{
					// The update touches every row with this date and time, while the loop below
					// changes only the first list entry that matches.
					db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate, pTime});

					//----------------------------------------------
					// Memory 변경
					//----------------------------------------------
					String tmpDate = "";
					String tmpTime = "";

					for(int i = 0; i < app.scheduleList.size(); i++)
					{
						tmpDate = app.scheduleList.get(i).get("date").toString();
						tmpTime = app.scheduleList.get(i).get("time").toString();

						if(tmpDate.equals(pDate) == true && tmpTime.equals(pTime) == true)
						{
							// The map taken from the list is the same object, so the puts already
							// change the list; set writes back the same reference.
							HashMap<String, Object> item = app.scheduleList.get(i);

							item.put("date", date);
							item.put("last_notify", cur_date);

							app.scheduleList.set(i, item);
							item = null;
							break;
						}
					}
				}
				else
				{
					db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate, pTime});

					//----------------------------------------------
					// Memory 변경
					//----------------------------------------------
					String tmpDate = "";
					String tmpTime = "";

					for(int i = 0; i < app.alarmList.size(); i++)
					{
						tmpDate = app.alarmList.get(i).get("date").toString();
						tmpTime = app.alarmList.get(i).get("time").toString();

						if(tmpDate.equals(pDate) == true && tmpTime.equals(pTime) == true)
						{
							HashMap<String, Object> item = app.alarmList.get(i);

							item.put("date", date);
							item.put("last_notify", cur_date);

							app.alarmList.set(i, item);
							item = null;
							break;
						}
					}

				}
			}
			else
			{
				// A one-time entry is deleted from the table; checkSchedule has already taken it
				// out of the in-memory list.
				if(bSchedule == true)
				{
					db.delete("schedule_table", "date=? AND time=?", new String[]{pDate, pTime});
				}
				else
				{
					db.delete("alarm_table", "date=? AND time=?", new String[]{pDate, pTime});
				}
				CustomLog.v("Alarm", "----------> delete db: date=" + pDate + ", time=" + pTime);
			}


			//------------------------------------------------------------
			// 3. db를 close하고 종료한다.
	    	//------------------------------------------------------------
	        db.close();
	        db = null;
		}
	}

	public int CheckYUN(int year)
	{
		// Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400, e.g. 2000 gives
		// 29 and 1900 gives 28.
		int i = 0;

		if((year%4 == 0 && year%100 != 0) || (year%400 == 0))
			i = 29;
		else
			i = 28;
		return i;
	}

	public int GetDays(int year, int month)
	{
		// month must be 1 to 12; any other value makes the array index throw
		// ArrayIndexOutOfBoundsException. ModifyDate wraps month 13 before calling.
		int[] month_days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int days = 0;

		if(month == 2)
		{
			days = CheckYUN(year);
		}
		else
		{
			// The array's February entry is never read, because the leap check handles month 2.
			days = month_days[month-1];
		}

		return days;
	}

	public String ModifyDate(String strYear, String strMonth, String strDay)
	{
		// Each part is carried at most once. E.g. month "12" and day "32": December has 31 days,
		// so it becomes day 1 of month 13, which wraps to January of the next year.
		int cur_year = Integer.parseInt(strYear);
		int cur_month = Integer.parseInt(strMonth);
		int cur_day = Integer.parseInt(strDay);

		// 월이 12를 넘으면 다음 해로 넘긴다.
		if(cur_month > 12)
		{
			cur_month = 1;
			cur_year++;
		}

		// A day past the month's end, e.g. day 31 moved into a 30-day month by repeat "3", becomes
		// the 1st of the month after.
		int cur_month_end_day = GetDays(cur_year, cur_month);

		if(cur_day > cur_month_end_day)
		{
			cur_day = 1;
			cur_month++;
		}

		if(cur_month > 12)
		{
			cur_month = 1;
			cur_year++;
		}

		// Re-pads to the fixed yyyyMMdd form that checkSchedule parses and compares.
		strYear = Integer.toString(cur_year);
		strMonth = Integer.toString(cur_month);
		strDay = Integer.toString(cur_day);
		if(strMonth.length() == 1)
			strMonth = "0"+strMonth;
		if(strDay.length() == 1)
			strDay = "0"+strDay;

		return strYear + strMonth + strDay;
	}

	public void SaveAlarmAction(String date, String time, String dayofweek, String content, String type, String repeat, String notify, String last_notify)
	{
		// Opens schedule.db in the same derived database folder as UpdateDB; if opening fails,
		// nothing is written.
		String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
		String m_strDBPath = String.format("%s/schedule.db", m_strDatabase);

		try
		{
			schedule_db = SQLiteDatabase.openDatabase(m_strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (Exception e) {}

		if(schedule_db != null)
		{
			//------------------------------------------------------
			// 항상 1개의 row만 유지하도록 일단 all delete 후 insert
			//------------------------------------------------------
			schedule_db.delete("action_table", null, null);

			// Every earlier row is deleted first, so action_table holds only this one row. The
			// delete runs before the transaction starts.
			ContentValues row = new ContentValues();
			row.put("date", date);
			row.put("time", time);
			row.put("dayofweek", dayofweek);
			row.put("content", content);
			row.put("type", type);
			row.put("repeat", repeat);
			row.put("notify", notify);
			row.put("last_notify", last_notify);
			// from_service "N" marks that the row was written from this activity and not by the
			// service.
			row.put("from_service", "N");
	
			schedule_db.beginTransaction();
			schedule_db.insert("action_table", null, row);
			schedule_db.setTransactionSuccessful();
			schedule_db.endTransaction();

			schedule_db.close();
			schedule_db = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		bEnd = true;
		app.bTurnOnListening = true;
		//------------------------------------------------
		// 결과를 설정하고 현재 액티비티를 종료
		//------------------------------------------------
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		finish();
	}

	//----------------------------------------------------
	// 액티비티가 stop되었을 때 setAlarm 호출하여 타이머
	// 연장되도록 함
	//----------------------------------------------------
    @Override
    protected void onStop()
    {
        // The timer is cancelled first, so no tick can run after the activity is stopped.
        super.onStop();

		//-------------------------------------------------------
		// 이전 타이머 해제
		//-------------------------------------------------------
		if(Timer1 != null)
		{
			Timer1.cancel();
			Timer1 = null;
		}
		
		//------------------------------------------------------
		// destroy environment
		//------------------------------------------------------
		m_orders.clear();

		//------------------------------------------------------
		// DB close
		//------------------------------------------------------
		if(append_db != null)
		{
			// append_db is normally already null, because SaveData closes and clears it after each
			// write.
			append_db.close();
		}

        // The repeating system alarm replaces the in-process timer only when the screen was not
        // left on purpose.
        if(bEnd == false)
        {
             //------------------------------------------
             // 알람 실행
             //------------------------------------------
            setAlarm();
        }

		// Finishing here means a later visit goes through onCreate again, which cancels the system
		// alarm and starts a new timer.
		finish();
    }

	private class PhoneInfoAdapter extends ArrayAdapter<PhoneInfo>
	{
        /**
         * The same list as m_orders, so it reflects the sort and any clearing done by the
         * activity.
         */
        private ArrayList<PhoneInfo> items;

        public PhoneInfoAdapter(Context context, int textViewResourceId, ArrayList<PhoneInfo> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row view is reused when offered; otherwise a new one is inflated with no
            // parent.
            View v = convertView;
            
            // The icon side scales with screen height from a 760 px base, e.g. a 1520 px tall
            // screen gives ratio 2.0 and a 116 px square icon.
            double ratio = deviceHeight / 760.0;
            int height = (int)(58 * ratio);

            if(v == null)
            {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.phone_itemview, null);
            } 
            
            PhoneInfo info = items.get(position);
            if(info != null)
            {
                ImageView imgPhone = (ImageView)v.findViewById(R.id.imgPhone);
                ViewGroup.LayoutParams lparam = imgPhone.getLayoutParams();
                lparam.height = height;
                lparam.width = height;
        	    imgPhone.setLayoutParams(lparam);

                 TextView tt = (TextView) v.findViewById(R.id.name);
                 if (tt != null) 
                 	tt.setText(info.name);                 

                TextView tt1 = (TextView) v.findViewById(R.id.number);
                if (tt1 != null)
                        tt1.setText(info.number);
            }

            return v;
        }
    }

	private class ListViewItemClickListener implements AdapterView.OnItemClickListener
	{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
			CustomLog.v("", "position=" + position);

			// Positions map straight onto m_orders because the adapter shows that list unfiltered
			// and in the same order.
			PhoneInfo info = m_orders.get(position);
			String name = info.name;
			String number = info.number;
			CustomLog.v("PhoneList", "-----> selected: name=" + name + ", numebr=" + number);

			// The pick is recorded before the call or text, whatever the mode; a call_mode other
			// than 0 or 1 only records it.
			SaveData(app.strEnglish, name, number);

			//-----------------------------------------------------------
			// 전화걸기
			//-----------------------------------------------------------
			if(app.call_mode == 0)
			{
				// CallPhone already finishes the activity; bEnd is set so that the onStop that
				// follows does not arm the system alarm.
				CallPhone(name, number);
				bEnd = true;
				finish();
			}
			//-----------------------------------------------------------
			// 메세지보내기
			//-----------------------------------------------------------
			else if(app.call_mode == 1)
			{
				// The text sent is the shared app.msg, sent to the selected number.
				sendSMS(app.msg, number);
				bEnd = true;
	
				//------------------------------------------------
				// 결과를 설정하고 현재 액티비티를 종료
				//------------------------------------------------
				Intent intent = getIntent();
				// getExtras returns null when the launching Intent carried no extras, and
				// putString would then throw NullPointerException, so this path expects the caller
				// to pass extras. The "msg" extra tells the caller that the text was sent.
				Bundle bundle = getIntent().getExtras();
				bundle.putString("msg", "문자를 보냈습니다." );
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
        }
    }
}
