/*
 * Lists the device's videos from the MediaStore with thumbnails, copies the tapped one into shared
 * fields of the application object (and, unless app.bVideoList is set, into append.db), then hands
 * off to VideoView. While the screen is open, the repeating AlarmManager broadcast is cancelled
 * and a one-shot Timer1 polls instead. Each tick runs checkSchedule on the UI thread, which either
 * starts AlarmAction for a due, active schedule or alarm entry, or passes the entry to UpdateDB
 * and arms Timer1 again. bEnd records a deliberate exit: back, a chosen video or a started
 * AlarmAction sets it, and onStop re-arms the broadcast alarm only while it is false. UpdateDB
 * writes schedule.db and mirrors the change into app.scheduleList or app.alarmList.
 */
package com.pribevex.ensilo;

import android.app.Activity;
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
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VideoList extends Activity {
	ListView list;
	Button btnBack;
	int deviceWidth, deviceHeight;
	EnSiloApp app = null;
	SQLiteDatabase append_db = null;
	SQLiteDatabase schedule_db = null;
	/**
	 * Filled by updateVideos, which appends without clearing; onStop empties it. List positions
	 * index straight into it, so it must keep the sorted order the adapter was built from.
	 */
	ArrayList<VideoInfo> videolist = new ArrayList<VideoInfo>();
	Context mContext;
	boolean bEnd = false;
	/**
	 * One-shot poll timer, non-null only while a tick is pending; Timer1_Tick and onStop both null
	 * it, which is how a late tick knows to do nothing.
	 */
	Timer Timer1 = null;
	/**
	 * Static, so it is shared by every instance and reused by every getBitmapImage call; each call
	 * sets inJustDecodeBounds and inSampleSize before decoding.
	 */
	private final static BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    private final static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    /**
     * Base for album-art lookups; the album id is appended as the last path segment.
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    private static String TAG = "VideoList";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_list);

		// Cancels the repeating broadcast that an earlier onStop may have armed, so it does not
		// keep firing alongside Timer1 while this screen is up.
		stopAlarm();
		
		// Screen height drives the row thumbnail size in the adapter's getView.
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
        
        app = (EnSiloApp) getApplicationContext();
        mContext = this;
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				CustomLog.v("", "btnAct pressed");
				// Marks a deliberate exit so onStop skips setAlarm; bTurnOnListening is set on the
				// shared app object for other screens to read.
				bEnd = true;
				app.bTurnOnListening = true;
				finish();
			}
		});
        
		updateVideos();
		
		// Starts the poll loop: after app.scheduleTime ms checkSchedule runs, and it arms the
		// timer again itself unless it starts AlarmAction.
		setTimer1();
	}
	
	/**
	 * Returns null for a negative album id, when the art entry has no file (the
	 * FileNotFoundException is swallowed) or when decoding fails; an opened stream is closed on
	 * every path.
	 */
	public Bitmap getArtwork(Context context, int album_id) {
        Bitmap b=null;
        if (album_id < 0) {
            return b;
        }
        
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                b = BitmapFactory.decodeStream(in, null, sBitmapOptions);
            } catch (FileNotFoundException ex) {
                //The album art thumbnail does not exist.
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
        return b;
    }
	
	/**
	 * Reads every external video row, builds a VideoInfo per row and attaches a sorted adapter to
	 * the list view. A null cursor or an empty table adds nothing, giving an empty list; calling
	 * it again before onStop clears videolist would add each video a second time.
	 */
	public void updateVideos() {    
		String[] projection = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DISPLAY_NAME,
	            MediaStore.Video.Media.TITLE,
	            MediaStore.Video.Media.DURATION,
	            MediaStore.Video.Media.DATA
	    };
		
		ContentResolver resolver = this.getContentResolver();
	    Cursor cursor = resolver.query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		int nTotal=0;
	    if (cursor != null && cursor.moveToFirst()) {
	    	do {
	    		// The id is kept as a decimal string; getView parses it back for the thumbnail
	    		// lookup and the click handler stores it in app.albumID.
	    		long id = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID));
	            int col = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DATA);
	    		String filepath = cursor.getString(col);
	            col = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DISPLAY_NAME);
	    		String filename = cursor.getString(col);
	    		col = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.DURATION);
	    		String duration = cursor.getString(col);
	            col = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Video.Media.TITLE);
	    		String title = cursor.getString(col);
	    		
	    		// Removes every "[mv]" occurrence and then trims, so "Song [mv]" becomes "Song".
	    		title = title.replace("[mv]", "").trim();
	    		
	    		VideoInfo video = new VideoInfo();
	    		video.strID = String.format("%d", id );
	    		video.title = title;
	    		video.filename = filename;
	    		video.filepath = filepath;
	    		video.duration = duration;
	    		videolist.add(video);
	    		nTotal++;
	    	} while (cursor.moveToNext());
	    		
	    	cursor.close();
	    } else if (cursor != null) {
	    	cursor.close();
	    }
	    
	    CustomLog.v("", "----------------> total="+nTotal);

		// Sorting before the adapter is attached keeps adapter positions equal to videolist
		// indices, which the click listener relies on.
		Collections.sort(videolist, VideoInfo.ALPHA_COMPARATOR);		    
	    list = (ListView) findViewById(R.id.list);

	    VideoInfoAdapter m_adapter = new VideoInfoAdapter(VideoList.this, R.layout.music_row, videolist);
		list.setAdapter(m_adapter);
		
		list.setOnItemClickListener(new ListViewItemClickListener());
	}

	/**
	 * Holds the same list object as videolist, so clearing videolist in onStop also empties what
	 * the adapter shows.
	 */
	private class VideoInfoAdapter extends ArrayAdapter<VideoInfo> {
		private ArrayList<VideoInfo> items;
		
		public VideoInfoAdapter(Context context, int textViewResourceId, ArrayList<VideoInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// The row image side scales with screen height from 73 px at a 760 px baseline: a 1520
			// px tall screen gives ratio 2.0 and a 146 px square.
			double ratio=deviceHeight/760.0;
			double dval=73*ratio;			
			int height = (int)dval;
			
			// Reuses convertView when given, otherwise inflates video_row; every call sets a new
			// image, so a recycled row never keeps the previous row's thumbnail.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.video_row, null);
			}
			
			VideoInfo video = items.get(position);
						
			if (video!= null) {
				ImageView back = (ImageView) v.findViewById(R.id.imgView);
				ViewGroup.LayoutParams lparam = back.getLayoutParams(); 
				lparam.height = height;
				lparam.width = height;
				back.setLayoutParams(lparam);
				boolean bFound=false;

				String str = video.strID;
				CustomLog.v("", "-------------> pos="+position+", str="+str);
				if (str.length() > 0) {
					// strID is the MediaStore video id written as decimal in updateVideos.
					int idNum = Integer.parseInt(str);
					CustomLog.v("", "--------------> idNum="+idNum);
					ContentResolver crThumb = getContentResolver();
					BitmapFactory.Options options = new BitmapFactory.Options();  
					options.inSampleSize = 1;  
					// Null when MediaStore yields no micro thumbnail for that id, which falls
					// through to the default image.
					Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(crThumb, idNum, MediaStore.Video.Thumbnails.MICRO_KIND, options);
					if (curThumb != null) {
						bFound=true;
						back.setImageBitmap(curThumb);
					}
				}
				
				// Covers both an empty strID and a missing thumbnail.
				if (!bFound) {
					Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.album_defult);
					back.setImageBitmap(myBitmap);
				}

				TextView tt = (TextView) v.findViewById(R.id.textSong);
				if (tt != null) {
					String text = video.title; 
					tt.setText(text);
				}

			}
			return v;
		}
	}
	
	/**
	 * Maps the tapped position straight into videolist, copies that video into shared app fields,
	 * then replaces this activity with VideoView.
	 */
	private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CustomLog.v("", "position="+position);
			VideoInfo video = videolist.get(position);
			app.singer = "";
			app.song = video.title;
			app.albumID = video.strID;
			app.filePath = video.filepath;
			
			CustomLog.v(TAG, "-----> strEnglish="+app.strEnglish+", song="+app.song+", path="+app.filePath);
			// Only when app.bVideoList is false is the choice, keyed by app.strEnglish, written to
			// append.db.
			if (!app.bVideoList)
				SaveData(app.strEnglish, app.song, app.filePath);
			
			Intent intent = new Intent(VideoList.this, VideoView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			// Zero transitions together with FLAG_ACTIVITY_NO_ANIMATION make the switch instant.
			overridePendingTransition(0, 0);
			
			// Set so the onStop that follows finish does not re-arm the broadcast alarm.
			bEnd = true;
			finish();
		}
    }
	
    /**
     * Inserts one row of type 3 into append_table: the upper-cased key goes in korean, the title
     * in app_name and the file path in package_name. The path is the files directory with "files"
     * replaced by "database". An open failure is swallowed and nothing is written; on success the
     * handle is closed and cleared, so onStop finds no open database.
     */
    public void SaveData(String strKorean, String song, String filePath) {
		// Needs a non-null strKorean, so app.strEnglish must be set before a tap while bVideoList
		// is false.
		strKorean = strKorean.toUpperCase();
		
		String m_strDatabase = this.getFilesDir().getAbsolutePath().replace("files", "database");
		String strDBPath = String.format("%s/append.db", m_strDatabase);
		
		try {
			append_db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception ex) {
		}
		
		if (append_db != null) {
			ContentValues values = new ContentValues();
			values.put("id", 0);
			values.put("type", 3);
			values.put("korean", strKorean);
			values.put("app_name", song);
			values.put("package_name", filePath);
			append_db.beginTransaction();
			append_db.insert("append_table", null, values);
			append_db.setTransactionSuccessful();
			append_db.endTransaction();
			append_db.close();
			append_db = null;
		}
	}
    
    /**
     * Decodes album art to exactly w by h in three steps: a bounds-only decode to pick a
     * power-of-two sample size, the real decode at that size, then a final scale if the size still
     * differs. Any failure, including a missing file, returns null.
     */
    public Bitmap getBitmapImage(int id, int w, int h) {
        ContentResolver res = mContext.getContentResolver();
        Bitmap b = null;
        Uri uri = ContentUris.withAppendedId(sArtworkUri, id);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                fd = res.openFileDescriptor(uri, "r");
                int sampleSize = 1;

                // Compute the closest power-of-two scale factor and pass that to sBitmapOptionsCache.inSampleSize, which will
                // result in faster decoding and better quality
                sBitmapOptionsCache.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
                // Example with a 1000x800 source and w=h=100: 500x400 passes so sampleSize becomes
                // 2 (250x200), which passes so it becomes 4 (125x100), which stops because 100 is
                // not above h. The decode then gives 250x200, scaled to 100x100.
                int nextWidth = sBitmapOptionsCache.outWidth >> 1;
                int nextHeight = sBitmapOptionsCache.outHeight >> 1;
                // Doubling stops as soon as halving again would bring either side to or below its
                // target.
                while (nextWidth > w && nextHeight > h) {
                    sampleSize <<= 1;
                    nextWidth >>= 1;
                    nextHeight >>= 1;
                }

                sBitmapOptionsCache.inSampleSize = sampleSize;
                sBitmapOptionsCache.inJustDecodeBounds = false;
                b = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);

                if (b != null) {
                    // finally rescale to exactly the size we need
                    if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
                        Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
                        // The intermediate bitmap is recycled once the scaled copy exists.
                        b.recycle();
                        b = tmp;
                    }
                }
            } catch (FileNotFoundException e) {
                b = null;
            } catch (Exception e) {
                b = null;
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return b;
    }
    
    /**
     * Arms a repeating wakeup broadcast to AlarmCallService, first after app.scheduleTime ms of
     * elapsed time and then every app.scheduleTime ms. It uses request code 0 and the same Intent
     * as stopAlarm, which is what lets stopAlarm match and cancel it.
     */
    public void setAlarm() {
    	CustomLog.v("AppList","---------------- setAlarm -----------------");
        Intent intent = new Intent(this, AlarmCallService.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        // 알람이 처음 발생할 시간을 결정한다. 현재 시간의 scheduleTime 후
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += app.scheduleTime;

        // 알람이 발생할 반복 주기를 결정한다. scheduleTime 주기로.
        long interval = app.scheduleTime;
        
        // 알람을 등록한다. ELAPSED_REALTIME_WAKEUP 은 부팅 후 경과 시간 기준으로 wake 시킨다.
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);        
    }
    
    /**
     * Builds an equal PendingIntent and cancels it; when nothing is armed the cancel has no
     * effect.
     */
    public void stopAlarm() {
    	CustomLog.v("AppList","---------------- stopAlarm -----------------");
        Intent intent = new Intent(this, AlarmCallService.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(sender); // 알람매니저로 하여금 intent(sender)를 발생하도록 취소 요청한다.        
    }
    
	/**
	 * Schedules a single run, not a repeating one; polling continues only because checkSchedule
	 * calls this again on its non-firing paths. The TimerTask runs on the Timer's own thread.
	 */
	public void setTimer1() {
		Timer1=new Timer();
		Timer1.schedule(new TimerTask(){
			@Override
			public void run() {
				Timer1Method();
		    	}
		    }, app.scheduleTime);
	}
	
    private void Timer1Method() {  
        // checkSchedule starts activities and touches UI state, so the tick is moved onto the main
        // thread.
        this.runOnUiThread(Timer1_Tick);  
	}
    
	/**
	 * Cancelling the spent Timer ends its thread, and nulling the field before checkSchedule lets
	 * setTimer1 install a fresh one.
	 */
	private Runnable Timer1_Tick = new Runnable() {
 		public void run() {
 			if (Timer1 != null) {
 				Timer1.cancel();
 				Timer1=null;
 				// A tick posted just before onStop finds the field cleared and checks nothing.
 				checkSchedule();
 			}
 		}
	};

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
    public void onBackPressed() {
    	// Same deliberate-exit handling as the back button.
    	bEnd = true;
		app.bTurnOnListening = true;
    	finish();
    }

	/**
	 * Any stop ends the activity: the timer is cancelled, the list emptied and finish called. When
	 * the stop was not deliberate (bEnd false, for example the user switched away), setAlarm hands
	 * polling to the broadcast alarm.
	 */
	@Override
    protected void onStop() {         
        super.onStop();
        
        if (Timer1 != null) {
			Timer1.cancel();
			Timer1=null;
		}
        
        videolist.clear();
        
        if (append_db != null)
			append_db.close();

        if (!bEnd) {
        	setAlarm();
        }
        
        finish();
    }
    
    /**
     * Finds the first due entry, scanning app.scheduleList and, only if nothing there is due,
     * app.alarmList. An entry is due when notify is "N" and its yyyymmdd date is before today, or
     * is today with an hhmm time at or before now and last_notify not today. A due, active entry
     * is saved to action_table and AlarmAction is started; a due, inactive one goes to UpdateDB
     * and polling resumes; with nothing due, polling resumes.
     */
    public void checkSchedule() {
		boolean bFound=false;
		boolean bActive=true;
		
		String date="", time="", dayofweek="";
		String mon, tue, wed, thu, fri, sat, sun;
		String active;
		String content="", type="", repeat="", notify="";
		String last_notify="";
		
		//현재시간
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
		String month = Integer.toString(c.get(Calendar.MONTH) + 1);
		String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
		String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
		String min = Integer.toString(c.get(Calendar.MINUTE));
		
		// Zero-padding makes the strings comparable as integers: 9:05 becomes "0905" and parses to
		// 905, so an entry at "0900" (900) counts as reached.
		if (month.length() == 1) month = "0"+month;
		if (day.length() == 1) day = "0"+day;
		if (hour.length() == 1) hour = "0"+hour;
		if (min.length() == 1) min = "0"+min;
		
		String cur_date = year+month+day;
		CustomLog.v("", "date="+cur_date);
		
		String cur_time = hour+min;
		CustomLog.v("", "time="+cur_time);
		
		// date, time and last_notify must be numeric strings for each entry examined, or parseInt
		// throws and the tick ends without re-arming the timer.
		for (int i = 0; i < app.scheduleList.size(); i++) {
			date = app.scheduleList.get(i).get("date").toString();
			time = app.scheduleList.get(i).get("time").toString();
			dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
			content = app.scheduleList.get(i).get("content").toString();
			type = app.scheduleList.get(i).get("type").toString();
			repeat = app.scheduleList.get(i).get("repeat").toString();			
			notify = app.scheduleList.get(i).get("notify").toString();
			last_notify = app.scheduleList.get(i).get("last_notify").toString();

			active = app.scheduleList.get(i).get("active").toString();
			
			// Anything other than "N" counts as active.
			bActive = active.equals("N")?false:true;

			// A due repeat "1" entry is removed from the in-memory list. Each remove(i) is
			// followed by the break below, so the index shift skips nothing, and the locals keep
			// the removed entry's values.
			if (repeat.equals("1")) {
				if (notify.equals("N")) {
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);
					if (dt < cur_dt) {
						bFound=true;
						app.scheduleList.remove(i);
					} else if (dt == cur_dt) {
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);
						if (tm <= cur_tm) {
							int last = Integer.parseInt(last_notify);
							if (last != cur_dt) {
								bFound=true;
								app.scheduleList.remove(i);
							}
						}
					}
				}
			} else {
				if (notify.equals("N")) {
					int dt = Integer.parseInt(date);
					int cur_dt = Integer.parseInt(cur_date);
					if (dt < cur_dt) {
						bFound=true;
					} else if (dt == cur_dt) {
						int tm = Integer.parseInt(time);
						int cur_tm = Integer.parseInt(cur_time);
						if (tm <= cur_tm) {
							int last = Integer.parseInt(last_notify);
							if (last != cur_dt) {
								bFound=true;
							}
						}
					}
				}
			}
			
			if (bFound) {
				break;
			}
		}
		
		boolean bWeekDayActive=true;
		if (!bFound) {
			
			for (int i = 0; i < app.alarmList.size(); i++) {
				// Reset per entry so a weekday veto from an earlier entry that was not due cannot
				// carry over to the one that is found.
				bWeekDayActive=true;
				
				date = app.alarmList.get(i).get("date").toString();
				time = app.alarmList.get(i).get("time").toString();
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
				
				bActive = active.equals("N")?false:true;

				if (repeat.equals("1")) {
					if (notify.equals("N")) {
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if (dt < cur_dt) {
							bFound=true;
							app.alarmList.remove(i);
						} else if(dt == cur_dt) {
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							if (tm <= cur_tm) {
								int last = Integer.parseInt(last_notify);
								if (last != cur_dt) {
									bFound=true;
									app.alarmList.remove(i);
								}
							}
						}
					}
				} else {
					if (notify.equals("N")) {
						// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so "1"
						// checks the sun flag. Only alarms whose repeat is not "1" read these
						// flags; "N" for today makes a due alarm count as inactive.
						if (cur_dayofweek.equals("1")) {
							if (sun.equals("N"))
								bWeekDayActive=false;
						} else if (cur_dayofweek.equals("2")) {
							if (mon.equals("N"))
								bWeekDayActive=false;
						} else if (cur_dayofweek.equals("3")) {
							if (tue.equals("N"))
								bWeekDayActive=false;
						} else if (cur_dayofweek.equals("4")) {
							if (wed.equals("N"))
								bWeekDayActive=false;
						} else if (cur_dayofweek.equals("5")) {
							if (thu.equals("N"))
								bWeekDayActive=false;
						} else if (cur_dayofweek.equals("6")) {
							if (fri.equals("N"))
								bWeekDayActive=false;
						} else if (cur_dayofweek.equals("7")) {
							if (sat.equals("N"))
								bWeekDayActive=false;
						}
						
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if (dt < cur_dt) {
							bFound=true;
						} else if (dt == cur_dt) {
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							if (tm <= cur_tm) {
								int last = Integer.parseInt(last_notify);
								if (last != cur_dt) {
									bFound=true;
								}
							}
						}
					}
				}
				
				if (bFound) {
					break;
				}
			}
			
			if (bFound) {
				// A due alarm vetoed for today is not fired but still goes to UpdateDB, so its
				// date moves on and last_notify becomes today before the next tick.
				if (!bWeekDayActive) bActive=false;
				
				if (bActive) {
					// bEnd keeps onStop from re-arming the broadcast alarm once AlarmAction covers
					// this screen; Timer1 is not re-armed on this path.
					bEnd = true;
					SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);					
					
					Intent intent = new Intent(this, AlarmAction.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					UpdateDB(date, time, repeat, false);
					setTimer1();
				}
			} else {
				setTimer1();
			}
		} else {
			// Reached when the schedule loop found a due entry; bActive and the locals still hold
			// that entry.
			if (bActive) {
				bEnd = true;
				SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
				
				Intent intent = new Intent(this, AlarmAction.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			} else {
				UpdateDB(date, time, repeat, true);
				setTimer1();
			}
		}
		
	}
    
	/**
	 * Rows are keyed by date and time. repeat "1" deletes the row. "2", "3" and "4" move the date
	 * forward by a day, month or year counted from today, not from pDate. Today
	 * becomes last_notify. Only the first in-memory entry with the same key is updated to match.
	 */
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule) {
		SQLiteDatabase db=null;
		String year, month, day;
		
		//현재시간을 읽어온다.
		Calendar c = Calendar.getInstance();
		year = Integer.toString(c.get(Calendar.YEAR));
		month = Integer.toString(c.get(Calendar.MONTH) + 1);
		day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		if (month.length() == 1) month="0"+month;
		if (day.length() == 1) day="0"+day;
		// curDate is stored as last_notify; an entry dated today whose last_notify is today no
		// longer counts as due in checkSchedule.
		String curDate = year+month+day;
		
		//Schedule DB 를 Open 한다.
		String strPath = this.getFilesDir().getAbsolutePath();
		String strDatabase = strPath.replace("files", "database");
		String strDBPath = strDatabase + "/schedule.db";
		
		try {
			db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception ex) {
		}
		
		if (db != null) {
			ContentValues values = new ContentValues();
			if (repeat.equals("1")) {
				if (bSchedule)
					db.delete("schedule_table", "date=? AND time=?", new String[]{pDate,pTime});
				else
					db.delete("alarm_table", "date=? AND time=?", new String[]{pDate,pTime});

				CustomLog.v("Alarm", "----------> delete db: date="+pDate+", time="+pTime);
			} else {
				// The incremented field can overflow or lose its padding: day "05" becomes "6" and
				// day 31 becomes "32". ModifyDate re-pads and rolls it into the next month or
				// year. Any other repeat value stores today's date.
				if (repeat.equals("2")) {
					int val = Integer.parseInt(day);
					val++;
					CustomLog.v("Alarm", "-----> updateDB: day="+day+", val="+val);
					day = Integer.toString(val);
				} else if (repeat.equals("3")) {
					int val = Integer.parseInt(month);
					val++;
					month = Integer.toString(val);					
				} else if (repeat.equals("4")) {
					int val = Integer.parseInt(year);
					val++;
					year = Integer.toString(val);					
				}
				
				String date = ModifyDate(year, month, day);
				CustomLog.v("Alarm", "-----> updateDB: date="+date);
				
				values.put("date", date);
				values.put("last_notify", curDate);
				
				if (bSchedule) {
					db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate,pTime});
					//메모리의 목록도 database 와 같게 갱신한다.
					for(int i = 0; i < app.scheduleList.size(); i++) {
						String tmpDate = app.scheduleList.get(i).get("date").toString();
						String tmpTime = app.scheduleList.get(i).get("time").toString();						

						if(tmpDate.equals(pDate) && tmpTime.equals(pTime)) {
							HashMap<String, Object> map = app.scheduleList.get(i);
							map.put("date", date);
							map.put("last_notify", curDate);
							app.scheduleList.set(i, map);
							break;
						}
					}
				} else {
					db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate,pTime});
					//메모리의 목록도 database 와 같게 갱신한다.
					for(int i = 0; i < app.alarmList.size(); i++) {
						String tmpDate = app.alarmList.get(i).get("date").toString();
						String tmpTime = app.alarmList.get(i).get("time").toString();						

						if(tmpDate.equals(pDate) && tmpTime.equals(pTime)) {
							HashMap<String, Object> map = app.alarmList.get(i);
							map.put("date", date);
							map.put("last_notify", curDate);
							app.alarmList.set(i, map);
							break;
						}
					}
				}
			}
			db.close();
		}
		
	}
	
	/**
	 * Returns February's length: && binds tighter than ||, so the test reads (divisible by 4 and
	 * not by 100) or divisible by 400, and a year divisible by 100 but not by 400 gets 28.
	 */
	public int CheckYUN(int year) {
		boolean result;
		result = (year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0);
		if (result)
			return 29;
		else
			return 28;
	}

	/**
	 * month is 1-based and must be 1 to 12; any other value indexes outside the table and throws.
	 */
	public int GetDays(int year, int month) {
		int[] month_days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		int days;
		if (month==2) 
			days = CheckYUN(year);
		else
			days = month_days[month - 1];

		return days;
	}

	/**
	 * Rolls a month or day that may be one step past its limit and returns zero-padded yyyymmdd.
	 * Each field rolls at most once, matching the single-step increments from UpdateDB. Example:
	 * day 32 in month 12 fails the first check, rolls to day 1 of month 13, and the second check
	 * turns that into month 1 of the next year.
	 */
	public String ModifyDate(String strYear, String strMonth, String strDay) {
		int cur_year,cur_month,cur_day;
		int cur_month_end_day;
		cur_year = Integer.parseInt(strYear);
		cur_month = Integer.parseInt(strMonth);
		cur_day = Integer.parseInt(strDay);

		// a monthly repeat in December arrives here as month 13
		if (cur_month > 12) {
			cur_month = 1;
			cur_year++;
		}

		// The day is checked against the month after the first rollover, so a monthly step from
		// day 31 into a 28-day February gives day 1 of March.
		cur_month_end_day = GetDays(cur_year, cur_month);
		if (cur_day > cur_month_end_day) {
			cur_day = 1;
			cur_month++;
		}

		if (cur_month > 12) {
			cur_month = 1;
			cur_year++;
		}
		
		String date, tstr;

		tstr = Integer.toString(cur_year);
		date = tstr;

		tstr = Integer.toString(cur_month);
		if (tstr.length() == 1) tstr = "0" + tstr;
		date += tstr;

		tstr = Integer.toString(cur_day);
		if (tstr.length() == 1) tstr = "0" + tstr;
		date += tstr;

		return date;
	}
	
    /**
     * Replaces the whole of action_table with one row for the entry about to fire, marked
     * from_service "N". An open failure is swallowed and leaves the table untouched; on success
     * the handle is closed and cleared.
     */
    public void SaveAlarmAction(String date, String time, String dayofweek, String content, String type, String repeat, String notify, String last_notify) {		
		String m_strDatabase = this.getFilesDir().getAbsolutePath().replace("files", "database");
		String strDBPath = String.format("%s/schedule.db", m_strDatabase);
		
		try {
			schedule_db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception ex) {
		}
		
		if (schedule_db != null) {
			//기존 Table 의 내용을 삭제한다.
			schedule_db.delete("action_table", null, null);
			
			ContentValues values = new ContentValues();
			values.put("date", date);
			values.put("time", time);
			values.put("dayofweek", dayofweek);
			values.put("content", content);
			values.put("type", type);
			values.put("repeat", repeat);
			values.put("notify", notify);
			values.put("last_notify", last_notify);
			values.put("from_service", "N");

			schedule_db.beginTransaction();
			schedule_db.insert("action_table", null, values);
			schedule_db.setTransactionSuccessful();
			schedule_db.endTransaction();
			
			schedule_db.close();
			schedule_db = null;
		}
	}
}
