/*
 * Receives a system alarm broadcast, looks through two SQLite tables for an entry that has come
 * due, and, if that entry is active, opens the AlarmAction popup. onReceive holds a partial wake
 * lock while checkSchedule scans schedule_table and then alarm_table. For the first due row,
 * checkSchedule either copies it into action_table through SaveAlarmAction or moves it on or
 * deletes it through UpdateDB. The methods share the schedule_db field: each opens the database
 * into it, and checkSchedule closes and nulls it before calling SaveAlarmAction or UpdateDB, which
 * reopen it themselves.
 */
package com.pribevex.ensilo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmCallService extends BroadcastReceiver
{
	/**
	 * Shared handle reused by every method here; it is set back to null after each close, so a
	 * null value means no method currently holds the database open.
	 */
	SQLiteDatabase schedule_db=null;

	/**
	 * Set on every onReceive before checkSchedule runs; the other methods open the database from
	 * this path.
	 */
	String m_strDBPath;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		PowerManager.WakeLock wake=null;

		String strDBPath=context.getFilesDir().getAbsolutePath();
		// Builds the database path by turning the app's ".../files" directory into ".../database",
		// so the file opened is ".../database/schedule.db".
		strDBPath=strDBPath.replace("files", "database");
		m_strDBPath=strDBPath+"/schedule.db";

		Log.i("AlarmCallService", "Alarm Service called!!!");

		if (wake==null)
		{	// if there is no wake lock, acquire one that also wakes the device
			PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wake=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakelock");
			// Keeps the CPU running while the tables are scanned; both branches below release it.
			wake.acquire();
		}

		if (checkSchedule())
		{
			if (wake!=null)
			{	// release old wake lock
				wake.release();
			}

			// Cancel Service Call to the System
			Intent intent_after=new Intent(context, AlarmCallService.class);
			// A PendingIntent built from an equal intent with request code 0 matches an alarm set
			// with the same values, so cancel drops that pending alarm.
			PendingIntent sender_after=PendingIntent.getBroadcast(context, 0, intent_after, 0);
			AlarmManager am_after=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
			am_after.cancel(sender_after);

			// Activate Popup
			Intent intentAlarm=new Intent(context, AlarmAction.class);
			// The receiver's context has no activity task, so the popup must be started in a new
			// task.
			intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentAlarm);
		} else {
			if (wake!=null)
			{
				wake.release();
			}
		}
	}

	/**
	 * Returns true only when a due row was found and was active, in which case it has already been
	 * written to action_table. Returns false when nothing is due, when the database fails to open,
	 * or when the due row was inactive and has been moved on.
	 */
	public boolean checkSchedule()
	{
		boolean bFound=false;

		String date="";
		String time="";
		String dayofweek="";
		String content="";
		String type="";
		String repeat="";
		String notify="";
		String last_notify="";
		boolean bActive=true;

		Calendar c=Calendar.getInstance();
		String year=Integer.toString(c.get(Calendar.YEAR));
		int monthValue=c.get(Calendar.MONTH)+1;
		String month=Integer.toString(monthValue);
		String day=Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		String hour=Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		String min=Integer.toString(c.get(Calendar.MINUTE));

		if (month.length()==1)
			month="0"+month;
		if (day.length()==1)
			day="0"+day;
		if (hour.length()==1)
			hour="0"+hour;
		if (min.length()==1)
			min="0"+min;

		// Fields are zero-padded so the strings parse to comparable numbers: month 3, day 5
		// becomes "0305" after the year, and 9:07 becomes "0907", which parses to 907.
		String cur_date=year+month+day;
		String cur_time=hour+min;
		String cur_dayofweek=Integer.toString(c.get(Calendar.DAY_OF_WEEK));

		try
		{
			// If opening fails, the exception is swallowed and schedule_db stays null, so the
			// method returns false.
			schedule_db=SQLiteDatabase.openDatabase(m_strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e)
		{
		}

		if (schedule_db!=null)
		{
			Cursor result=schedule_db.rawQuery("select * from schedule_table", null);
			result.moveToFirst();

			while (!result.isAfterLast())
			{
				date=result.getString(0);
				time=result.getString(1);
				dayofweek=result.getString(2);
				content=result.getString(3);
				type=result.getString(4);
				repeat=result.getString(5);
				notify=result.getString(6);
				last_notify=result.getString(7);
				// Column 8 is the row's own active flag and is re-read for every row, so bActive
				// always describes the row last read.
				if (result.getString(8).equals("N"))
					bActive=false;
				else
					bActive=true;

				// Both branches apply the same due test: notify must be "N", and the date must be
				// before today, or be today with a time at or before now and a last_notify that is
				// not today.
				if (repeat.equals("1"))
				{
					if (notify.equals("N"))
					{
						int dt=Integer.parseInt(date);
						int cur_dt=Integer.parseInt(cur_date);

						if (dt<cur_dt)
						{
							bFound=true;
							break;
						} else if (dt==cur_dt)
						{
							int tm=Integer.parseInt(time);
							int cur_tm=Integer.parseInt(cur_time);

							if (tm<=cur_tm)
							{
								int last=Integer.parseInt(last_notify);
								// A row already notified today is skipped even if its time has
								// passed.
								if (last!=cur_dt)
								{
									bFound=true;
									break;
								}
							}
						}
					}
				} else
				{
					if (notify.equals("N"))
					{
						int dt=Integer.parseInt(date);
						int cur_dt=Integer.parseInt(cur_date);

						if (dt<cur_dt)
						{
							bFound=true;
							break;
						} else if (dt==cur_dt)
						{
							int tm=Integer.parseInt(time);
							int cur_tm=Integer.parseInt(cur_time);

							if (tm<=cur_tm)
							{
								int last=Integer.parseInt(last_notify);
								if (last!=cur_dt)
								{
									bFound=true;
									break;
								}
							}
						}
					}
				}
				result.moveToNext();
			}
			result.close();
			
			// alarm_table is searched only when no schedule_table row was due.
			if (!bFound)
			{
				result=schedule_db.rawQuery("select * from alarm_table", null);
				result.moveToFirst();

				while (!result.isAfterLast())
				{
					date=result.getString(0);
					time=result.getString(1);
					dayofweek=result.getString(2);
					content=result.getString(3);
					type=result.getString(4);
					repeat=result.getString(5);
					notify=result.getString(6);
					last_notify=result.getString(7);
					// Columns 9 to 15 hold the per-weekday flags, in order from mon to sun.
					String active=result.getString(8);
					String mon=result.getString(9);
					String tue=result.getString(10);
					String wed=result.getString(11);
					String thu=result.getString(12);
					String fri=result.getString(13);
					String sat=result.getString(14);
					String sun=result.getString(15);

					if (active.equals("N"))
						bActive=false;
					else
						bActive=true;

					// Rows with repeat "1" ignore the weekday flags.
					if (repeat.equals("1"))
					{
						if (notify.equals("N"))
						{
							int dt=Integer.parseInt(date);
							int cur_dt=Integer.parseInt(cur_date);

							if (dt<cur_dt)
							{
								bFound=true;
								break;
							} else if (dt==cur_dt)
							{
								int tm=Integer.parseInt(time);
								int cur_tm=Integer.parseInt(cur_time);

								if (tm<=cur_tm)
								{
									int last=Integer.parseInt(last_notify);
									if (last!=cur_dt)
									{
										bFound=true;
										break;
									}
								}
							}
						}
					} else
					{
						if (notify.equals("N"))
						{
							// Today's weekday picks the weekday flag column, 1 for sun through 7
							// for sat. A flag of N makes the row inactive: when due it is moved
							// on by UpdateDB without a popup.
							if (cur_dayofweek.equals("1"))
							{
								if (sun.equals("N"))
								{
									bActive=false;
								}
							} else if (cur_dayofweek.equals("2"))
							{
								if (mon.equals("N"))
								{
									bActive=false;
								}
							} else if (cur_dayofweek.equals("3"))
							{
								if (tue.equals("N"))
								{
									bActive=false;
								}
							} else if (cur_dayofweek.equals("4"))
							{
								if (wed.equals("N"))
								{
									bActive=false;
								}
							} else if (cur_dayofweek.equals("5"))
							{
								if (thu.equals("N"))
								{
									bActive=false;
								}
							} else if (cur_dayofweek.equals("6"))
							{
								if (fri.equals("N"))
								{
									bActive=false;
								}
							} else if (cur_dayofweek.equals("7"))
							{
								if (sat.equals("N"))
								{
									bActive=false;
								}
							}

							int dt=Integer.parseInt(date);
							int cur_dt=Integer.parseInt(cur_date);

							if (dt<cur_dt)
							{
								bFound=true;
							} else if (dt==cur_dt)
							{
								int tm=Integer.parseInt(time);
								int cur_tm=Integer.parseInt(cur_time);

								if (tm<=cur_tm)
								{
									int last=Integer.parseInt(last_notify);
									if (last!=cur_dt)
									{
										bFound=true;
									}
								}
							}
							// This path skips the moveToNext at the bottom of the loop, so each
							// row still advances exactly once.
							if (!bFound)
							{
								result.moveToNext();
								continue;
							} else
							{
								break;
							}
						}
					}
					result.moveToNext();
				}
				result.close();

				if (bFound)
				{
					// Closed first because SaveAlarmAction and UpdateDB reopen the database into
					// the same field.
					schedule_db.close();
					schedule_db=null;

					if (bActive)
					{
						SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
					} else
					{
						// false selects alarm_table in UpdateDB; the inactive row is moved on or
						// deleted, and no popup is shown.
						UpdateDB(date, time, repeat, false);
						bFound=false;
					}
				}
			} else
			{
				// Reached only when a schedule_table row was due; date, time and bActive still
				// hold that row's values.
				schedule_db.close();
				schedule_db=null;

				if (bActive)
				{
					SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
				} else
				{
					UpdateDB(date, time, repeat, true);
					bFound=false;
				}
			}

			// Still open here only when neither table had a due row.
			if (schedule_db!=null)
			{
				schedule_db.close();
				schedule_db=null;
			}
		}
		
		return bFound;
	}

	public void SaveAlarmAction(String date, String time, String dayofweek, String content, String type, String repeat, String notify, String last_notify)
	{
		ContentValues row;
		try
		{
			schedule_db=SQLiteDatabase.openDatabase(m_strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e)
		{
		}

		if (schedule_db!=null)
		{
			// Clears action_table first so it holds just the single row being handed to the popup.
			schedule_db.delete("action_table", null, null);
			row=new ContentValues();
			row.put("date", date);
			row.put("time", time);
			row.put("dayofweek", dayofweek);
			row.put("content", content);
			row.put("type", type);
			row.put("repeat", repeat);
			row.put("notify", notify);
			row.put("last_notify", last_notify);
			row.put("from_service", "Y");

			// The insert happens inside a transaction that is marked successful before it ends, so
			// the row is committed.
			schedule_db.beginTransaction();
			schedule_db.insert("action_table", null, row);
			schedule_db.setTransactionSuccessful();
			schedule_db.endTransaction();

			schedule_db.close();
			schedule_db=null;
		}
	}

	/**
	 * Returns February's length by the Gregorian leap rule: 2024 gives 29, 1900 gives 28 because
	 * it is divisible by 100, and 2000 gives 29 because it is divisible by 400.
	 */
	public int CheckYUN(int year)
	{
		int febDays=28;

		if (year%4==0)
		{
			if (year%100!=0)
				febDays=29;
			else
			{
				if (year%400==0)
					febDays=29;
			}
		}
		return febDays;
	}

	/**
	 * Expects month in 1..12; any other value outside February indexes past the array and throws.
	 */
	public int GetDays(int year, int month)
	{
		int[] month_days={31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int days;

		if (month==2)
			days=CheckYUN(year);
		else
			days=month_days[month-1];
		return days;
	}

	/**
	 * Normalises a date in which exactly one field was stepped up by one and returns it as
	 * yyyyMMdd. Example: year 2023, month 12, day 32 fails the day check (32 > 31), becomes day 1
	 * of month 13, and then rolls over to "20240101". Stepping month 1, day 31 to month 2 gives
	 * day 31 > 28, so the result becomes the first of month 3.
	 */
	public String ModifyDate(String strYear, String strMonth, String strDay)
	{
		int cur_year=Integer.parseInt(strYear);
		int cur_month=Integer.parseInt(strMonth);
		int cur_day=Integer.parseInt(strDay);

		if (cur_month>12)
		{	// a month step past December rolls into the next year
			cur_month=1;
			cur_year++;
		}

		int cur_month_end_day=GetDays(cur_year, cur_month);
		
		if (cur_day>cur_month_end_day)
		{
			cur_day=1;
			cur_month++;
		}
		
		if (cur_month>12)
		{
			cur_month=1;
			cur_year++;
		}
		
		String yearString=Integer.toString(cur_year);
		String monthString=Integer.toString(cur_month);
		String dayString=Integer.toString(cur_day);
		
		if (monthString.length()==1)
			monthString="0"+monthString;
		if (dayString.length()==1)
			dayString="0"+dayString;
		
		return yearString+monthString+dayString;
	}

	/**
	 * Rows are matched on both date and time. With repeat "1" the row is deleted; otherwise its
	 * date is moved on and last_notify is set to today. bSchedule chooses schedule_table over
	 * alarm_table.
	 */
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule)
	{
		Calendar c=Calendar.getInstance();
		String year=Integer.toString(c.get(Calendar.YEAR));
		int monthValue=c.get(Calendar.MONTH)+1;
		String month=Integer.toString(monthValue);
		String day=Integer.toString(c.get(Calendar.DAY_OF_MONTH));

		if (month.length()==1)
			month="0"+month;
		if (day.length()==1)
			day="0"+day;

		String curDate=year+month+day;

		try
		{
			schedule_db=SQLiteDatabase.openDatabase(m_strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e)
		{
		}

		if (schedule_db!=null)
		{
			ContentValues values=new ContentValues();
			if (repeat.equals("1"))
			{
				if (bSchedule)
				{
					schedule_db.delete("schedule_table", "date=? AND time=?", new String[] {pDate, pTime});
				} else
				{
					schedule_db.delete("alarm_table", "date=? AND time=?", new String[] {pDate, pTime});
				}
			} else
			{
				// The next date is counted from today, not from pDate: "2" adds a day, "3" a month
				// and "4" a year. Any other value keeps today's date, which the last_notify check
				// then holds back until tomorrow.
				if (repeat.equals("2"))
				{
					day=Integer.toString(Integer.parseInt(day)+1);
				} else if (repeat.equals("3"))
				{
					month=Integer.toString(Integer.parseInt(month)+1);
				} else if (repeat.equals("4"))
				{
					year=Integer.toString(Integer.parseInt(year)+1);
				}
				String date=ModifyDate(year, month, day);
				values.put("date", date);
				// Setting last_notify to today stops checkSchedule from treating the row as due
				// again today if its new date is still today.
				values.put("last_notify", curDate);
				if (bSchedule)
				{
					schedule_db.update("schedule_table", values, "date=? AND time=?", new String[] {pDate, pTime});
				} else
				{
					schedule_db.update("alarm_table", values, "date=? AND time=?", new String[] {pDate, pTime});
				}
			}
			schedule_db.close();
			schedule_db=null;
		}
	}
}
