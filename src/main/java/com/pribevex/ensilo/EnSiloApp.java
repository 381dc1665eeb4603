/*
 * Holds process-wide state as an Application subclass that activities reach by casting
 * getApplicationContext(). They read and write its fields directly, with no locking. The static
 * helpers keep at most one confirmation dialog open at a time, tracked jointly by alertDialog and
 * isAlertDialogShow, and pass the button press on to a listener stored beforehand.
 */
package com.pribevex.ensilo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnSiloApp extends Application
{
	public static boolean isDebugMode = true;
	
	/**
	 * Set only after show() returns and cleared in hideAlertDialog; this flag and alertDialog must
	 * agree before a dialog is built or dismissed.
	 */
	public static boolean isAlertDialogShow = false;
	static AlertDialog alertDialog;
	/**
	 * Listener for the open dialog's button, held statically so the anonymous click handler can
	 * reach it; cleared once used.
	 */
	static DialogInterface.OnClickListener mListener;
	
	public static boolean isProgressDialogShow = false;
	
	public String curLat = "";
	public String curLng = "";
	public String destLat = "";
	public String destLng = "";
	public String strSearch = "";
	public String here = "";
	public String strStart = "";
	public String strDestination = "";
	public String strTarget = ""; 
	public String strUnKnownFaceID = "";
	public String strTime = "";
	public boolean bZoom = true;
	public String singer = "";
	public String song = "";
	public String albumID = "";
	public String filePath = "";
	public String wind = "";
	public String region = "";
	public String humidity = "";
	public String list = "N";
	public int back = 1;
	public String m_strPlaceMsg = "";
	public String title;
	public String date = "";
	public String time;
	public String dayofweek = "";
	public String content;
	public String type;
	public String repeat;
	public String mon;
	public String tue;
	public String wed;
	public String thu;
	public String fri;
	public String sat;
	public String sun;
	public String consecution = "0";
	/**
	 * Milliseconds between schedule checks, 30 * 1000 = 30 seconds; LocationView uses it for its
	 * one-shot timer and as the AlarmManager start offset and interval.
	 */
	public long scheduleTime = 30 * 1000;
	boolean bDone = false;
	
	boolean bMusicRelay = false;
	boolean bVideoRelay = false;
	boolean bVideoList = false;
	boolean bPhoneList = false;
	boolean bSongList = false;
	boolean bFront = true;
	
	boolean bProgressDone;
	boolean bTurnOnListening = true;
	int call_mode = 0;
	int curVolume = 0;
	int changeVolumeVal = 0;
	String msg = "";
	String number = "";
	int prev_basic_position = 0;
	int prev_ai_position = 0;
	public String strEnglish = "";
	public String text;
	public String key = "YOUR_KEY_HERE";
	
	ArrayList<CONVERSATION> Conversation = new ArrayList<CONVERSATION>();
	List<HashMap<String, Object>> sList = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> contactList = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> songList = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> videoList = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> appList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Each entry maps keys such as date, time, repeat, notify, last_notify and active to values
	 * whose toString() LocationView parses; due one-time entries are removed in place.
	 */
	List<HashMap<String, Object>> scheduleList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Same layout as scheduleList plus weekday flags under mon through sun; LocationView checks it
	 * only when no schedule entry is due.
	 */
	List<HashMap<String, Object>> alarmList = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> wList = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * If a dialog is already open, the listener is dropped and the call does nothing, so a pending
	 * listener is never overwritten.
	 */
	public static void showAlertDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {
    	if (alertDialog == null && !isAlertDialogShow)
    		mListener = listener;
    	showAlertDialog(ctx, title, msg);
    }
    public static void showAlertDialog(Context ctx, String title, String msg) {
    	if (alertDialog == null && !isAlertDialogShow) {
    		alertDialog = new AlertDialog.Builder(ctx)
            .setIcon(R.mipmap.top_icon)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false) // back would close it without hideAlertDialog
            .setNeutralButton("\ud655\uc778", new DialogInterface.OnClickListener() { // 확인
                public void onClick(DialogInterface dialog, int whichButton) {
                	hideAlertDialog();
                	// The listener is cleared before it runs, so a later dialog shown without one
                	// does not replay it and one it opens keeps its own.
                	DialogInterface.OnClickListener listener = mListener;
                	mListener = null;
                	if (listener != null)
                		listener.onClick(dialog, whichButton);
                }
            }).show();
    		isAlertDialogShow = true;
    	}
    }
    /**
     * Does nothing when no dialog is open, so a second call never dismisses twice.
     */
    public static void hideAlertDialog() {
    	if (alertDialog != null && isAlertDialogShow) {
    		alertDialog.dismiss();
    		alertDialog = null;
    		isAlertDialogShow = false;
    	}
    }
}
