/*
 * Shows the alarms stored in alarm_table of schedule.db, either for the single date in app.date or
 * for all dates, and lets the user tick rows for deletion or flip each alarm's active flag.
 * onCreate cancels the repeating AlarmCallService broadcast, picks the mode from app.date, and
 * calls setList, which loads the rows into m_orders, sorts them and binds them through
 * ALARMLISTAdapter. Deleting and toggling change both the shared app.alarmList maps and the
 * database, matching rows by date plus time. Leaving by the back button or Back key sets
 * app.bTurnOnListening; any other stop re-arms the repeating broadcast in onStop.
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

public class Alarm extends Activity {
	
	/**
	 * Shared application object; this screen reads its date and scheduleTime, edits its alarmList
	 * and sets bTurnOnListening.
	 */
	EnSiloApp app					= null;
	TextView txtTitle;
	
	ListView mylist;
	Button btnBack;
	Button btnDel;
	/**
	 * True when app.date is "all"; setList then loads every row and getView puts month and day
	 * before each time.
	 */
	boolean bAll					= false;
	/**
	 * Set only when the user leaves with the back button or Back key; onStop reschedules the alarm
	 * only while this is still false.
	 */
	boolean bEnd					= false;
	
	//	------------ for main list ------------
	ArrayList<ALARMLIST> m_orders	= null;
	/**
	 * Used by the adapter to scale row height against a 760-pixel reference height.
	 */
	int deviceHeight;
	int deviceWidth;
	
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // The repeating broadcast is cancelled for as long as this screen is open; onStop arms it
        // again unless the user left via Back.
        CustomLog.v("Alarm","-----> onCreate");
        
        //	--------------------------------------------
        //	stop schedule
        stopAlarm();


		//	--------------------------------------------
		//	initialization
		app = (EnSiloApp)getApplicationContext();
		


		//	--------------------------------------------
		//	check device size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels;
		
		
		//	--------------------------------------------
		//	set title
        String str="";
		txtTitle = (TextView)findViewById(R.id.txtTitle);
        // app.date is either "all" or a yyyyMMdd string. For a date, parseInt strips leading
        // zeros, so month "03" and day "05" give "3 5 <year> Alarm".
        if(app.date.equals("all")) {
        	bAll = true;
        	str = "All Alarm";
        } else {
    		String date = app.date;
    		String year=date.substring(0,4);		
    		String month=date.substring(4,6);	month=Integer.toString(Integer.parseInt(month));
    		String day=date.substring(6,8);		day=Integer.toString(Integer.parseInt(day));
    		
    		str = month + " " + day + " " + year + " Alarm";
        }
        txtTitle.setText(str);
        
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CustomLog.v("","btnAct pressed");
				// Setting bEnd before finish keeps onStop from calling setAlarm.
				bEnd = true;
				app.bTurnOnListening = true;
				finish();
			}});
		
		btnDel=(Button)findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				delAction();
			}});


		//	------------------------------------------------------------
		//	set ListView	
		setList();
    }

    
    /**
     * Checked rows are removed from both app.alarmList and the database, matched by date plus
     * time. The list is then rebuilt from the database rather than edited in place.
     */
    public void delAction() {
		String date, time;
		boolean bFound = false;
		ALARMLIST a;
		// A checked row is deleted from the database even when no alarmList entry matches it.
		for(int i=0; i<m_orders.size(); i++) {
			a = m_orders.get(i);
			if(a.getChecked()) {
				bFound = true;
				date = a.date;	time = a.time;
				
				removeComArray(date, time);
				RemoveDB(date, time);
			}
		}

		if(bFound) {
			// Empties the list still held by the current adapter before setList builds a new list
			// and a new adapter.
			m_orders.clear();
			setList();
		} else{
			showMessage("Not any selected alarm.");
		}
    }
    
    
    /**
     * Only the first entry with equal date and time is removed; the break also ends the loop right
     * after removal, so shifted indexes are never read.
     */
    public void removeComArray(String pDate, String pTime) {
		String date, time;
		for(int i=0; i<app.alarmList.size(); i++) {
			// Every alarmList map needs non-null "date" and "time" values, since toString is
			// called on them.
			date = app.alarmList.get(i).get("date").toString();
			time = app.alarmList.get(i).get("time").toString();
			if(date.equals(pDate) && time.equals(pTime)) {
				app.alarmList.remove(i);
				break;
			}
		}
    }

    
    public void showMessage(String msg) {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setTitle("guide");
		aDialog.setMessage(msg);
		aDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {} });	 	
		AlertDialog ad = aDialog.create();
		ad.setIcon(R.mipmap.icon);	ad.show();		
    }
    
    
    /**
     * The path is the app's files directory with every "files" replaced by "database", so
     * ".../files" becomes ".../database/schedule.db". If opening throws, nothing is deleted and no
     * message is shown.
     */
    public void RemoveDB(String date, String time) {
    	SQLiteDatabase db = null;
		String strPath = getFilesDir().getAbsolutePath();	
		String strDatabase = strPath.replace("files", "database");	
		String strDBPath = strDatabase + "/schedule.db";
        try {
			db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch(Exception e) {
			db = null;
	    }

        if(db!=null)    {		
			db.delete("alarm_table", "date=? AND time=?", new String[]{date,time});
    		db.close();
        }
    }
    
    /**
     * Rebuilds m_orders from alarm_table on each call and binds a fresh adapter; if the database
     * cannot be opened the list is shown empty.
     */
    public void setList() {
	  	mylist = (ListView)findViewById(R.id.list);
	  	mylist.setHorizontalScrollBarEnabled(false);
	  	mylist.setVerticalScrollBarEnabled(false);

        m_orders = new ArrayList<ALARMLIST>();

		SQLiteDatabase db = null;
		String strPath = getFilesDir().getAbsolutePath();	
		String strDatabase = strPath.replace("files", "database");	
		String strDBPath = strDatabase + "/schedule.db";
	    try {
	    	db=SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    } catch(Exception e) {
	    	db=null;
	    }
	   
		if(db!=null)  {	    	
	    	String strQuery = "";
	    	String[] args = null;
	    	// Without "all", only alarms whose date column equals app.date are listed.
	    	if(bAll)	strQuery = "select * from alarm_table";
	    	else		{ strQuery = "select * from alarm_table where date = ?"; args = new String[]{app.date}; }
	    	
	    	Cursor result =	db.rawQuery(strQuery,args);
	    	// On an empty result moveToFirst leaves the cursor after the last row, so the loop
	    	// body never runs.
	    	result.moveToFirst();
			while (!result.isAfterLast()) {
				ALARMLIST e = new ALARMLIST();
				// Columns are read by position: 0 date as yyyyMMdd, 1 time as HHmm, 2 to 8 day of
				// week through active, 9 to 15 the Mon to Sun flags, so the table's column order
				// must match.
				e.date = result.getString(0);
				e.time = result.getString(1);
			
				// Date characters 4 to 7 of "0305" give strmonth "3/" and strday "5", shown
				// together as "3/5" in all-dates mode.
				int month = Integer.parseInt(e.date.substring(4,6));
				e.strmonth = String.format("%d/", month);
				int day = Integer.parseInt(e.date.substring(6,8));
				e.strday = String.format("%d", day);
				
				e.dayofweek = result.getString(2);
				e.content = result.getString(3);
				e.type = result.getString(4);
				e.repeat = result.getString(5);
				e.notify = result.getString(6);
				e.last_notify = result.getString(7);
				e.active = result.getString(8);
				e.mon = result.getString(9);
				e.tue = result.getString(10);
				e.wed = result.getString(11);
				e.thu = result.getString(12);
				e.fri = result.getString(13);
				e.sat = result.getString(14);
				e.sun = result.getString(15);				
				m_orders.add(e);
				result.moveToNext();
			}
			result.close();
			db.close();
		}
       
	    // Positions in this sorted list are what row tags, m_orders lookups and refresh indexes
	    // refer to.
	    Collections.sort(m_orders, ALARMLIST.TIME_COMPARATOR);
		ALARMLISTAdapter m_adapter = new ALARMLISTAdapter(this, R.layout.alarm_row, m_orders);
		mylist.setAdapter(m_adapter);
		mylist.setOnItemClickListener(new ListViewItemClickListener());
    }	// setList
    
    /**
     * Flips the checked flag of the tapped row, found through the position tag that getView stored
     * on it, and swaps the check icon to match.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomLog.v("","position="+position);
		// The tag is the Integer position set in getView, turned into text and parsed back.
		String str = view.getTag().toString();
		int index = Integer.parseInt(str);

		ImageView chk = (ImageView) view.findViewById(R.id.imgView);	 
		m_orders.get(index).setCheck();
		if (m_orders.get(index).getChecked())
			chk.setBackgroundResource(R.mipmap.check_sel);
		else
			chk.setBackgroundResource(R.mipmap.check_nor);
		}
    }
    
    /**
     * Flips active between "Y" and "N" for the row at index, updates its button icon, then writes
     * the new value into the matching alarmList map and into alarm_table.
     */
    public void refresh(int index) {		
		// With the first visible position 4 and no headers, index 6 maps to child 2; rows scrolled
		// off screen fail the check below.
		int firstPosition = mylist.getFirstVisiblePosition() - mylist.getHeaderViewsCount(); // This is the same as child index
		
		int wantedChild = index - firstPosition;
		
		// Only rows currently on screen are toggled. Otherwise the model, app.alarmList and the
		// database are all left unchanged.
		if (index<0 || wantedChild >= mylist.getChildCount())
		{
			CustomLog.v("Alarm","Unable to get view for desired position, because it's not being displayed on screen.");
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

		//	save active state (N/Y) to app.alarmList[]
		String date, time;
		String pDate = m_orders.get(index).date;
		String pTime = m_orders.get(index).time;
	    for(int i=0; i<app.alarmList.size(); i++) {
	    	date = app.alarmList.get(i).get("date").toString();
	    	time = app.alarmList.get(i).get("time").toString();
	    	if(date.equals(pDate) && time.equals(pTime)) {
	    		// The map is changed in place, so set stores the same reference back.
	    		HashMap<String, Object> item = app.alarmList.get(i);
	    		item.put("active",m_orders.get(index).active);

	    		app.alarmList.set(i, item);
	    		break;
	    	}
	    }
 
		//	update DB
		SQLiteDatabase db = null;
		String strPath = getFilesDir().getAbsolutePath();	
		String strDatabase = strPath.replace("files", "database");	
		String strDBPath = strDatabase + "/schedule.db";
        try {
			db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch(Exception e) {
			db = null;
	    }

        if(db!=null)    {
			ContentValues values = new ContentValues();
			values.put("active", m_orders.get(index).active);
			// The update covers every row sharing this date and time.
			db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate,pTime});
    		db.close();
        }
     		
    }


    /******************************************************
     * 
     * 		list adapter for alarm_row 
     * 
    *******************************************************/
    private class ALARMLISTAdapter extends ArrayAdapter<ALARMLIST> {

	private ArrayList<ALARMLIST> items;

    	public ALARMLISTAdapter(Context context, int textViewResourceId, ArrayList<ALARMLIST> items) {
    		super(context, textViewResourceId, items);
    		this.items = items;  		
    	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;	
	    // The base height of 68 is scaled by deviceHeight/760, so a 1520-pixel-high screen gives
	    // 136-pixel rows; the cast drops any fraction.
	    int height	= 68;
	    double ratio = deviceHeight/760.0;	//	default: 760
	    double dval = height*ratio;
	    height = (int)dval;	
	    
	    if (v == null) {
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = vi.inflate(R.layout.alarm_row, null);			
	    }
	    // The tag is reset every time a recycled view is bound, so the item click listener reads
	    // the row's current position.
	    v.setTag(position);
			
	    ALARMLIST a = items.get(position);
	    if (a != null) {
			ImageView back=(ImageView)v.findViewById(R.id.imgFrame);
	    	ViewGroup.LayoutParams lparam = back.getLayoutParams();	lparam.height = height;	back.setLayoutParams(lparam);
	    	
			TextView tt = (TextView) v.findViewById(R.id.txtContent);	
			if (tt != null) {
				String time = a.time;
				String strMonth = a.strmonth;
				String strDay = a.strday;
				CustomLog.v("Schedule", "-----> adapter: time=" + time);
				
				// Time is stored as HHmm. "1305" shows as "1 : 05 PM " and "0030" as "12 : 30 Night ".
				String hour=time.substring(0,2);
				int val = Integer.parseInt(hour);
				String am="AM ";
				// Hours 12 to 23 lose 12 and then 0 becomes 12, so "1230" shows as "12 : 30 Day "
				// in the same way midnight becomes Night.
				if(val>=12) {
					val = val-12;
					am = "PM ";
				}
				if(val==0) val = 12;
				hour = Integer.toString(val);
				String min=time.substring(2,4);		
				String str=hour+" : "+min+" "+am;
				if(val==12) str=str.replace("AM ", "Night ").replace("PM ", "Day ");
				if (bAll){
					str = strMonth + strDay + " " + str;
				}
				tt.setText(str);
			}

			TextView tt1 = (TextView) v.findViewById(R.id.txtDate);	
			if (tt1 != null) {
				boolean bStart=false;
				// A repeat value of "1" shows "1 round" and ignores the day flags; otherwise set
				// flags are joined in Mon to Sun order, so Mon and Wed give "Mon, Wed", and no
				// flags give empty text.
				if(a.repeat.equals("1")) tt1.setText("1 round");
				else {
					String str="";
					if(a.mon.equals("Y")) {		bStart=true;	str+="Mon";		}
					if(a.tue.equals("Y")) {		if(bStart)	{str+=", Tue";	}	else{bStart=true;	str+="Tue";	}			}
					if(a.wed.equals("Y")) {		if(bStart)	{str+=", Wed";	}	else{bStart=true;	str+="Wed";	}			}
					if(a.thu.equals("Y")) {		if(bStart)	{str+=", Thu";	}	else{bStart=true;	str+="Thu";	}			}
					if(a.fri.equals("Y")) {		if(bStart)	{str+=", Fri";	}	else{bStart=true;	str+="Fri";	}			}
					if(a.sat.equals("Y")) {		if(bStart)	{str+=", Sat";	}	else{bStart=true;	str+="Sat";	}			}
					// Sunday is checked last, so bStart does not need updating here.
					if(a.sun.equals("Y")) {		if(bStart)	{str+=", Sun";	}	else{				str+="Sun";	}			}
	
					tt1.setText(str);
				}
			}
			
			ImageView btnAction = (ImageView) v.findViewById(R.id.btnAct);
			if(a.active.equals("Y"))	btnAction.setBackgroundResource(R.mipmap.btn_action);
			else						btnAction.setBackgroundResource(R.mipmap.btn_cancel);
			
			// The button carries the position as text; its click handler parses it and passes it
			// to refresh.
			String str=Integer.toString(position);
			btnAction.setTag(str);
	    	btnAction.setOnClickListener(new View.OnClickListener(){
	    		@Override
	    		public void onClick(View v) {
	    			CustomLog.v("Alarm","-----> pressed btnAct: position="+v.getTag());    			
	    			String str = v.getTag().toString();
	    			int index = Integer.parseInt(str);
	    			refresh(index);
	    		}} );

	    }
	    return v;
	} //	End of View getView(int, View, ViewGroup)
    } // End of class ALARMLISTAdapter    
    
    
    //-----------------------------------------
    //	Alarm
    //-----------------------------------------
    
    /********************************************************************
     * 	setAlarm
    *********************************************************************/
 	public void setAlarm() {
 		CustomLog.v("AppList", "---------------- setAlarm -----------------");
  
 		//	call AlarmCallService intent
 		Intent intent = new Intent(this, AlarmCallService.class);
 		// The intent and request code 0 are the same as in stopAlarm, so the cancel there matches
 		// this PendingIntent.
 		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

 		// Schedule the alarm!
 		long firstTime = SystemClock.elapsedRealtime();
 		// The first broadcast comes one scheduleTime after now on the elapsed-realtime clock,
 		// waking the device, and then repeats at that interval.
 		firstTime += app.scheduleTime;	//	ms
 		long interval = app.scheduleTime;	//	ms
 		
 		//	schedule
 		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
 		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);   		
 	}
     
	
    /********************************************************************
     * 	stopAlarm
    *********************************************************************/
 	public void stopAlarm() {
 		CustomLog.v("Schedule", "---------------- stopAlarm -----------------");
 		Intent intent = new Intent(this, AlarmCallService.class);
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

    	AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	am.cancel(sender);
 	}
 	
 	
 	//-----------------------------------------
 	//	Lifecycle
 	//-----------------------------------------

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
		// Same path as the back button: no reschedule in onStop, and listening is turned back on.
		bEnd = true;
		app.bTurnOnListening = true;
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clears the rows, re-arms the alarm unless the user left via Back, and finishes so the
		// screen does not linger once it is hidden.
		m_orders.clear();
		if(!bEnd)	setAlarm();
		finish();
	}
    
}	// End of Alarm
