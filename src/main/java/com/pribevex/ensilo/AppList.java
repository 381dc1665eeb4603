/*
 * Lists the installed apps that pass a third-party filter, sorted by label; tapping one records it
 * in append.db and launches it. While the screen is open it cancels the repeating broadcast alarm
 * and instead runs a one-shot Timer of scheduleTime milliseconds, whose tick scans the shared
 * scheduleList and then alarmList for an entry that is due. A due active entry is written to
 * action_table and AlarmAction is started; a due inactive one has its row deleted or its date
 * advanced, and the timer is armed again. bEnd marks a deliberate exit, and onStop re-arms the
 * repeating alarm only while it is still false.
 */
package com.pribevex.ensilo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppList extends Activity {
	/**
	 * Shared application object that supplies scheduleList, alarmList, scheduleTime, strEnglish
	 * and bTurnOnListening; it is assigned in onCreate before the timer or any click handler can
	 * read it.
	 */
	private EnSiloApp enSiloApp = null;
	
	Button btnBack;
	
	ListView mylist;
	TextView txtTitle;
	SQLiteDatabase append_db = null;
	SQLiteDatabase schedule_db = null;
	
	/**
	 * Set true by the back button, the back key and a launched alarm action; onStop sets the
	 * repeating alarm only while this is still false.
	 */
	boolean bEnd = false;
	/**
	 * One-shot timer for the next schedule check; null means no check is pending, and both the
	 * tick and onStop reset it to null.
	 */
	Timer Timer1 = null;
    
	// app list
	ArrayList<AppInfo> m_orders = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_app_list);
	    
	    // Cancels the background alarm first so that it does not fire while this screen runs its
	    // own timer check; setAlarm turns it back on from onStop.
	    stopAlarm();
	    
	    enSiloApp = (EnSiloApp)getApplicationContext();

	    btnBack = (Button)findViewById(R.id.btnBack);
	    btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bEnd = true;
				
				// Raised on the shared object before finishing, in the same way as onBackPressed.
				enSiloApp.bTurnOnListening = true;
				finish();
			}
	    });

	    
	    // preWork must run before setList, because the adapter is built on m_orders.
	    preWork();
	    setList();
	    
	    setTimer1();
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
    public void preWork() {
    	m_orders = new ArrayList<AppInfo>();
    	
        PackageManager pm = getPackageManager();
        // The flags also return uninstalled and disabled packages, so the filter alone decides
        // which ones are shown.
        List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
        for (ApplicationInfo app: packs) {
        	// Deciding what packages to add
            AppInfo.AppFilter filter = AppInfo.THIRD_PARTY_FILTER;
            // When the filter is null every package is accepted; otherwise only those for which
            // filterApp returns true.
            if (filter == null || (filter != null && filter.filterApp(app))) {
            	AppInfo addInfo = new AppInfo();
            	addInfo.mIcon = app.loadIcon(pm);
            	addInfo.mAppName = app.loadLabel(pm).toString();
            	addInfo.mAppPackage = app.packageName;
            	m_orders.add(addInfo);
            }
        }
        
        // Sort the Collection
        Collections.sort(m_orders, AppInfo.ALPHA_COMPARATOR);
    }

    public void setList() {
    	mylist = (ListView)findViewById(R.id.list);

    	mylist.setHorizontalScrollBarEnabled(false);
    	mylist.setVerticalScrollBarEnabled(false);
    	mylist.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    		
    	// The adapter is given m_orders itself, so clearing that list in onStop also empties the
    	// rows the adapter shows.
    	AppInfoAdapter m_adapter = new AppInfoAdapter(this, R.layout.app_itemview, m_orders);
		mylist.setAdapter(m_adapter);

   		mylist.setOnItemClickListener(new ListViewItemClickListener());
    }

	private class ListViewItemClickListener implements ListView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CustomLog.v("", "position="+position);
			// The position indexes m_orders directly, which works because the adapter shows that
			// same list in the same order.
			AppInfo a = m_orders.get(position);
			String name = a.mAppName;
			String package_name = a.mAppPackage;
			
			CustomLog.v("AppList", "-----> selected: name="+name+", package="+package_name);
			
			openApp(name, package_name);
		}
	}
	
	private class AppInfoAdapter extends ArrayAdapter<AppInfo> {
		private ArrayList<AppInfo> items;
        public AppInfoAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is, and a new one is inflated only when none is
            // supplied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.app_itemview, null);
            }
            AppInfo a = items.get(position);
            // Each view lookup is checked before use, so a layout without the package or name
            // field still renders the other fields.
            if (a != null) { 
            	ImageView icon = (ImageView) v.findViewById(R.id.app_icon);
            	icon.setImageDrawable(a.mIcon);
                
            	TextView tt = (TextView) v.findViewById(R.id.app_name);
            	if(tt != null) {                 
                	tt.setText(a.mAppName);                            
                }
            	
                TextView tt1 = (TextView) v.findViewById(R.id.app_package);
                if(tt1 != null) {                     
                	tt1.setText(a.mAppPackage);                            
                }
            }
            
            return v;
		}
	}
	
	public void openApp(String app_name, String package_name) {
		// The choice is saved before the launch, so it is stored even when the package has no
		// launch intent.
		SaveData(enSiloApp.strEnglish, app_name, package_name);
		PackageManager pm = getPackageManager();
		Intent intent;
		
		try {
		    // The intent is null for a package without a launchable activity; nothing starts then,
		    // yet the list still closes.
		    intent = pm.getLaunchIntentForPackage(package_name);
		    if (null != intent) {
		        startActivity(intent);
		    }
		}catch(ActivityNotFoundException e) {
			e.printStackTrace();
		}
		
		// bEnd stays false on this path, so onStop sets the repeating alarm again.
		finish();
	}
	
	public void SaveData(String strKorean, String app_name, String package_name) {
		// The database folder is derived from the files folder: for example, /data/data/pkg/files
		// becomes /data/data/pkg/database.
		String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
		
		String s = String.format("%s/append.db", m_strDatabase);

		try {
			// NO_LOCALIZED_COLLATORS opens it read-write. Open failures are swallowed,
			// leaving the handle null so nothing is written.
			append_db = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch (Exception e) { }

		if(append_db != null) {
			      	
	    	ContentValues row = new ContentValues();
	    	// The constant id 0 is written with every row; type 1 marks the entry as an app
	    	// choice.
	    	row.put("id", 0);
	    	row.put("type", 1);		// app
	    	row.put("korean", strKorean);
	    	row.put("app_name", app_name);
	    	row.put("package_name", package_name);
	    	
	    	// endTransaction commits the insert because setTransactionSuccessful was called first.
	    	append_db.beginTransaction();    			
			append_db.insert("append_table", null, row);
			append_db.setTransactionSuccessful();		
			append_db.endTransaction();  

			// The handle is nulled after closing so that the close check in onStop skips it.
			append_db.close();
			append_db = null;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	public void setAlarm() {
		CustomLog.v("AppList", "---------------- setAlarm -----------------");
		
		Intent intent = new Intent(this, AlarmCallService.class);
		// The same target class and request code 0 yield the PendingIntent that stopAlarm cancels.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		// The first trigger falls one scheduleTime after now on the boot-relative clock; with
		// scheduleTime 60000 it fires 60 s from now and then every 60 s.
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += enSiloApp.scheduleTime; // 시작 시간
		// AlarmManager.ELAPSED_REALTIME_WAKEUP는 부팅 이후의 시간을 기준으로 하며 device가 슬립 모드에 있는 경우 sender에 저장된 pending intent가 동작되도록 하려면 2를 사용한다.
		// AlarmManager.RTC_WAKEUP 현재시간을 기준으로 하며 device가 슬립 모드에 있는 경우 sender에 저장된 pending intent가 동작되도록 하려면 0을 사용한다.
		
		long interval = enSiloApp.scheduleTime; 	// 알람이 발생하는 주기
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
		
		// setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, interval, sender) :triggerTime 시간 이후로 interval 주기로 sender에 저장된 pending intent를 실행하라는 의미
	}
	
	public void stopAlarm() {
		CustomLog.v("AppList", "---------------- stopAlarm -----------------");
		
		Intent intent = new Intent(this, AlarmCallService.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Timer
	public void setTimer1() {
		// A new Timer is made on each call; it is re-armed only after the tick or onStop has
		// cancelled and nulled the previous one.
		Timer1 = new Timer();
		Timer1.schedule(new TimerTask() {
			public void run() {
				// TimerTask runs on the timer's own thread, so the work is posted to the UI
				// thread, where checkSchedule starts activities and changes the shared lists.
				Timer1Method();
			}
		}, enSiloApp.scheduleTime);
	}
	
	private void Timer1Method() {
		runOnUiThread(Timer1_Tick);
	}
	
	private Runnable Timer1_Tick = new Runnable() {
		@Override
		public void run() {
			// The null check ties the tick to a timer that is still live; clearing the field first
			// stops any repeat of the check for this timer.
			if(Timer1 != null) {
				Timer1.cancel();
				Timer1 = null;
				// A tick posted just before onStop finds the field cleared and checks nothing.
				checkSchedule();
			}
		}
	};
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// check Schedule that need to execute
	public void checkSchedule() {
		boolean bFound = false;
		boolean bActive = true;
		String date="", time="", content="", type="", repeat="", notify="", last_notify="";
		String dayofweek="";
		
		// Today's date and time are built as zero-padded strings, so the concatenations compare
		// correctly as integers: month 3, day 7, 9:05 become "03", "07" and time "0905".
		Calendar c = Calendar.getInstance();
        String year = Integer.toString(c.get(Calendar.YEAR));
        String month = Integer.toString(c.get(Calendar.MONTH)+1);
        String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH)); 
        String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK)); 
        String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY)); 
        String min = Integer.toString(c.get(Calendar.MINUTE));
              
        if(month.length() == 1)
        {
        	month = "0"+month;
        }
        	
        if(day.length() == 1)
        {
    		day = "0"+day;
        }
        	
        if(hour.length() == 1)
        {
    		hour = "0"+hour;
        }
        	
        if(min.length() == 1)
        {
    		min = "0"+min;
        }

        // yyyyMMdd parses to an integer that grows with the date, so a plain < or == comparison
        // orders days.
        String cur_date = year+month+day;
        CustomLog.v("", "date="+cur_date);
		
	    String cur_time = hour+min;
	    CustomLog.v("", "time="+cur_time);
	    
	    // Each key is read with toString, so every entry must carry all of these keys. After the
	    // loop the locals hold the last entry examined, which is the matched one whenever bFound
	    // is set.
	    for(int i=0; i<enSiloApp.scheduleList.size(); i++) {
	    	date = enSiloApp.scheduleList.get(i).get("date").toString();
			time = enSiloApp.scheduleList.get(i).get("time").toString();
			dayofweek = enSiloApp.scheduleList.get(i).get("dayofweek").toString();
			content = enSiloApp.scheduleList.get(i).get("content").toString();
			type = enSiloApp.scheduleList.get(i).get("type").toString();
			repeat = enSiloApp.scheduleList.get(i).get("repeat").toString();
			notify = enSiloApp.scheduleList.get(i).get("notify").toString();	
			last_notify = enSiloApp.scheduleList.get(i).get("last_notify").toString();
			
			// Only "N" makes an entry inactive; any other value counts as active.
			if(enSiloApp.scheduleList.get(i).get("active").toString().equals("N"))
				bActive = false;
			else
				bActive = true;
			
			// repeat "1" marks a one-time entry, which is removed from the in-memory list as soon
			// as it is due; other repeat values stay so that UpdateDB can move their date.
			if(repeat.equals("1")) {
				// Only entries with notify "N" are tested; other notify values are never due.
				if(notify.equals("N")) {
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);
					// Due means a date before today, or today with a time at or before now and
					// last_notify not today. For example, time 0830 at 0905 with last_notify of
					// yesterday gives 830 <= 905, so the entry is due.
					if(dt < cur_dt) {
						bFound = true;
						// The loop breaks right after the removal, so the shifted indexes are
						// never used.
						enSiloApp.scheduleList.remove(i);
						break;
					}else if(dt == cur_dt) {
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);
						if(tm <= cur_tm) {
							int last = Integer.parseInt(last_notify);
							if(last != cur_dt) {
								bFound = true;
								enSiloApp.scheduleList.remove(i);
								break;
							}
						}
					}
				}
			}else{
				if(notify.equals("N")) {
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);
					if(dt < cur_dt) {
						bFound = true;
						break;
					}else if(dt == cur_dt) {
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);
						if(tm <= cur_tm) {
							int last = Integer.parseInt(last_notify);
							if(last != cur_dt) {
								bFound = true;
								break;
							}
						}
					}
				}
			}
		}
		
		// alarmList is checked only when no schedule entry was due.
		if(bFound == false) {
			boolean bWeekDayActive = true;
			
			for(int i=0; i<enSiloApp.alarmList.size(); i++) {
				// Reset for each alarm, so the weekday result belongs to the alarm that breaks the
				// loop.
				bWeekDayActive = true;
				
				date = enSiloApp.alarmList.get(i).get("date").toString();
				time = enSiloApp.alarmList.get(i).get("time").toString();
				dayofweek = enSiloApp.alarmList.get(i).get("dayofweek").toString();
				content = enSiloApp.alarmList.get(i).get("content").toString();
				type = enSiloApp.alarmList.get(i).get("type").toString();
				repeat = enSiloApp.alarmList.get(i).get("repeat").toString();
				notify = enSiloApp.alarmList.get(i).get("notify").toString();	
				last_notify = enSiloApp.alarmList.get(i).get("last_notify").toString();
				
				String active = enSiloApp.alarmList.get(i).get("active").toString();
				String mon = enSiloApp.alarmList.get(i).get("mon").toString();
				String tue = enSiloApp.alarmList.get(i).get("tue").toString();
				String wed = enSiloApp.alarmList.get(i).get("wed").toString();
				String thu = enSiloApp.alarmList.get(i).get("thu").toString();
				String fri = enSiloApp.alarmList.get(i).get("fri").toString();
				String sat = enSiloApp.alarmList.get(i).get("sat").toString();
				String sun = enSiloApp.alarmList.get(i).get("sun").toString();
				
				if(active.equals("N"))
					bActive = false;
				else
					bActive = true;
				
				if(repeat.equals("1")) {
					if(notify.equals("N")) {
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if(dt < cur_dt) {
							bFound = true;
							enSiloApp.alarmList.remove(i);
							break;
						}else if(dt == cur_dt) {
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							if(tm <= cur_tm) {
								int last = Integer.parseInt(last_notify);
								if(last != cur_dt) {
									bFound = true;
									enSiloApp.alarmList.remove(i);
									break;
								}
							}
						}
					}
				}else{
					// For a repeating alarm, a day marked "N" does not stop the match; it only
					// makes the matched alarm count as inactive further down.
					if(notify.equals("N")) {
						// cur_dayofweek is today's weekday, compared with Calendar
						// numbering: 1 for Sunday through 7 for Saturday.
						if(cur_dayofweek.equals("1")) {
							if(sun.equals("N")) bWeekDayActive = false;
						}else if(cur_dayofweek.equals("2")) {
							if(mon.equals("N")) bWeekDayActive = false;
						}else if(cur_dayofweek.equals("3")) {
							if(tue.equals("N")) bWeekDayActive = false;
						}else if(cur_dayofweek.equals("4")) {
							if(wed.equals("N")) bWeekDayActive = false;
						}else if(cur_dayofweek.equals("5")) {
							if(thu.equals("N")) bWeekDayActive = false;
						}else if(cur_dayofweek.equals("6")) {
							if(fri.equals("N")) bWeekDayActive = false;
						}else if(cur_dayofweek.equals("7")) {
							if(sat.equals("N")) bWeekDayActive = false;
						}
						
						// This is the same due test as for schedules: an earlier date, or today at
						// or after its time when last_notify is not today.
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if(dt < cur_dt) {
							bFound = true;
							break;
						}else if(dt == cur_dt) {
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							if(tm <= cur_tm) {
								int last = Integer.parseInt(last_notify);
								if(last != cur_dt) {
									bFound = true;
									break;
								}
							}
						}
					}
				}
			}
			
			if(bFound) {
				// A due alarm whose weekday is switched off is handled as inactive, so it is not
				// shown and its date is moved on.
				if(bWeekDayActive == false) bActive = false;
				
				if(bActive) {
					// bEnd is set so that onStop does not re-arm the repeating alarm after
					// AlarmAction has been started.
					bEnd = true;
					
					SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
					
					Intent intent = new Intent(this, AlarmAction.class);
					// SINGLE_TOP reuses an AlarmAction instance that is already at the top instead
					// of stacking another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else{
					// An inactive alarm is deleted or moved to its next date in alarm_table, and
					// the check continues.
					UpdateDB(date, time, repeat, false);
					setTimer1();
				}
			}else{
				// Nothing is due, so the check is scheduled again after scheduleTime.
				setTimer1();
			}
		}else{		
			// This branch runs when a schedule entry was found; its fields are in the locals.
			if(bActive) {		
				bEnd = true;
				
				SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
				
				Intent intent = new Intent(this, AlarmAction.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}else{
				// bSchedule true makes UpdateDB work on schedule_table and scheduleList.
				UpdateDB(date, time, repeat, true);
				setTimer1();
			}
		}
	}
	
	/**
	 * Stamps today as last_notify and, for repeating entries, computes the next date from today
	 * rather than from the stored date; rows are matched by the old date and time.
	 */
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule) {
		SQLiteDatabase db = null;
		String date = null;
		String last_notify = null;
		
		Calendar c = Calendar.getInstance();
        String year = Integer.toString(c.get(Calendar.YEAR));
        String month = Integer.toString(c.get(Calendar.MONTH)+1);
        String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH)); 
        
        if(month.length() == 1)
        {
        	month = "0"+month;
        }
        
        if(day.length() == 1)
        {
    		day = "0"+day;
        }
        
       	// Today in yyyyMMdd, which the due test compares against so that the entry does not fire
       	// again today.
       	last_notify = year+month+day;
        
		String strPath = this.getFilesDir().getAbsolutePath();
	    String strDatabase = strPath.replace("files", "database");
				
	    String strDBPath = strDatabase + "/schedule.db";
	    try {
	    	db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    }catch (Exception e) { }

	    if(db != null) {
	    	ContentValues values = new ContentValues();
	    		    	
	    	// A one-time entry's row is deleted; its in-memory copy was already removed in
	    	// checkSchedule.
	    	if(repeat.equals("1")) {
	    		if(bSchedule) {
	    			db.delete("schedule_table", "date=? AND time=?", new String[] {pDate, pTime});
	    		}else{
	    			db.delete("alarm_table", "date=? AND time=?", new String[] {pDate, pTime});
	    		}
	    		
	    		CustomLog.v("Alarm", "----------> delete db: date="+pDate+", time="+pTime);
        	}else{
        		// Only one field is incremented here and ModifyDate normalizes the result: daily
        		// on day 31 gives day 32, which rolls to the 1st of the next month.
        		int val = Integer.parseInt(day);
        		
        		if(repeat.equals("2")) {			// repeat daily
	         		val++;
	         		CustomLog.v("Alarm", "-----> updateDB: day="+day+", val="+val);
	         		day = Integer.toString(val);
	    		}else if(repeat.equals("3")) {		// repeat monthly
	    			int month_val = Integer.parseInt(month);
	    			month_val++;
	    			month = Integer.toString(month_val);
	    		}else if(repeat.equals("4")) {		// repeat yearly
	    			int year_val = Integer.parseInt(year);
	    			year_val++;
	    			year = Integer.toString(year_val);
	    		}
        		
        		date = ModifyDate(year, month, day);
     		    	
     			CustomLog.v("Alarm", "-----> updateDB: date="+date);
     			    		 
     			// Only date and last_notify change; time and the other columns stay as they are.
     			values.put("date", date);
    			values.put("last_notify", last_notify);
    			// 반복인 경우 날자만 바꾼다
    			
    			if(bSchedule) {
    				// The in-memory entry with the same old date and time is then updated, so the
    				// list agrees with the database.
    				db.update("schedule_table", values, "date=? AND time=?", new String[] {pDate, pTime});
 
    				for(int i=0; i<enSiloApp.scheduleList.size(); i++) {
	    	    		String tmpDate = enSiloApp.scheduleList.get(i).get("date").toString();
	    				String tmpTime = enSiloApp.scheduleList.get(i).get("time").toString();
	    				
	    				if(tmpDate.equals(pDate) && tmpTime.equals(pTime))
	    				{
	    					
	    					HashMap<String, Object> item = enSiloApp.scheduleList.get(i);
	    					item.put("date", date);
		    				item.put("last_notify", last_notify);
		    				enSiloApp.scheduleList.set(i, item);
	    					
	    					break;
	    				}	
	    			}
    			}else{
    				db.update("alarm_table", values, "date=? AND time=?", new String[] {pDate, pTime});
      				
    				// The first alarm matching the old date and time is updated, in the same way
    				// as the schedule list above.
    				for(int i=0; i<enSiloApp.alarmList.size(); i++) {
	    	    		String tmpDate = enSiloApp.alarmList.get(i).get("date").toString();
	    				String tmpTime = enSiloApp.alarmList.get(i).get("time").toString();
	    				
	    				if(tmpDate.equals(pDate) && tmpTime.equals(pTime))
	    				{
	    					
	    					HashMap<String, Object> item = enSiloApp.alarmList.get(i);
	    					item.put("date", date);
		    				item.put("last_notify", last_notify);
		    				enSiloApp.alarmList.set(i, item);
	    					
	    					break;
	    				}	
	    			}
    			}
    			    		
         	}

	 		db.close();
	    }
	}

   
    /**
     * Gregorian leap rule: 2000 gives 29 days, 1900 gives 28 and 1996 gives 29.
     */
    public int CheckYUN(int year) {
     	if( (year % 4 == 0 && year % 100 != 0) || year % 400 == 0) return 29;
     	else return 28;
   	}

    public int GetDays(int year, int month) {
  		// Indexed by month-1, so month must be between 1 and 12; February is replaced by the
  		// leap-year result.
  		final int month_days[] = {31,28,31,30,31,30,31,31,30,31,30,31}; 
  		int days;
  			
 		if(month == 2) days = CheckYUN(year);
 		else days = month_days[month-1];
 			
 		return days;
	}

    /**
     * Normalizes by at most one step of overflow and returns yyyyMMdd. For example, year Y, month
     * "12", day "32": 32 > 31 sets day 1 and month 13, which then rolls to month 1 of Y+1, giving
     * (Y+1)0101. Monthly from day 31 into a 30-day month also lands on the 1st of the following
     * month.
     */
    public String ModifyDate(String strYear, String strMonth, String strDay) {
    	int cur_year = Integer.parseInt(strYear);
        int cur_month = Integer.parseInt(strMonth);
        int cur_day = Integer.parseInt(strDay);
         
        // a monthly repeat in December arrives here with month 13
        if(cur_month > 12) {
        	cur_month = 1;
        	cur_year = cur_year+1;
        }
         
        // Checked after the month rollover, so the length of the corrected month is used.
        int cur_month_end_day = GetDays(cur_year, cur_month);
         
        if(cur_day > cur_month_end_day) {
        	cur_day = 1;
        	cur_month = cur_month+1;	// modify month
        }
         
        if(cur_month > 12) {
        	cur_month = 1;
        	cur_year = cur_year+1;		// modify year
        }
        
        String strYear1 = Integer.toString(cur_year);
        String strMonth1 = Integer.toString(cur_month);
        String strDay1 = Integer.toString(cur_day);
        
        // Zero padding keeps the same yyyyMMdd form that checkSchedule parses.
        if(strMonth1.length() == 1)
        {
        	strMonth1 = "0"+strMonth1;
        }
        	
        if(strDay1.length() == 1)
        {
    		strDay1 = "0"+strDay1;
        }
        
        return strYear1+strMonth1+strDay1;
    }	
   
    public void SaveAlarmAction(String date, String time, String dayofweek, String content, String type, String repeat, String notify, String last_notify) {
		String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
		
		String s = String.format("%s/schedule.db", m_strDatabase);

		try {
			schedule_db = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}catch (Exception e) { }

		if(schedule_db != null) {
			// action_table is emptied first, so after the insert it holds only the latest action.
			schedule_db.delete("action_table", null, null);
			      	
	    	ContentValues row = new ContentValues();
	    	row.put("date", date);
	    	row.put("time", time);
	    	row.put("dayofweek", dayofweek);
			row.put("content", content);
			row.put("type", type);
			row.put("repeat", repeat);
			row.put("notify", notify); 			// 'Y', 'N' 
			row.put("last_notify", last_notify);
			// "N" marks this row as written by this activity.
			row.put("from_service", "N");		// "Y", "N"
			
	    	schedule_db.beginTransaction();    			
	    	schedule_db.insert("action_table", null, row);
	    	schedule_db.setTransactionSuccessful();		
	    	schedule_db.endTransaction();  

	    	schedule_db.close();
	    	schedule_db = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void onResume() {
	    super.onResume();
	}

	protected void onPause() {
	    super.onPause();
	}
	
	/**
	 * Does the same as the back button: marks a deliberate exit so that onStop does not re-arm the
	 * alarm.
	 */
	public void onBackPressed() {
		bEnd = true;
 		
		enSiloApp.bTurnOnListening = true;
 		
		finish();
	}
	
    protected void onStop() {
    	super.onStop();
     	
    	// A pending check is cancelled so that no tick runs after the screen stops.
    	if(Timer1 != null) {
			Timer1.cancel();
			Timer1 = null;
		}
     	
    	// m_orders is shared with the adapter, so this also empties the list view.
    	m_orders.clear();

    	if(append_db != null) append_db.close();

    	// When the screen is left without a deliberate exit (after an app launch, or when covered
    	// by another screen), the repeating alarm takes over the schedule checks.
    	if(bEnd == false) {
    		setAlarm();
    	}
    	
    	// finish is called so the screen is rebuilt, with the alarm cancelled again in onCreate,
    	// rather than resumed with an emptied list and no timer.
    	finish();
    }
}
