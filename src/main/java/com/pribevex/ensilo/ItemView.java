/*
 * Plays one audio file or, when app.bMusicRelay is set, a run of random tracks from app.songList
 * with no repeats, showing title, artist, album art, elapsed and total time and a seek bar. While
 * it plays, a one-shot Timer1 that checkSchedule re-arms polls app.scheduleList and then
 * app.alarmList for an entry whose date and time have come; an active one is written to
 * action_table and AlarmAction is started, while an inactive one is deleted or rolled forward in
 * schedule.db. Each Timer callback only posts a Runnable with runOnUiThread, so the player, the
 * timer fields and the views are changed from the UI thread. bEnd is the shared exit flag: once it
 * is set, onStop no longer arms the repeating AlarmManager broadcast and onRestart no longer
 * cancels it and restarts polling.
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ItemView extends Activity {

	/**
	 * Application object whose fields carry the current track (song, singer, albumID, filePath),
	 * the track and schedule lists, the poll period scheduleTime and the saved volume curVolume;
	 * this screen reads them and writes back the chosen relay track and edited schedule entries.
	 */
	EnSiloApp app = null;
	Button btnBack;
	Button btnPlay;
	Button btnFForward;
	Button btnFBackward;
	
    SeekBar seekbar = null;
    /**
     * Null whenever no prepared player exists: after Back, a call, completion, onStop or a failed
     * prepare. Every button and tick tests for null before using it.
     */
    MediaPlayer audio_play = null;
    /**
     * True while the play button shows its stop image; the play button flips it, setupPlayer sets
     * it and completion clears it.
     */
    boolean m_bPlay = false;
    /**
     * One-shot timer used only to create the player from the UI thread 10 ms later; playTimer_Tick
     * cancels it and clears the field.
     */
    Timer playTimer;
	TextView txtSong, txtSinger;
	TextView txtTotal, txtCurrent;
	ImageView imgAlbum;
	Context mContext;
	TextView status;
	SQLiteDatabase schedule_db = null;
	ArrayList<AppInfo> m_orders = null;
	/**
	 * Set on every path that closes the screen for good or hands off to AlarmAction; onStop and
	 * onRestart read it to decide whether the repeating alarm is armed or cancelled.
	 */
	boolean bEnd = false;
	
	/**
	 * Timer1 drives the schedule poll, Timer2 the 50 ms pause before the next relay track, and
	 * seekbarTimer the 200 ms position refresh.
	 */
	Timer Timer1 = null;
	Timer Timer2 = null;
	Timer seekbarTimer = null;
	/**
	 * Kept in a field so onDestroy can unregister the same listener object.
	 */
	PhoneStateListener callListener;
	
	private Utilities utils;
	AudioManager audioManager = null;
	 private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	 /**
	  * Each entry holds, under "num", the decimal songList index of a track already played in this
	  * relay run; relayMusic parses these back to ints to reject repeats.
	  */
	 List<HashMap<String, String>> playedList = new ArrayList<HashMap<String, String>>();
	 /**
	  * Base URI of the media store album-art table; getArtwork appends the album id to it.
	  */
	 private static final Uri sArtworkUri = Uri
		        .parse("content://media/external/audio/albumart");
    private final String TAG = "ItemView";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_view);
		
		// 알람 Stop
		stopAlarm();

		app = (EnSiloApp) getApplicationContext();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Restores the saved music volume; every exit path below sets the stream back to 0.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, app.curVolume, 0);
		mContext = this;
		
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		utils = new Utilities(); 
		txtSong = (TextView) findViewById(R.id.txtSong);
		txtSinger = (TextView) findViewById(R.id.txtSinger);
		txtTotal = (TextView) findViewById(R.id.txtTotal);
		txtCurrent = (TextView) findViewById(R.id.txtCurrent);
		imgAlbum = (ImageView) findViewById(R.id.large_album);
		txtSong.setText(app.song);
		txtSinger.setText(app.singer);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CustomLog.v("", "btnBack pressed");
				
				// Mutes the music stream and sets bEnd so that the onStop that follows finish does
				// not arm the alarm again.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				app.bTurnOnListening = true;
				bEnd = true;
				
				// Stopping and releasing before finish leaves audio_play null, so onStop and the
				// seek ticks find no player.
				if (audio_play != null) 
				{
					audio_play.stop();
					audio_play.release();
					audio_play = null;
				}	
				
				finish();				
			}
		}); 		
		
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CustomLog.v("", "btnPlay pressed");
				
				// The button toggles: pause keeps the prepared player so that start resumes from
				// the same position.
				if( m_bPlay ) {
					if (audio_play != null) {
					   audio_play.pause();
					} 
					m_bPlay = false;
					btnPlay.setBackgroundResource(R.drawable.bl_play);
				}
				else {
					// audio_play is null after a track completes, so play builds a new player from
					// app.filePath.
					if (audio_play != null) {
					   audio_play.start();
					} 
					else {
						// Goes through the same 10 ms timer path as onCreate, so setupPlayer
						// always runs from playTimer_Tick.
						setPlayTimer();
					}
					m_bPlay = true;
					btnPlay.setBackgroundResource(R.drawable.bl_stop);
				}					
			}
		}); 	
		
		btnFForward = (Button) findViewById(R.id.btnFForward);
		btnFForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   if (audio_play != null) 
			   {
				   // With a bar maximum of 100, a progress of 70 becomes 90, and on a 200000 ms
				   // track the player seeks to 0.9 × 200000 = 180000 ms.
				   int currentPosition = seekbar.getProgress();
				   // step forward by 20 on the progress scale
				   currentPosition += 20;
				   if( currentPosition >= 100) {
					   currentPosition = 100;
				   }
				   int totalDuration = audio_play.getDuration();
				   // The progress is turned into a fraction of the bar's maximum and then into
				   // milliseconds of the track.
				   double tRatio = (double)currentPosition / (double)seekbar.getMax();
				   int newPosition = (int)(totalDuration * tRatio);
				   audio_play.seekTo(newPosition);			
			   }					
			}
		}); 	

		btnFBackward = (Button) findViewById(R.id.btnFBackward);
		btnFBackward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   if (audio_play != null) 
			   {
				   int currentPosition = seekbar.getProgress();
				   // step backward by 20 on the progress scale
				   currentPosition -= 20;
				   if( currentPosition <= 0) {
					   // Clamped at 0 so a jump back near the start seeks to the beginning and
					   // never to a negative position.
					   currentPosition = 0;
				   }
				   int totalDuration = audio_play.getDuration();
				   double tRatio = (double)currentPosition / (double)seekbar.getMax();
				   int newPosition = (int)(totalDuration * tRatio);
				   audio_play.seekTo(newPosition);			
			   }					
			}
		}); 		
		
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		status = (TextView) findViewById(R.id.status);		
        seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}
    		 
    		 @Override
    		 public void onStopTrackingTouch(SeekBar seekBar) {
    		 }
    		 
    		 @Override
    		 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			 // Only drags by the user seek; seekbarTimer_Tick calls setProgress every 200 ms,
    			 // which also fires this callback with fromUser false, and seeking on those calls
    			 // would keep moving the playback position.
    			 if (audio_play != null && fromUser) 
    			 { 
    			     int totalDuration = audio_play.getDuration();
    				 double tRatio = (double)progress / (double)seekBar.getMax();
    	             int newPosition = (int)(totalDuration * tRatio);
    	             audio_play.seekTo(newPosition);			 
    			 }
    		 }  				
		});
        
        
		TelephonyManager telMgr =
	  	          (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The listener is kept in callListener and registered for call-state changes only, so
		// onDestroy can remove it.
		telMgr.listen(callListener = new PhoneStateListener()
	  	          {
	  	             @Override
	  	             public void onCallStateChanged(int state, String incomingNumber)
	  	             {
	  	                switch (state)
	  	                {
	  	                   case TelephonyManager.CALL_STATE_RINGING:
	  	                	   // An incoming ring ends playback and closes the screen as Back
	  	                	   // does, but leaves the stream volume as it is.
	  	                	   app.bTurnOnListening = true;
	  	                	   bEnd = true;
			  		           if (audio_play != null) 
			  		           {
			  		               audio_play.stop();
			  		        	   audio_play.release();		  		        	
			  		        	   audio_play = null;
			  		           }		
	  	                	   finish();
	  	                      break;
	  	                   // Off-hook and idle states change nothing here.
	  	                   case TelephonyManager.CALL_STATE_OFFHOOK:
	  	                      break;

	  	                   case TelephonyManager.CALL_STATE_IDLE:
	  	                      break;
	  	                }
	  	             }
	  	          }	  	          
	  	          ,PhoneStateListener.LISTEN_CALL_STATE);		
		
		
		CustomLog.v("ItemView", "-----> onCreate: app.bMusicRelay=" + app.bMusicRelay);
		playedList.clear();
		// The first relay track is also random. Its index goes into playedList so relayMusic will
		// not pick it again.
		if( app.bMusicRelay ) {
		    int count = app.songList.size();
		    Random random = new Random();
		    // nextInt(count) returns an index from 0 to count - 1.
		    int num = random.nextInt(count);

		    // The chosen track overwrites the app fields before the artwork lookup and the player
		    // read them, so the views are set again further down.
		    app.singer = app.songList.get(num).get("singer").toString();
		    app.song = app.songList.get(num).get("song").toString();
		    app.albumID = app.songList.get(num).get("albumID").toString();
		    app.filePath = app.songList.get(num).get("filePath").toString();
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("num", String.format("%d", num));			
			playedList.add(item);
		}
		
		boolean bFound = false;
		// albumID must parse as an int, or parseInt throws; getArtwork returns null for a negative
		// id or an album without art, and the bundled cd image is shown instead.
		int idNum = Integer.parseInt(app.albumID);
		Bitmap bm = getArtwork(mContext, idNum);
		if (bm != null)
		{
			bFound = true;
			imgAlbum.setImageBitmap(bm);
		}
		
	    if (!bFound) 
	    {
 		    Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cd);
		    imgAlbum.setImageBitmap(myBitmap);
	    }
		txtSong.setText(app.song);
		txtSinger.setText(app.singer);
		
		// The player starts 10 ms later on the UI thread, and the schedule poll begins after
		// app.scheduleTime ms.
		setPlayTimer();
		setTimer1();
	}
	
	
	/**
	 * Picks the next unplayed random track, or closes the screen when none can be found; it is
	 * called only from Timer2_Tick after a relay track completes.
	 */
	public void relayMusic()
	{
		// bFound starts true only to enter the loop; each pass sets it false before drawing.
		boolean bFound = true;
		boolean bAllEnd = false;
	    Random random = new Random();
	    int num = 0;
	    int size = playedList.size();
	    int count = app.songList.size();
	    int loop_count = 0;
	    
	    // Draws random indexes until one is not yet in playedList. Each repeat costs one try, and
	    // after size + 100 tries (105 once 5 songs have played) the relay counts as exhausted and
	    // the screen closes.
	    while( bFound )
	    {
	    	// Once every song has been played, every draw is a repeat, so the run ends only
	    	// through this limit; with unplayed songs left the limit can also be reached by
	    	// chance, with odds of (size / count) raised to size + 100.
	    	if( loop_count < size + 100 )
	    	{
	    		bFound = false;
			    // app.songList must not be empty, because Random.nextInt throws
			    // IllegalArgumentException for a bound of zero. The same holds for the first pick
			    // in onCreate.
			    num = random.nextInt(count);
	    		
		    	 for( int i=0; i<size; i++ ) 
				   {
					   int val = Integer.parseInt(playedList.get(i).get("num").toString());
					   if( val == num )
					   {
						   bFound = true;
						   break;
					   }
				   }	
		    	 
		    	 if( bFound )
		    	 {
		    		 loop_count++;
		    	 }
		    	 else
		    	 {
		    		 break;
		    	 }	    		
	    	}
	    	else
	    	{
	    		 bAllEnd = true;
	    		 break;
	    	}
	    }
	    
	    
	    // Exhausted relay: the screen mutes, clears the played list, frees any player and closes
	    // with bEnd set.
	    if( bAllEnd )
	    {
	    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	    	app.bTurnOnListening = true;
	    	bEnd = true;
	    	playedList.clear();
	        if (audio_play != null) 
	        {
	            audio_play.stop();
	            audio_play.release();		  		        	
	            audio_play = null;
	        }	        			
		    finish();
	    }
	    else if( num > -1 )
	    {
		    app.singer = app.songList.get(num).get("singer").toString();
		    app.song = app.songList.get(num).get("song").toString();
		    app.albumID = app.songList.get(num).get("albumID").toString();
		    app.filePath = app.songList.get(num).get("filePath").toString();
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("num", String.format("%d", num));			
			// The new index is stored as text under "num", in the same form the loop parses.
			playedList.add(item);
		    
			int idNum = Integer.parseInt(app.albumID);
			Bitmap bm = getArtwork(mContext, idNum);
			if (bm != null)
			{
				// bFound is false here, because the loop only breaks after a draw that matched
				// nothing, so it is reused as the artwork-found flag.
				bFound = true;
			    imgAlbum.setImageBitmap(bm);
			}
			
		    if (!bFound) 
		    {
	 		    Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cd);
			    imgAlbum.setImageBitmap(myBitmap);
		    }
			txtSong.setText(app.song);
			txtSinger.setText(app.singer);
			// A fresh player is built 10 ms later from the updated app.filePath.
			setPlayTimer();
	    }	    
	    else
	    {
	    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	    	app.bTurnOnListening = true;
	    	bEnd = true;
	        finish();
	    }	    
	}

	
    public void setPlayTimer()
    {
		playTimer = new Timer();
		playTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				playTimerMethod();
			}
		}, 10);   	
    }
    
	
	 /**
	  * Opens the album-art entry for the id as a stream and decodes it with the shared options; a
	  * missing entry throws FileNotFoundException, which is caught, so the method returns null and
	  * callers fall back to the default image.
	  */
	 public Bitmap getArtwork(Context context, int album_id) {

		    Bitmap bitmap = null;
		    // only a valid album id has album art in the media store
		    if (album_id >= 0) {
		        ContentResolver res = context.getContentResolver();
		        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		        if (uri != null) {
		          InputStream in = null;
		          try {
		            in = res.openInputStream(uri);
		            // decodeStream can itself return null for data it cannot decode, which callers
		            // handle like missing art.
		            bitmap = BitmapFactory.decodeStream(in, null, sBitmapOptions);
		          } catch (FileNotFoundException ex) {
		          } finally {
		            // The stream is closed in finally on both the success and the missing-file
		            // path, and an IOException on close is ignored.
		            try {
		              if (in != null) {
		                in.close();
		              }
		            } catch (IOException ex) {
		          }
		        }
		      }
		    }
		    return bitmap;
		 }	
	
	private void playTimerMethod()
	{
		
		// Timer callbacks run off the UI thread, so the work is posted to it.
		this.runOnUiThread(playTimer_Tick);
	}	
	
	private Runnable playTimer_Tick = new Runnable() {
		public void run() {
			//This method runs in the same thread as the UI.
            playTimer.cancel();
            playTimer = null;
            setupPlayer();
		}
	};	
	
	/**
	 * Creates, prepares synchronously and starts a player for app.filePath, then starts the
	 * position refresh. Each caller reaches it with audio_play null: onCreate, the play button
	 * only when no player exists, and relayMusic after completion has cleared it.
	 */
	public void setupPlayer() {
		try
		{
			audio_play = new MediaPlayer();
			audio_play.setDataSource(app.filePath);
			audio_play.prepare();
			
			audio_play.setOnCompletionListener(new OnCompletionListener() 
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                	// The completed player is released and the field cleared, so the buttons treat
                	// the track as gone and the play button builds a new player.
                	mediaPlayer.release();
                	audio_play = null;
        			m_bPlay = false;
        			btnPlay.setBackgroundResource(R.drawable.bl_play);
                	
                	// The refresh timer is stopped with the player; setupPlayer starts a new one
                	// for the next track.
                	if( seekbarTimer != null ) {
                		seekbarTimer.cancel();
                		seekbarTimer = null;
                	}
        			
                	// Relay goes on through Timer2, which waits 50 ms and then calls relayMusic on
                	// the UI thread; without relay the screen mutes and closes with bEnd set.
                	if( app.bMusicRelay ) {
                		setTimer2();
                	}
                	else
                	{
                		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                		app.bTurnOnListening = true;
                		bEnd = true;
                		finish();
                	}        			
                }
            });			
			audio_play.setLooping(false);
			audio_play.start();
			m_bPlay = true;
			setSeekBarTimer();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
			// a missing or unreadable file leaves no unprepared player for the buttons
			audio_play.release();
			audio_play = null;
		}
	}

	public void setSeekBarTimer() { 
		// refresh the playback position display every 200 ms
    	
		seekbarTimer = new Timer();
		// First run after 200 ms, then every 200 ms until completion or onStop cancels it; each
		// call makes a new Timer, so it is started once per player.
		seekbarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				seekbarTimerMethod();
			}
		}, 200, 200);
	}
	
	private void seekbarTimerMethod() {
		this.runOnUiThread(seekbarTimer_Tick);
	}
	
	private Runnable seekbarTimer_Tick = new Runnable() {
		public void run() {
			//This method runs in the same thread as the UI.

	           if (audio_play != null) 
	           { 
	    	      // The bar is refreshed from the player's own duration and position, and the
	    	      // resulting setProgress call does not seek because fromUser is false.
	    	      long totalDuration = audio_play.getDuration();
	    	      long currentDuration = audio_play.getCurrentPosition();
	    	 
	    	      // Displaying Total Duration time
	    	      txtTotal.setText(utils.milliSecondsToTimer(totalDuration));
	    	      // Displaying time completed playing
	    	      txtCurrent.setText(utils.milliSecondsToTimer(currentDuration));
	    	      
	    	      //Updating progress bar
	    	      int progress = utils.getProgressPercentage(currentDuration, totalDuration);
	    	      seekbar.setProgress(progress);    	       
	           }			
		}
	};		
	
	
	private Runnable Timer1_Tick = new Runnable() {
		public void run() {
			//This method runs in the same thread as the UI.
			if( Timer1 != null )
			{
				Timer1.cancel();
				Timer1 = null;
				// A tick posted just before onStop finds the field cleared and checks nothing.
				checkSchedule();
			}
		}
	};		
	
	private Runnable Timer2_Tick = new Runnable() {
		public void run() {
			//This method runs in the same thread as the UI.
			if( Timer2 != null )
			{
				Timer2.cancel();
				Timer2 = null;
			}
			
			// relayMusic runs even when the field was already cleared.
			relayMusic();		
		}
	};
	
	
	
	public void setAlarm()
    {
		CustomLog.v("AppList","---------------- setAlarm -----------------");	    
		
		Intent intent = new Intent(this, AlarmCallService.class);			
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += app.scheduleTime; // first alarm after scheduleTime
		
		long interval = app.scheduleTime; // then repeat every scheduleTime
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
    }
	
	public void stopAlarm()
    {
		CustomLog.v("AppList","---------------- stopAlarm -----------------");	    

		Intent intent = new Intent(this, AlarmCallService.class);			
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
    }
	
	/**
	 * Fires once after app.scheduleTime ms; the polling loop continues only because checkSchedule
	 * calls this again.
	 */
	public void setTimer1()
	{
		Timer1 = new Timer();
		Timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer1Method();
			}
		}, app.scheduleTime);
	}
	
	private void Timer1Method() {
		this.runOnUiThread(Timer1_Tick);
	}
	
	/**
	 * Short pause between a relay track's completion and the next pick.
	 */
	public void setTimer2()
	{
		Timer2 = new Timer();
		Timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer2Method();
			}
		}, 50);
	}
	
	private void Timer2Method() {
		this.runOnUiThread(Timer2_Tick);
	}	
	
	
	
    public void checkSchedule()
    {		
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

	    String active = "";
	    String cur_date = "";
	    String cur_time = "";
	    int dt, tm, last, cur_tm, cur_dt;

		Calendar c = Calendar.getInstance();
	    
	    String year = Integer.toString(c.get(Calendar.YEAR));
	    int val = c.get(Calendar.MONTH) + 1;
	    String month = Integer.toString(val);
	    String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));	   
	    String dayofweek = "";
	    String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK) );
	    
	    String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
	    String min = Integer.toString(c.get(Calendar.MINUTE));
	    
	    // Padding makes the strings yyyyMMdd and HHmm, so their parsed ints compare by value: 9:05
	    // becomes "0905", or 905, which is later than an entry time "0830", or 830.
	    if( month.length() == 1 )
	    	month = "0" + month;
	    
	    if( day.length() == 1 )
	    	day = "0" + day;
	    
	    if( hour.length() == 1 )
	    	hour = "0" + hour;
		    
	    if( min.length() == 1 )
	    	min = "0" + min;
	    
	    cur_date = year + month + day;
	    CustomLog.v("", "date=" + cur_date);
	    
	    cur_time = hour + min;
	    CustomLog.v("", "time=" + cur_time);
	    
	    
	    for( int i=0; i<app.scheduleList.size(); i++ )
	    {
	    	date = app.scheduleList.get(i).get("date").toString();
	    	time = app.scheduleList.get(i).get("time").toString();
	    	dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
	    	content = app.scheduleList.get(i).get("content").toString();
	    	type = app.scheduleList.get(i).get("type").toString();
	    	repeat = app.scheduleList.get(i).get("repeat").toString();
	    	notify = app.scheduleList.get(i).get("notify").toString();
	    	last_notify = app.scheduleList.get(i).get("last_notify").toString();
	    	
	    	active = app.scheduleList.get(i).get("active").toString();
	    	// bActive is set on every pass, so after a break it holds the active flag of the entry
	    	// that matched.
	    	if( active.equals("N") )
	    	{
	    		bActive = false;
	    	}
	    	else
	    	{
	    		bActive = true;
	    	}
	    	// A one-time entry ("1") that is due is removed from the in-memory list at once;
	    	// UpdateDB deletes its row only when it is inactive.
	    	if( repeat.equals("1") ) // 일회성
	    	{
	    		if( notify.equals("N") )
	    		{
    			   dt = Integer.parseInt(date);
    			   cur_dt = Integer.parseInt(cur_date);
	    			
    			   if( dt < cur_dt )
    			   {
    				    bFound = true;
    				    // The loop breaks straight after the remove, so the shifted indexes are
    				    // never read.
    				    app.scheduleList.remove(i);
	    				break;
    			   }
    			   else if( dt == cur_dt )
    			   {
	    				tm = Integer.parseInt(time);
	    				cur_tm = Integer.parseInt(cur_time);
	    				
		    			   if( tm <= cur_tm )
		    			   {
		    				   last = Integer.parseInt(last_notify);
		    				   // A last_notify equal to today means the entry has already fired
		    				   // today, so it is skipped.
		    				   if( last != cur_dt )
		    				   {
		    					   bFound = true;
		    					   app.scheduleList.remove(i);
		    					   break;
		    				   }
		    			   }
    			   }
	    		}
	    	}
	    	else
	    	{
	    		// A repeating entry that is due stays in the list; UpdateDB moves its date forward
	    		// when it is inactive.
	    		if( notify.equals("N") )
	    		{
	    		   dt = Integer.parseInt(date);
			       cur_dt = Integer.parseInt(cur_date);
	    			
			       if( dt < cur_dt )
			       {
	    			   bFound = true;
	    			   break;
			       }
			       else if( dt == cur_dt )
			       {
			    		tm = Integer.parseInt(time);
			    		cur_tm = Integer.parseInt(cur_time);
			    				
		    			if( tm <= cur_tm )
			    		{
			    			last = Integer.parseInt(last_notify);
			    			if( last != cur_dt )
			    			{
			    				bFound = true;
			    				break;
			    			}
			    		}
			       }	    			
	    		}
	    	}
	    }

	      
	    if( !bFound )
	    {
	    	boolean bWeekDayActive = true;
	    	
	    	// Alarm entries also carry per-weekday flags; a "N" for today does not stop a match
	    	// but marks it inactive, so it is rolled forward rather than shown.
	    	for( int i=0; i<app.alarmList.size(); i++ )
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
	    		active = app.alarmList.get(i).get("active").toString();
	    		mon = app.alarmList.get(i).get("mon").toString();
	    		tue = app.alarmList.get(i).get("tue").toString();
	    		wed = app.alarmList.get(i).get("wed").toString();
	    		thu = app.alarmList.get(i).get("thu").toString();
	    		fri = app.alarmList.get(i).get("fri").toString();
	    		sat = app.alarmList.get(i).get("sat").toString();
	    		sun = app.alarmList.get(i).get("sun").toString();

	    		if( active.equals("N") )
	    		{
	    			bActive = false;
	    		}
	    		else
	    		{
	    			bActive = true;
	    		}
	    		
	    		
		    	if( repeat.equals("1") ) // 일회성
		    	{
		    		if( notify.equals("N") )
		    		{
	    			   dt = Integer.parseInt(date);
	    			   cur_dt = Integer.parseInt(cur_date);
		    			
	    			   if( dt < cur_dt )
	    			   {
	    				    bFound = true;
	    				    app.alarmList.remove(i);
		    				break;
	    			   }
	    			   else if( dt == cur_dt )
	    			   {
		    				tm = Integer.parseInt(time);
		    				cur_tm = Integer.parseInt(cur_time);
		    				
			    			   if( tm <= cur_tm )
			    			   {
			    				   last = Integer.parseInt(last_notify);
			    				   if( last != cur_dt )
			    				   {
			    					   bFound = true;
			    					   app.alarmList.remove(i);
			    					   break;
			    				   }
			    			   }
	    			   }
		    		}
		    	}
		    	else
		    	{
		    		if( notify.equals("N") )
		    		{
		    			// Calendar.DAY_OF_WEEK counts 1 for Sunday through 7 for Saturday, which
		    			// fixes this mapping.
		    			if( cur_dayofweek.equals("1") )
		    			{
		    				if( sun.equals("N") )
		    				{
		    					bWeekDayActive = false;
		    				}
		    			}
		    			else if( cur_dayofweek.equals("2") )
		    			{
		    				if( mon.equals("N") )
		    				{
		    					bWeekDayActive = false;
		    				}
		    			}
		    			else if( cur_dayofweek.equals("3") )
		    			{
		    				if( tue.equals("N") )
		    				{
		    					bWeekDayActive = false;
		    				}
		    			}
		    			else if( cur_dayofweek.equals("4") )
		    			{
		    				if( wed.equals("N") )
		    				{
		    					bWeekDayActive = false;
		    				}			    				
		    			}
		    			else if( cur_dayofweek.equals("5") )
		    			{
		    				if( thu.equals("N") )
		    				{
		    					bWeekDayActive = false;
		    				}
		    			}
		    			else if( cur_dayofweek.equals("6") )
		    			{
		    		        if( fri.equals("N") )
		    		        {
		    		        	bWeekDayActive = false;
		    		        }
		    			}
		    			else if( cur_dayofweek.equals("7") )
		    			{
		    		        if( sat.equals("N") )
			    			{
		    		        	bWeekDayActive = false;
			    			}
		    			}
		    			
		    		   dt = Integer.parseInt(date);
				       cur_dt = Integer.parseInt(cur_date);
		    			
				       if( dt < cur_dt )
				       {
		    			   bFound = true;
		    			   break;
				       }
				       else if( dt == cur_dt )
				       {
				    		tm = Integer.parseInt(time);
				    		cur_tm = Integer.parseInt(cur_time);
				    				
			    			if( tm <= cur_tm )
				    		{
				    			last = Integer.parseInt(last_notify);
				    			if( last != cur_dt )
				    			{
				    				bFound = true;
				    				break;
				    			}
				    		}
				       }		    		   
		    		}
		    	}
	    	}	// end of for
	    	
	    	// date, time and the other fields still hold the matched entry's values, since the
	    	// loop broke right after the match.
	    	if( bFound )
	    	{
	    		if( !bWeekDayActive )
	    		{
	    			bActive = false;
	    		}
	    		
	    		if( bActive )
	    		{			    		
	    			bEnd = true;
	    			// The entry is saved before AlarmAction starts, and bEnd keeps onStop from
	    			// arming the repeating alarm while AlarmAction is in front.
	    			SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
				      
		    	    Intent intent = new Intent(this, AlarmAction.class);
		    	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	    startActivity(intent);
		       }
		       else
		       {
		    	    // false selects alarm_table and app.alarmList in UpdateDB.
		    	    UpdateDB(date, time, repeat, false);
		    	    setTimer1();
		       }
	    	}
	    	else
	    	{
	    		setTimer1();	    		
	    	}
	    }
	    else
	    {
	    	if( bActive )
    		{
	            bEnd = true;   
		        SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
		        
	    	    Intent intent = new Intent(this, AlarmAction.class);
	    	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	    startActivity(intent);
    		}
    		else
    		{
	    	    // true selects schedule_table and app.scheduleList in UpdateDB.
	    	    UpdateDB(date, time, repeat, true);
	    	    setTimer1();
    		}	    	
	    }
    }
    
    
	/**
	 * Opens schedule.db and either deletes the row for a one-time entry or moves a repeating
	 * entry's date to its next occurrence, counted from today and not from the stored date, with
	 * last_notify set to today in both the table and the in-memory list. A failed open is ignored
	 * and nothing is changed.
	 */
	public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule) 
	{	
	
		SQLiteDatabase db = null;
		
		Calendar c = Calendar.getInstance();
    	String year = Integer.toString(c.get(Calendar.YEAR));
	    int val = c.get(Calendar.MONTH) + 1;
	    String month = Integer.toString(val);
	    String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));	   
	    
	    if( month.length() == 1 )
	    	month = "0" + month;
	    
	    if( day.length() == 1 )
	    	day = "0" + day;
	    
	    String date = "";
	    String curDate = year + month + day;

		String strPath = getFilesDir().getAbsolutePath();
		// The database directory is derived by replacing "files" with "database" in the app's
		// files-directory path.
		String strDatabase = strPath.replace("files", "database");
		
		try
		{
		   String strDBPath = strDatabase + "/schedule.db";
		   db = SQLiteDatabase.openDatabase (strDBPath, null, (SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
		} 
		catch (Exception e)
		{
		}	
	   
		if (db != null) {
			
			ContentValues values;
		    String tmpDate = "";
		    String tmpTime = "";	
		    HashMap<String, Object> item = null;
			
			values = new ContentValues();

			if( repeat.equals("1") )
			{			    
			    if( bSchedule )
			    {
				    db.delete("schedule_table", "date=? AND time=?", new String[] {pDate, pTime});
			    }
			    else
			    {
				    db.delete("alarm_table", "date=? AND time=?", new String[] {pDate, pTime});
			    }
			    
			    CustomLog.v("Alarm","----------> delete db: date=" + pDate + ", time=" + pTime);			    
			}
			else
			{
				// "2" adds a day, "3" a month and "4" a year; any other repeat value leaves
				// today's date, and ModifyDate normalises the result.
				if( repeat.equals("2") )
    			{
					// On the last day of a 31-day month this yields day 32, which ModifyDate turns
					// into day 1 of the next month.
					val = Integer.parseInt(day) + 1;
        
        			CustomLog.v("Alarm","-----> updateDB: day=" + day + ", val=" + val);        			
        			
    				day = Integer.toString(val);
    			}
    			else if( repeat.equals("3") )
    			{
        			month = Integer.toString(Integer.parseInt(month) + 1);
    			}
        		else if( repeat.equals("4") )  // yearly
        		{
        			year = Integer.toString(Integer.parseInt(year) + 1);
        		}

        		date = ModifyDate(year, month, day);
        		
			    CustomLog.v("Alarm","-----> updateDB: date=" + date);
			    
		        values.put("date", date);
		        values.put("last_notify", curDate);
		        
		        if( bSchedule )
		        {
		           // Rows are matched by the old date and time, and so is the in-memory entry
		           // below, so both copies change together.
		           db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate,pTime});
		           
				   int num = app.scheduleList.size();
				   for( int i=0; i<num; i++ ) 
				   {
					   tmpDate = app.scheduleList.get(i).get("date").toString();
					   tmpTime = app.scheduleList.get(i).get("time").toString();		
	
					   if( tmpDate.equals(pDate) && tmpTime.equals(pTime))
					   {
						   	item = app.scheduleList.get(i);
						   	item.put("date", date);	
						   	item.put("last_notify", curDate);	
						   	app.scheduleList.set(i, item);
						   	break;
					   }
				   }		           
		        }
		        else
		        {
			        db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate,pTime});
				    
				    int num = app.alarmList.size();
				    for( int i=0; i<num; i++ ) 
				    {
	
					    tmpDate = app.alarmList.get(i).get("date").toString();
					    tmpTime = app.alarmList.get(i).get("time").toString();		
	
					    if( tmpDate.equals(pDate) && tmpTime.equals(pTime))
					    {
						    item = app.alarmList.get(i);
						    item.put("date", date);	
						    item.put("last_notify", curDate);	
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
     * Returns February's length under the Gregorian rule: a year divisible by 4 but not by 100
     * gives 29, one divisible by 400 gives 29, and all others give 28.
     */
    public int CheckYUN (int year)
    {
		if(year % 4 == 0 && year % 100 != 0 || year % 400 == 0){
			return 29;
		}
		else
		return 28;
    }
	
    /**
     * month must be 1 to 12, or the array index is out of range; ModifyDate wraps 13 before
     * calling this.
     */
    public int GetDays(int year, int month){
   		int days;
   		int month_days[] = {31,28,31,30,31,30,31,31,30,31,30,31};
   		if(month == 2)
   		  days = CheckYUN(year);
   		else
   		  days = month_days[month-1];

   		return days;
    }
	
	public String ModifyDate(String strYear, String strMonth, String strDay)
	{
		int cur_year = Integer.parseInt(strYear);
		int cur_month = Integer.parseInt(strMonth);
		int cur_day = Integer.parseInt(strDay);
		
		// a monthly step from December arrives here as month 13
		if( cur_month > 12 )
		{
			cur_month = 1;
			cur_year++;
		}
		
		int cur_month_end_day = GetDays(cur_year, cur_month);
		
		String year, month, day;
		
		if( cur_day > cur_month_end_day )
		{
			cur_day = 1;
			cur_month++;
		}
		
		// The day roll can push December to 13, so the month wrap is needed a second time.
		if( cur_month > 12 )
		{
			cur_month = 1;
			cur_year++;
		}
		
	    year = Integer.toString(cur_year);
		month = Integer.toString(cur_month);
		day = Integer.toString(cur_day);
		
		// Zero-padding keeps the result in the same eight-digit form checkSchedule parses and
		// compares.
		if( month.length() == 1 )
    	{
			month = "0" + month;
    	}
		
		if( day.length() == 1 )
    	{
			day = "0" + day;
    	}
		
		return year + month + day;
	}
    
    
    public void SaveAlarmAction(String date, String time, String dayofweek, String content,
    		                    String type, String repeat, String notify, String last_notify)
    {
		String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        String s = String.format("%s/schedule.db", m_strDatabase);
	    try {
		   schedule_db = SQLiteDatabase.openDatabase (s, null, (SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
	    } 
	    catch (Exception e)
	    {
	    }
	    
	    if (schedule_db != null)
	    {
		    // Deleting every row first leaves the table with at most one row once the insert
		    // commits.
		    schedule_db.delete("action_table", null, null );
		    ContentValues row = new ContentValues();
	            
	        row.put("date", date);
	        row.put("time", time);
	        row.put("dayofweek", dayofweek);
	        row.put("content", content);
	        row.put("type", type);
	        row.put("repeat", repeat);
	        row.put("notify", notify);
	        row.put("last_notify", last_notify);
	        row.put("from_service", "N");
	        
	        schedule_db.beginTransaction();
	        schedule_db.insert("action_table", null, row);
	        schedule_db.setTransactionSuccessful();
	        schedule_db.endTransaction();
	        
	        schedule_db.close();
	        schedule_db = null;
	    }
    }	
    
    
    public void onBackPressed() 
	{
    	bEnd = true;   
    	playedList.clear();
        if (audio_play != null) 
        {
            audio_play.stop();
            audio_play.release();		  		        	
            audio_play = null;
        }
        
	    app.bTurnOnListening = true;
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	    
		finish();
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
	}	
				
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Back in view after onStop: the alarm it armed is cancelled and polling starts again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if( !bEnd )
		{
			stopAlarm();
			setTimer1();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if( Timer1 != null )
		{
			Timer1.cancel();
			Timer1 = null;
		}
		
    	if( seekbarTimer != null ) {
    		seekbarTimer.cancel();
    		seekbarTimer = null;
    	}
    	
    	if (audio_play != null) 
 	    {
 	        audio_play.stop();
 	        audio_play.release();		  		        	
 	        audio_play = null;
 	    }	
    	
    	if( !bEnd )
    	{
    	   setAlarm();
    	}
	}
		
}
