/*
 * Plays one video full screen, or in relay mode a chain of randomly drawn videos from
 * app.videoList, while watching the schedule and alarm lists for an entry that falls due. onCreate
 * picks the first file, routes audio by headset state and arms two timers: one delays playback by
 * 2 s, the other runs checkSchedule after app.scheduleTime. Playback passes from playVideo through
 * prepareAsync on a worker thread to onPrepared, which sizes the surface, then to surfaceChanged,
 * which starts the player and a once-a-second progress updater. onCompletion either finishes or
 * relays the next video through a 50 ms timer. The timers, the player and the flags bEnd, bStart
 * and bHide are shared by these callbacks, and each timer tick is moved onto the UI thread before
 * it acts.
 */
package com.pribevex.ensilo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player for app.filePath. In relay mode it moves on to random, unplayed videos. While
 * playing, it polls the schedule and alarm lists every app.scheduleTime and hands a due entry to
 * AlarmAction.
 */
@SuppressWarnings("deprecation")
public class VideoView extends Activity implements SeekBar.OnSeekBarChangeListener
		, OnErrorListener, OnClickListener, OnBufferingUpdateListener
		, OnCompletionListener, OnPreparedListener, SurfaceHolder.Callback {

	private static final String TAG = "VideoView";
	private SurfaceView mPreview;
	/**
	 * The one player in use. It is set to null after release so callbacks and ticks can tell that
	 * none is active, and a relayed video gets a new instance here.
	 */
	private MediaPlayer mp = null;
	/**
	 * Holder of mPreview, taken in playVideo or relayVideo. onPrepared sizes it and hands it to
	 * surfaceChanged.
	 */
	private SurfaceHolder holder;
	TextView txtElapse;
	TextView txtMax;
	TextView txtWait;
	TextView txtTitle;
	ProgressBar indicator;
	/**
	 * One-shot timer that runs checkSchedule after app.scheduleTime. Each check that does not hand
	 * off to AlarmAction arms it again.
	 */
	Timer Timer1 = null;
	/**
	 * One-shot 2 s delay before playVideo, armed in onCreate and again in onRestart when no player
	 * exists.
	 */
	Timer Timer2 = null;
	/**
	 * One-shot 50 ms delay between a completed video in relay mode and relayVideo.
	 */
	Timer Timer3 = null;
	/**
	 * One-shot 3 s delay that hides toolLayer if an auto-hide is pending.
	 */
	Timer Timer4 = null;
	/**
	 * Fires every second to refresh the seek bar and elapsed time. It is replaced on each start
	 * and cancelled in onError and onDestroy.
	 */
	Timer updateTimer = null;
	private SeekBar seekbar = null;
	/**
	 * Open only inside SaveAlarmAction and null otherwise.
	 */
	SQLiteDatabase schedule_db = null;
	private AudioManager audioManager = null;
	ImageView imgStop;
	/**
	 * Holds milliseconds after onPrepared and seconds once updateMediaProgress has run. The seek
	 * arithmetic in onStopTrackingTouch relies on the seconds unit.
	 */
	int duration;
	Button btnBack;
	LinearLayout toolLayer;
	private EnSiloApp app = null;
	
	/**
	 * Set once the activity is finishing or handing over to AlarmAction. It keeps surface
	 * callbacks from starting playback, stops progress updates and keeps onStop from arming the
	 * alarm.
	 */
	boolean bEnd = false;
	/**
	 * Set when playback first starts in surfaceChanged; taps do nothing until then.
	 */
	boolean bStart = false;
	/**
	 * Headset state read once in onCreate, used to pick speaker or headset output.
	 */
	boolean isConnected = false;
	/**
	 * True while a Timer4 auto-hide of toolLayer is pending, so a second resume does not arm
	 * another.
	 */
	boolean bHide = false;
	/** The size last given to setFixedSize, (0, 0) before the first video. */
	Point fixedSize = new Point();
	/**
	 * Kept so onDestroy can unregister the same listener.
	 */
	PhoneStateListener callListener;
	/**
	 * Indices into app.videoList of videos already played in this session, stored as strings under
	 * "num".
	 */
	List<HashMap<String, String>> playedList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Sets up views and audio, picks the first video, and arms the schedule poll and the delayed
	 * start. Playback itself waits for Timer2.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_view);

		CustomLog.v(TAG, "---------------------> onCreate");

		// Cancels any repeating alarm left by an earlier onStop, since this activity polls the
		// schedule itself while it is in view.
		stopAlarm();

		//- allow network access on the main thread
		android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		this.app = ((EnSiloApp) getApplicationContext());
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// Sets the music stream to app.curVolume. Both back paths set it to 0 on the way out.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, app.curVolume, 0);

		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.mPreview = (SurfaceView)findViewById(R.id.surface);
		this.txtElapse = (TextView)findViewById(R.id.elapseTime);
		this.txtMax = (TextView)findViewById(R.id.maxTime);
		this.txtWait = (TextView)findViewById(R.id.txtWait);
		this.txtTitle = (TextView)findViewById(R.id.txtTitle);
		this.indicator = (ProgressBar)findViewById(R.id.indicator);
		this.imgStop = (ImageView)findViewById(R.id.imgStop);
		this.toolLayer = (LinearLayout)findViewById(R.id.toolLayer);
		this.mPreview.setOnClickListener(this);

		this.seekbar = (SeekBar)findViewById(R.id.seekbar);
		this.seekbar.setMax(100);
		this.seekbar.setProgress(0);
		this.seekbar.setOnSeekBarChangeListener(this);
		// The bar stays disabled until surfaceChanged starts playback, because seeking needs
		// duration in seconds.
		this.seekbar.setEnabled(false);
		this.txtElapse.setEnabled(false);
		this.txtMax.setEnabled(false);

		this.btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		// Get the telephony manager
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Start listening for PhoneState changes
        telMgr.listen(callListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                   	case TelephonyManager.CALL_STATE_RINGING:
                   	{
                   		// Marked ended before finishing, so onStop arms no alarm and surface
                   		// callbacks do nothing.
                   		bEnd = true;

                   		if(mp != null) {
            		        if(mp.isPlaying())
            		        	mp.stop();
            		        mp.release();
            		        mp = null;
            			}

   					   finish();
                   		break;
                   	}
                   	default:
                   		break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        playedList.clear();
        // In relay mode the first video is drawn at random instead of using the filePath already
        // set.
        if(app.bVideoRelay)
        {
        	int count = app.videoList.size();
			Random random = new Random();
			// nextInt requires videoList to be non-empty. The index is recorded in playedList so
			// relayVideo will not pick it again.
			int num = random.nextInt(count);
			app.song = app.videoList.get(num).get("title").toString();
			app.filePath = app.videoList.get(num).get("filepath").toString();

			HashMap<String, String> item = new HashMap<String, String>();
			item.put("num", String.format("%d", num));
			playedList.add(item);
        }

        txtTitle.setText(app.song);

        IntentFilter iFilter = new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG);
        // Registering a null receiver only returns the last sticky headset-plug broadcast. A state
        // of 1 means a headset is plugged in.
        Intent intent = this.registerReceiver(null, iFilter);

        isConnected = intent.getIntExtra("state", 0) == 1 ;
        if(isConnected)
        {
        	audioManager.setSpeakerphoneOn(false);
        }
        else
        {
        	audioManager.setSpeakerphoneOn(true);
        }

        // The tool layer starts hidden and appears on a pause tap or while the seek bar is being
        // dragged.
        toolLayer.setVisibility(View.INVISIBLE);
        // Timer1 polls the schedule after app.scheduleTime ms. Timer2 starts playback after 2 s.
        setTimer1();

        this.Timer2 = new Timer();
		this.Timer2.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer2Method();
			}

		}, 2000);
	}

   	/**
   	 * Arms the one-shot schedule poll. A TimerTask runs on the Timer's own thread, so the tick is
   	 * posted to the UI thread before checkSchedule touches views or starts activities.
   	 */
   	public void setTimer1()
	{
		this.Timer1 = new Timer();

		this.Timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer1Method();
			}

		}, app.scheduleTime);
	}

	private void Timer1Method()
	{
		this.runOnUiThread(Timer1_Tick);
	}

	/**
	 * Cancelling the fired Timer ends its thread. Together with the null check, resetting the
	 * field makes each arming run checkSchedule at most once.
	 */
	private Runnable Timer1_Tick = new Runnable() {

		public void run() {
			if(Timer1 != null){
				Timer1.cancel();
				Timer1 = null;
				// A tick posted just before onStop finds the field cleared and checks nothing.
				checkSchedule();
			}
		}
	};

	/**
	 * Arms the 3 s auto-hide of toolLayer, used after a resume tap and after a seek made during
	 * playback.
	 */
	public void setTimer4()
	{
		this.Timer4 = new Timer();

		this.Timer4.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer4Method();
			}

		}, 3000);
	}

	private void Timer4Method()
	{
		this.runOnUiThread(Timer4_Tick);
	}

	private Runnable Timer4_Tick = new Runnable() {

		public void run() {
			if(Timer4 != null){
				Timer4.cancel();
				Timer4 = null;
			}

			// Hides the layer only when an auto-hide was requested. onStartTrackingTouch cancels
			// this timer so the layer stays up during a drag.
			if(bHide)
			{
				bHide = false;
				toolLayer.setVisibility(View.INVISIBLE);
			}
		}
	};

   	/**
   	 * Hands schedule polling to AlarmCallService while the activity is out of view. It sends a
   	 * broadcast every app.scheduleTime ms, starting one interval from now and waking the device if
   	 * it is asleep.
   	 */
   	public void setAlarm()
	{
   		CustomLog.v(TAG, "---------------- setAlarm -----------------");
 		Intent intent = new Intent(VideoView.this, AlarmCallService.class);
 		// Request code 0 and the same Intent give a PendingIntent equal to the one built in
 		// stopAlarm, which is what lets cancel find it.
 		PendingIntent sender = PendingIntent.getBroadcast(VideoView.this, 0, intent, 0);

 		long firstTime = SystemClock.elapsedRealtime();
 		firstTime += app.scheduleTime;
 		long interval = app.scheduleTime;

 		// Schedule the alarm after scheduleTime and then repeat every scheduleTime
 		AlarmManager am = (AlarmManager) VideoView.this.getSystemService(Context.ALARM_SERVICE);

 		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);
	}

   	/**
   	 * Cancels the repeating broadcast armed by setAlarm. When none is armed, the cancel has no
   	 * effect.
   	 */
   	public void stopAlarm()
	{
		CustomLog.v(TAG, "---------------- stopAlarm -----------------");
		Intent intent = new Intent(VideoView.this, AlarmCallService.class);

		PendingIntent sender = PendingIntent.getBroadcast(VideoView.this, 0, intent, 0);

		AlarmManager am = (AlarmManager) VideoView.this.getSystemService(Context.ALARM_SERVICE);

		am.cancel(sender);
	}

	private void Timer2Method()
	{
		this.runOnUiThread(Timer2_Tick);
	}

	/**
	 * Runs once per arming of Timer2 and starts the first player of this activity.
	 */
	private Runnable Timer2_Tick = new Runnable() {

		public void run() {
			Timer2.cancel();
			Timer2 = null;

			playVideo();
		}
	};

	/**
	 * Builds a player for app.filePath and starts asynchronous preparation. onPrepared continues
	 * the chain and surfaceChanged starts playback. An exception during setup releases the player
	 * and ends the activity.
	 */
	private void playVideo(){
		try {
			String strUrl = app.filePath;
			CustomLog.v(TAG, "url: " + strUrl);

            mp = new MediaPlayer();
            mp.setOnErrorListener(VideoView.this);
            mp.setOnBufferingUpdateListener(VideoView.this);
            mp.setOnCompletionListener(VideoView.this);
            mp.setOnPreparedListener(VideoView.this);

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

            holder = mPreview.getHolder();
            // The activity receives surfaceCreated and surfaceChanged for this surface, and
            // surfaceChanged is where playback begins.
            holder.addCallback(VideoView.this);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
               // Before Honeycomb, a SurfaceView needs the push-buffer type for a MediaPlayer to
               // draw into it.
               holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            mp.setDisplay(holder);
            mp.setDataSource(strUrl);

            Runnable r = new Runnable() {
                public void run() {
                    try {
                        mp.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            };
            // prepareAsync returns at once and reports through onPrepared or onError. Here it is
            // issued from a worker thread.
            new Thread(r).start();

		} catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            if(mp != null){
            	bEnd = true;
		        if(mp.isPlaying())
		        	mp.stop();
		        mp.release();
		        finish();
            }
        }
	}

	/**
	 * Splits whole seconds into h:mm:ss. For example, 3725 gives hours 1, minutes 62 - 60 = 2 and
	 * seconds 3725 - 3600 - 120 = 5, so "1:02:05". Hours are neither padded nor capped.
	 */
	public String durationInSecondsToString(int sec) {
		int hours;
		int minutes;
		int seconds;
		hours = sec / 3600;
		minutes = sec / 60 - hours * 60;
		seconds = sec - hours * 3600 - minutes * 60;

		return String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        Log.d(TAG, "onBufferingUpdate called --->" + "   percent:" + percent);
    }
    /**
     * Draws random indices into app.videoList until one not yet in playedList comes up, then plays
     * it the same way playVideo does. After size + 100 rejected draws it gives up, clears
     * playedList and finishes; once every video has been played, every draw is rejected and this
     * path is taken. With 5 videos and 4 played, each draw has a 1 in 5 chance of hitting the free
     * one.
     */
    public void relayVideo()
    {
    	boolean bFound = true;
    	boolean bAllEnd = false;
    	CustomLog.v(TAG, "-----> relayVideo 1");
    	Random random = new Random();
		int size = playedList.size();
		int count = app.videoList.size();
		int loop_count = 0;
		int num=0;
		while(bFound)
		{
			if(loop_count < (size+100))
			{
				bFound = false;
				// nextInt needs count to be above zero.
				num = random.nextInt(count);
				for(int i=0; i<size; i++)
				{
					// Indices are stored as decimal strings, so each one is parsed back before
					// comparing.
					int val = Integer.parseInt(playedList.get(i).get("num").toString());
					if(val == num)
					{
						bFound = true;
						break;
					}
				}

				if(bFound) {
					loop_count ++;
				} else break;
			}else {
				bAllEnd = true;
				break;
			}
		}

		CustomLog.v(TAG, "-----> relayVideo 2");
		if(bAllEnd)
		{
			CustomLog.v(TAG, "-----> relayVideo 3");
			bEnd = true;
			playedList.clear();
			finish();
		}
		else if(num > -1)
		{
			CustomLog.v(TAG, "-----> relayVideo 4");
			// app.song and app.filePath are shared with the rest of the app, so from here on they
			// name the relayed video.
			app.song = app.videoList.get(num).get("title").toString();
			app.filePath = app.videoList.get(num).get("filepath").toString();

			HashMap<String, String> item = new HashMap<String, String>();
			item.put("num", String.format("%d", num));
			playedList.add(item);

			txtTitle.setText(app.song);

			try {
				String strUrl = app.filePath;
				CustomLog.v(TAG, "url: " + strUrl);

	            mp = new MediaPlayer();
	            mp.setOnErrorListener(VideoView.this);
	            mp.setOnBufferingUpdateListener(VideoView.this);
	            mp.setOnCompletionListener(VideoView.this);
	            mp.setOnPreparedListener(VideoView.this);

	            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

	            holder = mPreview.getHolder();
	            // The same surface is reused for every relayed video. onPrepared calls
	            // surfaceChanged itself when the size does not change.
	            holder.addCallback(VideoView.this);
	            mp.setDisplay(holder);
	            mp.setDataSource(strUrl);

	            Runnable r = new Runnable() {
	                public void run() {
	                    try {
	                        mp.prepareAsync();
	                    } catch (IllegalArgumentException e) {
	                        e.printStackTrace();
	                    } catch (IllegalStateException e) {
	                        e.printStackTrace();
	                    }
	                }
	            };
	            new Thread(r).start();

			} catch (Exception e) {
	            Log.e(TAG, "error: " + e.getMessage(), e);
	            if(mp != null){
	            	bEnd = true;
			        if(mp.isPlaying())
			        	mp.stop();
			        mp.release();
			        finish();
	            }
	        }
		}
		else
		{
			CustomLog.v(TAG, "-----> relayVideo 5");
			bEnd = true;
			playedList.clear();
			finish();
		}
	}

    /**
     * A 50 ms one-shot that moves relayVideo out of the onCompletion callback and onto the UI
     * thread.
     */
    public void setTimer3()
	{
		this.Timer3 = new Timer();

		this.Timer3.schedule(new TimerTask() {
			@Override
			public void run() {
				Timer3Method();
			}

		}, 50);
	}

	private void Timer3Method()
	{
		this.runOnUiThread(Timer3_Tick);
	}

	private Runnable Timer3_Tick = new Runnable() {

		public void run() {
			if(Timer3 != null){
				Timer3.cancel();
				Timer3 = null;
			}

			relayVideo();
		}
	};

	@Override
    public void onCompletion(MediaPlayer arg0) {
		Log.d(TAG, "-----------------> onCompletion called");

		if(Timer2 != null){
			Timer2.cancel();
			Timer2 = null;
		}
		if(mp != null) {
	        if(mp.isPlaying())
	        	mp.stop();
	        mp.release();
	        mp = null;
		}

		if(app.bVideoRelay)
		{
			setTimer3();
		}
		else
		{
			bEnd = true;
			finish();
		}
    }

    /**
     * Hides the wait indicator, fits the video to the screen with its proportion kept, and records
     * the duration in milliseconds. For example, a 640x480 video (1.33) on a 1920x1080 screen
     * (1.78) takes the landscape branch with the wider screen and gets width 1080*640/480 = 1440
     * and height 1080.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared called");
        CustomLog.v(TAG, "========== onPrepared ===========");

        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        float videoProportion = (float) videoWidth / (float) videoHeight;
        CustomLog.v(TAG, "VIDEO SIZES: W: " + videoWidth  + " H: " + videoHeight  + " PROP: " + videoProportion);

        // Get the width of the screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        txtWait.setVisibility(View.INVISIBLE);
    	indicator.setVisibility(View.INVISIBLE);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float screenProportion = (float) screenWidth / (float) screenHeight;
        CustomLog.v(TAG, "VIDEO SIZES: W: " + screenWidth  + " H: " + screenHeight  + " PROP: " + screenProportion);
        // A media without a video track, or whose size is not known yet, fills the screen.
        if (videoWidth == 0 || videoHeight == 0) {
            videoWidth = screenWidth;
            videoHeight = screenHeight;
        }

        // Fit the video into the screen keeping its proportion
        int width;
        int height;
        // A landscape video on a screen wider in proportion keeps the full height, otherwise the
        // full width. A 1280x720 video on a 1920x1080 screen has an equal proportion, so it takes
        // the else branch: 1920 by 1920*720/1280 = 1080.
        if (videoWidth > videoHeight) {
            if(screenProportion > videoProportion)
            {
                width = (screenHeight*videoWidth)/videoHeight;
                height = screenHeight;
            }
            else
            {
            	width = screenWidth;
                height = (screenWidth*videoHeight)/videoWidth;
            }
        }
        else
        {
            // A portrait or square video that is wider in proportion than the screen gets the full
            // width, otherwise the full height. For example, 720x1280 on 1080x1920 gives
            // 1920*720/1280 = 1080 by 1920.
            if(screenProportion < videoProportion)
            {
            	width = screenWidth;
                height = (screenWidth*videoHeight)/videoWidth;
            }
            else
            {
                width = (screenHeight*videoWidth)/videoHeight;
                height = screenHeight;
            }
        }
        this.holder.setFixedSize(width, height);

        mPreview.setClickable(true);

        duration = mp.getDuration();
        CustomLog.v(TAG, "Duration:  ===>" + duration);

        // SurfaceView calls surfaceChanged only for a new size, so a relayed video of the last
        // one's size is started here.
        if(fixedSize.equals(width, height))
            surfaceChanged(holder, 0, width, height);
        fixedSize.set(width, height);
    }

    /**
     * A new surface, such as one made when the activity returns to view, has to be given to the
     * player again. bEnd keeps a finished activity from reaching for a released player.
     */
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        Log.d(TAG, "-------------> surfaceCreated called");
        if(!bEnd)
        {
            mp.setDisplay(mPreview.getHolder());
        }
    }

    /**
     * Starts playback. Each call while not ended enables the seek controls, sets bStart and
     * restarts the progress timer, whether the call comes from the surface or from onPrepared.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
        if(!bEnd)
        {
        	txtWait.setVisibility(View.GONE);
        	indicator.setVisibility(View.GONE);
        	seekbar.setEnabled(true);
    		txtElapse.setEnabled(true);
    		txtMax.setEnabled(true);

            bStart = true;
            mp.start();

            updateMediaProgress();
        }
    }

    /**
     * Sets bEnd first so surface callbacks and progress ticks leave the player alone. It then
     * stops the timers that would touch the player, releases it and finishes.
     */
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        Log.e(TAG, "onError--->" + "   what:" + what + "    extra:" + extra);

        bEnd = true;
        if(Timer2 != null){
			Timer2.cancel();
			Timer2 = null;
		}
        if(updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}

        if(mp != null) {
	        if(mp.isPlaying())
	        	mp.stop();
	        mp.release();
	        mp = null;
		}

        finish();

        return false;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(TAG, "surfaceDestroyed called");
    }

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Shows the tool layer while the thumb is dragged and cancels a pending hide so the layer
	 * stays up.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {

		if(Timer4 != null){
			Timer4.cancel();
			Timer4 = null;
		}

		toolLayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Seeks to the chosen percent of duration, which by now holds seconds. Seconds times percent
	 * times 10 gives milliseconds: 200 s at 50 gives 200*50*10 = 100000 ms, 100 s in. While
	 * playing, the player is paused around the seek and the 3 s hide is armed.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(mp != null) {
	        if(mp.isPlaying())
	        {
	        	mp.pause();

	    		int val = seekbar.getProgress();
	    		val = duration * val;
	    		val = val * 10;
	    		mp.seekTo(val);

	    		mp.start();
	    		Log.d(TAG, "========== SeekTo : " + mp.getCurrentPosition());
	    		setTimer4();
	        }
	        else
	        {
	        	int val = seekbar.getProgress();
	    		val = duration * val;
	    		val = val * 10;
	    		mp.seekTo(val);
	        }
		}

	}

    /**
     * Restarts the once-a-second UI refresh and writes the total length. Ticks run on the timer
     * thread and post their work to the UI thread.
     */
    private void updateMediaProgress() {
        // surfaceChanged comes again for each relayed video and on each return to the screen
        if(updateTimer != null)
        	updateTimer.cancel();
        updateTimer = new Timer("progress Updater");

    	// The milliseconds from getDuration are turned into seconds. From here on, duration holds
    	// seconds, and both the bar arithmetic and the seek use that unit.
    	duration = mp.getDuration() / 1000;
    	// For example, 3725 s gives 1 hour, residu 125, 2 minutes and 5 seconds, shown as 1:02:05.
    	int hours = duration / 3600;
    	int residu = duration % 3600;
    	int minutes = residu / 60;
    	int seconds = residu % 60;

		String str = String.format("%d:%02d:%02d", hours, minutes, seconds);
		txtMax.setText(str);

    	updateTimer.scheduleAtFixedRate(new TimerTask() {
    		@Override
    		public void run() {
    	      	runOnUiThread(
    	        		new Runnable() {
    	              public void run() {
	      	              	// Skips ticks once the player is released or the activity is ending. A
	      	              	// paused player also leaves the bar and time unchanged.
	      	              	if (mp != null && !bEnd) {
			      	              	boolean bFound = false;

			      	              	if(bEnd) {
			      	                	bFound = true;
			      	                }

			      	              	if(!bFound)
			      	              	{
				      	              	try
				      	              	{
				      	              		if (!mp.isPlaying()) {
				      	              			bFound = true;
				      	              		}
				      	              	}
				      	              	catch (IllegalStateException exception)
				      	              	{
				      	              		throw exception;
				      	              	}
			      	              	}

			      	              	if(!bFound)
			      	              	{
				      	              	int cur = 0;

				      	              	try
				      	              	{

				      	              		if(!bEnd)
				      	              			cur = mp.getCurrentPosition();
				      	              	}
				      	              	catch (IllegalStateException exception)
				      	              	{
				      	              		throw exception;
				      	              	}

						      		      	// Counts whole seconds played. The bar gets
						      		      	// cur*100/duration, so 45 s of 180 s gives 4500/180 =
						      		      	// 25.
						      		      	cur = cur / 1000;
						      		      	int val = cur * 100;
						      		      	// durations under one second (or unknown) leave the bar at 0
						      		      	if(duration > 0)
						      		      		val = val / duration;
						      		      	else
						      		      		val = 0;
						      		      	if(!bEnd)
						      		      		seekbar.setProgress(val);
						      		      	int hours = cur / 3600;
						      		      	int residu = cur % 3600;
						      		      	int minutes = residu / 60;
						      		      	int seconds = residu % 60;

						      		      	String str = String.format("%d:%02d:%02d", hours, minutes, seconds);
						      		      	txtElapse.setText(str);
			      	              	}
	      		              }
	      		          }
	      			});
    		}
    	}, 0, 1000L);

    }

	/**
	 * Does nothing before playback has started. A tap on the video toggles pause: pausing brings
	 * the tool layer to the front, and resuming arms one auto-hide of it. The back button ends the
	 * activity the same way onBackPressed does.
	 */
	public void onClick(View v) {
		if(bStart)
		{
			if (v.getId()==R.id.surface) {
				if(mp != null)
				{
					if(mp.isPlaying())
					{
						mp.pause();
						imgStop.setImageResource(R.mipmap.pause_button);
						toolLayer.setVisibility(View.VISIBLE);
						toolLayer.bringToFront();
					}
					else
					{
						if(!bHide)
						{
							bHide = true;
							setTimer4();
						}


						mp.start();
						imgStop.setImageResource(R.mipmap.empty_pause);
					}
				}
			}
			else if (v.getId()==R.id.btnBack)
			{
				bEnd = true;
				// Sets app.bTurnOnListening and sets the music stream volume to 0 on the way out,
				// as onBackPressed also does.
				app.bTurnOnListening = true;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

				if(mp != null)
				{
		        	if(mp.isPlaying())
		        		mp.stop();
					mp.release();
		        	mp = null;
				}

				finish();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (Timer1 != null) {
			Timer1.cancel();
			Timer1 = null;
		}
		if (Timer2 != null) {
			Timer2.cancel();
			Timer2 = null;
		}
		if (Timer4 != null) {
			Timer4.cancel();
			Timer4 = null;
		}

		if(!bEnd)
		{
	        setAlarm();
		}
	}

	/**
	 * Back in view after onStop: the alarm it armed is cancelled, and the timers it cancelled start
	 * again, the delayed start only if playback had not begun.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(!bEnd)
		{
			stopAlarm();
			setTimer1();
			if(bHide)
				setTimer4();
			if(mp == null)
			{
				this.Timer2 = new Timer();
				this.Timer2.schedule(new TimerTask() {
					@Override
					public void run() {
						Timer2Method();
					}
				}, 2000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(updateTimer != null)
			updateTimer.cancel();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onBackPressed() {
		bEnd = true;
		app.bTurnOnListening = true;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		if(mp != null) {
	        if(mp.isPlaying()) {
	        	mp.stop();
	        }
	        mp.release();
	        mp = null;
		}

		finish();
	}
	  
	  /**
	   * Looks for the first due entry, first in app.scheduleList and, only if none is found there,
	   * in app.alarmList. An entry is due when notify is N and either its yyyyMMdd date is before
	   * today, or the date is today, its HHmm time is at or before now and last_notify is not
	   * today. A due active entry is saved to action_table and AlarmAction is started. A due
	   * inactive entry goes through UpdateDB, and Timer1 is armed again, as it also is when
	   * nothing is due.
	   */
	  public void checkSchedule()
	  {
		  boolean bFound = false;
			boolean bActive = true;
			
			String date="", time="", content="", type="", repeat="", notify="", dayofweek="", last_notify="";
			
			Calendar c = Calendar.getInstance();
			String year = Integer.toString(c.get(Calendar.YEAR));
			int val = c.get(Calendar.MONTH) + 1;
			String month = Integer.toString(val);
			String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
			String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
			String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
			String min = Integer.toString(c.get(Calendar.MINUTE));
			// Zero padding makes cur_date an 8-digit yyyyMMdd and cur_time a 4-digit HHmm, so
			// integer order matches time order. For example, 9:05 becomes 0905, which parses to
			// 905.
			if(month.length() == 1)
				month = "0" + month;
			if(day.length() == 1)
				day = "0" + day;
			if(hour.length() == 1)
				hour = "0" + hour;
			if(min.length() == 1)
				min = "0" + min;
			
			String cur_date = year + month + day;
			CustomLog.v("", "date=" + cur_date);
			
			String cur_time = hour + min;
			CustomLog.v("", "time=" + cur_time);
			
			
			for(int i=0; i<app.scheduleList.size(); i++)
			{
				date = app.scheduleList.get(i).get("date").toString();
				time = app.scheduleList.get(i).get("time").toString();
				dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
				content = app.scheduleList.get(i).get("content").toString();
				type = app.scheduleList.get(i).get("type").toString();
				repeat = app.scheduleList.get(i).get("repeat").toString();
				notify = app.scheduleList.get(i).get("notify").toString();
				last_notify = app.scheduleList.get(i).get("last_notify").toString();
				if(app.scheduleList.get(i).get("active").toString().equals("N"))
					bActive = false;
				else bActive = true;
				
				// Entries with repeat 1 are dropped from the in-memory list as soon as they are
				// found due. Other repeat values stay in the list for UpdateDB to move to a later
				// date.
				if(repeat.equals("1"))
				{
					if(notify.equals("N"))
					{
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if(dt < cur_dt)
						{
							bFound = true;
							// Removing and then breaking at once keeps the loop index from being
							// used on the shifted list.
							app.scheduleList.remove(i);
							break;
						}
						else if(dt == cur_dt)
						{
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							// For example, an entry at 0900 checked at 0905 is due because 900 <=
							// 905, unless last_notify already holds today's date.
							if(tm <= cur_tm)
							{
								int last = Integer.parseInt(last_notify);
								if(last != cur_dt)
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
					if(notify.equals("N"))
					{
						int dt = Integer.parseInt(date);
						int cur_dt = Integer.parseInt(cur_date);
						if(dt < cur_dt)
						{
							bFound = true;
							break;
						}
						else if(dt == cur_dt)
						{
							int tm = Integer.parseInt(time);
							int cur_tm = Integer.parseInt(cur_time);
							if(tm <= cur_tm)
							{
								int last = Integer.parseInt(last_notify);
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
			
			if(!bFound)
			{
				boolean bWeekDayActive = true;
				
				for(int i=0; i<app.alarmList.size(); i++)
				{
					// Reset for each entry, so after a break it describes the entry that was found
					// due.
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
					
					if(active.equals("N"))
						bActive = false;
					else bActive = true;
					
					if(repeat.equals("1"))
					{
						if(notify.equals("N"))
						{
							int dt = Integer.parseInt(date);
							int cur_dt = Integer.parseInt(cur_date);
							if(dt < cur_dt)
							{
								bFound = true;
								app.alarmList.remove(i);
								break;
							}
							else if(dt == cur_dt)
							{
								int tm = Integer.parseInt(time);
								int cur_tm = Integer.parseInt(cur_time);
								if(tm <= cur_tm)
								{
									int last = Integer.parseInt(last_notify);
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
					else
					{
						if(notify.equals("N"))
						{
							// cur_dayofweek holds today's value from Calendar, not the entry's own
							// stored dayofweek. Values 1 to 7 follow
							// Calendar.DAY_OF_WEEK, Sunday through Saturday.
							if(cur_dayofweek.equals("1"))
							{
								if(sun.equals("N"))
									bWeekDayActive = false;
							}
							else if(cur_dayofweek.equals("2"))
							{
								if(mon.equals("N"))
									bWeekDayActive = false;
							}
							else if(cur_dayofweek.equals("3"))
							{
								if(tue.equals("N"))
									bWeekDayActive = false;
							}
							else if(cur_dayofweek.equals("4"))
							{
								if(wed.equals("N"))
									bWeekDayActive = false;
							}
							else if(cur_dayofweek.equals("5"))
							{
								if(thu.equals("N"))
									bWeekDayActive = false;
							}
							else if(cur_dayofweek.equals("6"))
							{
								if(fri.equals("N"))
									bWeekDayActive = false;
							}
							else if(cur_dayofweek.equals("7"))
							{
								if(sat.equals("N"))
									bWeekDayActive = false;
							}
							
							int dt = Integer.parseInt(date);
							int cur_dt = Integer.parseInt(cur_date);
							if(dt < cur_dt)
							{
								bFound = true;
								break;
							}
							else if(dt == cur_dt)
							{
								int tm = Integer.parseInt(time);
								int cur_tm = Integer.parseInt(cur_time);
								if(tm <= cur_tm)
								{
									int last = Integer.parseInt(last_notify);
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
				
				// An alarm whose weekday flag for today is N counts as inactive and is rescheduled
				// instead of shown.
				if(bFound) 
				{
					if(!bWeekDayActive)
						bActive = false;
					
					if(bActive)
					{
						// Setting bEnd before launching AlarmAction keeps onStop from arming the
						// alarm and stops this activity's playback callbacks.
						bEnd = true;
						SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
				  		Intent intent = new Intent(VideoView.this, AlarmAction.class);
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
				// Reached only when a due schedule entry was found. bActive then belongs to that
				// entry, because the loop broke right after setting it.
				if(bActive)
				{
					bEnd = true;
					SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
			  		Intent intent = new Intent(VideoView.this, AlarmAction.class);
			  		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			  		startActivity(intent);
				}
				else
				{
					UpdateDB(date, time, repeat, true);
					setTimer1();
				}
			}
	  }
	  
	  /**
	   * For repeat other than 1, moves the row matched by its old date and time to its next date
	   * and stamps last_notify with today, in both the database and the in-memory entry. Repeat 2
	   * adds a day, 3 a month and 4 a year; any other value takes today. For repeat 1 the row is
	   * deleted. bSchedule picks schedule_table and scheduleList, or else alarm_table and
	   * alarmList. If the database cannot be opened, nothing changes.
	   */
	  public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule)
		{
			SQLiteDatabase db = null;
			
			Calendar c = Calendar.getInstance();
			String year = Integer.toString(c.get(Calendar.YEAR));
			int val = c.get(Calendar.MONTH) + 1;
			String month = Integer.toString(val);
			String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
			
			if(month.length() == 1)
				month = "0" + month;
			if(day.length() == 1)
				day = "0" + day;
			
			String cur_date = year + month + day;
			
			String strPath = getFilesDir().getAbsolutePath();

 	    	// The database path comes from the files directory, with the text files replaced by
 	    	// database.
 	    	String strDatabase = strPath.replace("files", "database");
 	        String strDBPath = strDatabase + "/schedule.db";

 	        try {
 		        db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
 		    } catch (Exception e) {}
 		    
 		    if (db != null) {
 		    	ContentValues values = new ContentValues();
 		    	if(!repeat.equals("1"))
 		    	{
 		    		if(repeat.equals("2"))
 		    		{
 		    			val = Integer.parseInt(day) + 1;
 		    			CustomLog.v("Alarm" , "-----> updateDB: day=" + day + ", val=" + val);
 		    			day = Integer.toString(val);
 		    		}
 		    		else if(repeat.equals("3"))
		    		{
 		    			val = Integer.parseInt(month) + 1;
 		    			month = Integer.toString(val);
		    		}
 		    		else if(repeat.equals("4"))
		    		{
 		    			val = Integer.parseInt(year) + 1;
 		    			year = Integer.toString(val);
		    		}
 		    		
 		    		// ModifyDate folds an overflow into the next month or year. For example, day
 		    		// 31 plus one in a 30-day month becomes day 1 of the next month.
 		    		String date = ModifyDate(year, month, day);
 		    		CustomLog.v("Alarm" , "-----> updateDB: date=" + date);
 		    		
 		    		values.put("date", date);
 			    	values.put("last_notify", cur_date);
 		    		if(bSchedule)
 		    		{
 		    			// The in-memory copy is matched on the same old date and time, and only
 		    			// the first match is changed.
 		    			db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate, pTime});
 		    			
 		    			String tmpDate="", tmpTime="";
 		    	    	HashMap<String, Object> item;
 		    	    	for(int i=0; i<app.scheduleList.size(); i++)
 		    	   		{
 		    	   			tmpDate = app.scheduleList.get(i).get("date").toString();
 		    	   			tmpTime = app.scheduleList.get(i).get("time").toString();
 		    	   			
 		    	   			if(tmpDate.equals(pDate) && tmpTime.equals(pTime))
 		    	   			{
 		    	   				item = app.scheduleList.get(i);
 		    	   				item.put("date", date);
 		    	   				item.put("last_notify", cur_date);
 		    	   				app.scheduleList.set(i, item);
 		    	   				break;
 		    	   			}
 		    	   		}
 		    		}
 		    		else
 		    		{
 		    			db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate, pTime});
 		    			
 		    			String tmpDate="", tmpTime="";
 		    	    	HashMap<String, Object> item;
 		    	    	for(int i=0; i<app.alarmList.size(); i++)
 		    	   		{
 		    	   			tmpDate = app.alarmList.get(i).get("date").toString();
 		    	   			tmpTime = app.alarmList.get(i).get("time").toString();
 		    	   			
 		    	   			if(tmpDate.equals(pDate) && tmpTime.equals(pTime))
 		    	   			{
 		    	   				item = app.alarmList.get(i);
 		    	   				item.put("date", date);
 		    	   				item.put("last_notify", cur_date);
 		    	   				app.alarmList.set(i, item);
 		    	   				break;
 		    	   			}
 		    	   		}
 		    		}
 		    	}
 		    	else
 		    	{
 		    		if(bSchedule) 
	    			{
 		    			db.delete("schedule_table", "date=? AND time=?", new String[]{pDate, pTime});
	    			}
	    			else
	    			{
	    				db.delete("alarm_table", "date=? AND time=?", new String[]{pDate, pTime});
	    			}
 		    		
 		    		CustomLog.v("Alarm" , "----------> delete db: date=" + pDate + ", time=" + pTime);
 		    	}
 		    	
 		    	db.close();
 		    }
		}
		
		/**
		 * Returns the length of February by the Gregorian rule: a year divisible by 4 and not by
		 * 100, or divisible by 400, gives 29. So 1900 gives 28 and 2000 gives 29.
		 */
		public int CheckYUN(int year) {
			int days=0;
			
			if((year%4==0 && (year%100!=0)) || year%400==0)
				days=29;
			else
				days=28;
			
			return days;
		}
		
		/**
		 * month must be 1 to 12. Any value other than 2 indexes the table at month-1, so a value
		 * outside that range throws.
		 */
		public int GetDays(int year, int month) {
			int days=0;
			int[] month_days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		
			if(month==2)
				days = CheckYUN(year);
			else
				days = month_days[month-1];
		
			return days;
		}
		
		/**
		 * Folds one step of overflow in month or day into the next month or year, and pads the
		 * result to yyyyMMdd. Month 13 first becomes January of the next year. A day past the
		 * month's end becomes day 1 of the next month, which can roll the year again. For example,
		 * a month step from day 31 of January gives month 2, day 31; since 31 > 28 or 29, the
		 * result is day 1 of month 3.
		 */
		public String ModifyDate(String strYear, String strMonth, String strDay)
		{
			int cur_year=0, cur_month=0, cur_day=0, cur_month_end_day=0;
			
			cur_year = Integer.parseInt(strYear);
			cur_month = Integer.parseInt(strMonth);
			cur_day = Integer.parseInt(strDay);
			
			// a month past December rolls into the next year before its length is looked up
			if(cur_month > 12)
			{
				cur_month = 1;
				cur_year = cur_year + 1;
			}
			
			cur_month_end_day = GetDays(cur_year, cur_month);
		
			if(cur_day > cur_month_end_day)
			{
				cur_day = 1;
				cur_month = cur_month + 1;
			}
		
			if(cur_month > 12)
			{
				cur_month = 1;
				cur_year = cur_year + 1;
			}
			
			String year = Integer.toString(cur_year);
			String month = Integer.toString(cur_month);
			String day = Integer.toString(cur_day);
			
			if(month.length() == 1)
				month = "0" + month;
			if(day.length() == 1)
				day = "0" + day;
			
			return year + month + day;
		}
		
		/**
		 * Empties action_table and inserts this one entry with from_service set to N, so the table
		 * holds only the latest entry saved here. Nothing is written if the database cannot be
		 * opened.
		 */
		public void SaveAlarmAction(String date, String time, String dayofweek, String content, String type, String repeat, String notify, String last_notify)
		{
			String m_strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
			String s = m_strDatabase + "/schedule.db";
	        
	        try {

	        	schedule_db = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	        } catch (Exception e) {}
	        	        
	        if (schedule_db != null) {	    
	        	
		        // Delete action_table's Datas
	        	schedule_db.delete("action_table", null, null);
	        		        	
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
	    		
	            // The insert runs inside a transaction that is marked successful, so
	            // endTransaction commits it.
	            schedule_db.beginTransaction();
	    		schedule_db.insert("action_table", null, row);
	    		schedule_db.setTransactionSuccessful();
	            schedule_db.endTransaction();

	            schedule_db.close();
	            schedule_db = null;
	        }
		}
}
