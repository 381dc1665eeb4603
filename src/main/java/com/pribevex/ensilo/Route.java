/*
 * Shows a map with the current position and a destination, draws a driving route fetched from a
 * directions web service, and meanwhile watches the app's schedule and alarm lists for an entry
 * that has come due. onCreate cancels the repeating broadcast alarm and requests the map.
 * onMapReady places two markers, picks a zoom from the geodesic distance, starts a one-shot timer
 * and launches DownloadTask, whose text feeds ParserTask, which adds the polyline. Each timer tick
 * runs checkSchedule on the UI thread. It either records the due entry in action_table and opens
 * AlarmAction, or moves the entry's date forward through UpdateDB and rearms the timer, or just
 * rearms when nothing is due. The state shared across calls is the application object's lists,
 * coordinates and scheduleTime, plus the schedule.db file.
 */
package com.pribevex.ensilo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Route extends Activity implements OnMapReadyCallback {
	private static String TAG = "Route";
	/**
	 * Set in onCreate. It supplies the coordinates, the marker snippets, scheduleTime and the
	 * scheduleList and alarmList that checkSchedule and UpdateDB read and change.
	 */
	EnSiloApp 	app = null;
	SQLiteDatabase schedule_db = null;
	int deviceWidth;
	int deviceHeight;
	private GoogleMap googleMap;
	boolean bEnd = false;
	/**
	 * Holds a Timer only while a schedule check is pending. The tick and onStop both cancel it and
	 * set it back to null, so null means no check is queued.
	 */
	Timer Timer1 = null;
	private GoogleMap map;
	Polyline line;
	/**
	 * Gets its points, width and colour in ParserTask.onPostExecute and is then handed to
	 * addPolyline.
	 */
	PolylineOptions lineOptions = new PolylineOptions();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);

		// Cancels any repeating broadcast registered with the same intent and request code as
		// setAlarm. While this screen is open, Timer1 drives the schedule checks instead.
		stopAlarm();
		// Allows disk and network work on the main thread. UpdateDB and SaveAlarmAction open the
		// database from the UI-thread tick.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// This cast requires the manifest's application class to be EnSiloApp, or a
		// ClassCastException is thrown here.
		app = (EnSiloApp)getApplicationContext();

		//get device width, height
		DisplayMetrics displayMetrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		 deviceWidth = displayMetrics.widthPixels;
		 // Only calculateZoomLevel reads the height, and only for distances of 30 km or more.
		 deviceHeight = displayMetrics.heightPixels;
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 initMap();
	}

	public void initMap() {
		MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// onMapReady is called later, once the map exists. Markers, the timer and the route
		// download all start from that callback, not from onCreate.
		fm.getMapAsync(this);
	}

	@Override
  	public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.clear();

        // The app stores coordinates as strings. A null or non-numeric value throws from
        // parseDouble here, before anything is drawn.
        double source_lat = Double.parseDouble(app.curLat);
        double source_lng = Double.parseDouble(app.curLng);
        double dest_lat = Double.parseDouble(app.destLat);
        double dest_lng = Double.parseDouble(app.destLng);

        LatLng pt = new LatLng(source_lat,source_lng);

        // Distance in metres between the two points. It only chooses the zoom level and does not
        // move the camera centre.
        double dist = distance(source_lat,source_lng,dest_lat,dest_lng);
        int zoomLevel = calculateZoomLevel(dist);

        CustomLog.v(TAG, "-----> zoomLevel="+zoomLevel);
        googleMap.addMarker(new MarkerOptions()
		        						.position(new LatLng(source_lat,source_lng))
		        						.title("Here")
		        						.snippet(app.here)
		        						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

        googleMap.addMarker(new MarkerOptions()
        								.position(new LatLng(dest_lat,dest_lng))
        								.title("Destination")
        								.snippet(app.strDestination)
        								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));

        // The camera jumps to the current location at the chosen zoom. The animate call then eases
        // to the same zoom over 2000 ms, so the view stays centred on the start point, not between
        // the two markers.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pt, zoomLevel));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 2000, null);
        // The timer is armed before the route request, so schedule checks do not wait on the
        // network.
        setTimer1();
        // Draw route line
        String url = makeURL(source_lat,source_lng,dest_lat,dest_lng);
        DownloadTask downloadTask = new DownloadTask();
		// The download runs off the UI thread. Its onPostExecute runs on the UI thread and chains
		// the parse task.
		downloadTask.execute(url);
    }
	/**
	 * Returns metres on the WGS-84 ellipsoid with Vincenty's inverse formulas, taking lambda as
	 * the plain longitude difference.
	 */
	public double distance(double P1_latitude, double P1_longitude, double P2_latitude, double P2_longitude) {
		// WGS-84 ellipsoid constants
		double a = 6378137;
		double b = 6356752.31414091;
		double f = 0.0033528107; // = (a-b)/a

		// Identical points return 0 before any trigonometry is done.
		if (P1_latitude == P2_latitude && P1_longitude == P2_longitude) {
			return 0;
		} else {
			double L = Math.PI*P2_longitude/180 - Math.PI*P1_longitude/180;
			// Reduced latitude: U = atan((1 - f) * tan(latitude)), with the latitude converted
			// from degrees to radians.
			double U1 = Math.atan((1-f)*Math.tan(Math.PI*(P1_latitude)/180));
			double U2 = Math.atan((1-f)*Math.tan(Math.PI*(P2_latitude)/180));
			double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
			double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
			double sinLambda = Math.sin(L);
			double cosLambda = Math.cos(L);

			// single pass of Vincenty's formula, lambda is not iterated
			double sinSqSigma = sinLambda*cosU2*cosU2*sinLambda + (cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda);
			double cosSigma = sinU1*sinU2+cosU1*cosU2*cosLambda;
			double tanSigma = Math.sqrt(sinSqSigma)/cosSigma;
			// On coincident or antipodal-like cases sin²σ is 0, and the guard keeps sinAlpha at 0
			// instead of dividing by zero.
			double sinAlpha = (sinSqSigma == 0.0 ) ? 0.0 : (cosU1*cosU2*sinLambda/Math.sqrt(sinSqSigma));
			// cos(asin(x)) squared equals 1 - x², which gives cos²α.
			double cosSqAlpha = Math.cos(Math.asin(sinAlpha))*Math.cos(Math.asin(sinAlpha));
			// For lines along the equator cos²α is 0. The term is then forced to 0, which avoids a
			// division by zero.
			double cos2SM = (cosSqAlpha == 0.0) ? 0.0 : (cosSigma - 2*sinU1*sinU2/cosSqAlpha);

			// u² = cos²α·(a² − b²)/b². It is 0 on the equator, where A becomes 1 and B becomes 0.
			double uSq = cosSqAlpha * (a*a - b*b) / (b*b);

	   		double A = 1 + uSq/16384*(4096+(-768+(320-175*uSq)*uSq)*uSq);
	   		double B = uSq/1024 * (256+(-128+(74-47*uSq)*uSq)*uSq);
	   		double deltaSigma = Math.sqrt(sinSqSigma)*B*(B/4*((-1+2*cos2SM*cos2SM)*cosSigma-
	   			B/6*cos2SM*(-3+4*sinSqSigma)*(-3+4*cos2SM*cos2SM)) + cos2SM);

	   		// Final geodesic length s = b·A·(σ − Δσ), where σ is taken from atan of tanSigma.
	   		double s = b*A*(Math.atan(tanSigma)-deltaSigma);

	   		return s;
		}		
	}	
	/**
	 * Maps a distance to a map zoom. Under 30 km it uses a fixed table: 2,500 m gives 15 and
	 * 14,000 m gives 11. Beyond that it halves the metres per pixel until half the screen spans at
	 * most 2,000 m, then steps back one level.
	 */
	private int calculateZoomLevel(double meters) {
	    int zoomLevel = 1;
	    double halfHeightInPixels = deviceHeight/2.0;
	    double metersPerPixel = meters / 256;
	    if (meters < 1000) 			zoomLevel = 16;
	    else if (meters < 3000) 		zoomLevel = 15;
	    else if (meters < 6000) 		zoomLevel = 14;
	    else if (meters < 10000) 	zoomLevel = 13;
	    else if (meters < 13000) 	zoomLevel = 12;
	    else if (meters < 16000) 	zoomLevel = 11;
	    else if (meters < 20000) 	zoomLevel = 11;
	    else if (meters < 23000) 	zoomLevel = 10;
	    else if (meters < 26000) 	zoomLevel = 10;
	    else if (meters < 30000) 	zoomLevel = 9;
	    else {
		    // Example: 40,000 m on a 1920-px-tall screen gives 156.25 m/px × 960 = 150,000. Seven
		    // halvings bring it to about 1,172 with zoomLevel 8, and the decrement below returns
		    // 7.
		    while ((metersPerPixel * halfHeightInPixels) > 2000) {
		        metersPerPixel /= 2;
		        ++zoomLevel;
		    }
		    zoomLevel--;

		    CustomLog.v(TAG, "zoom level = "+zoomLevel);		    
		}
	    return zoomLevel;
	}	
	/**
	 * Builds the directions request as base?origin=lat,lng&destination=lat,lng, using
	 * Double.toString for each coordinate. It asks for driving mode and a single route.
	 */
	public String makeURL (double sourcelat, double sourcelng, double destlat, double destlng ){
		CustomLog.v(TAG, "-----> makeURL: sourcelat="+sourcelat+", destlat="+destlat);
		CustomLog.v(TAG, "-----> makeURL: sourcelng="+sourcelng+", destlng="+destlng);

	    StringBuilder urlString = new StringBuilder();
	      // The base endpoint can be overridden by the "directions" value in the "silo"
	      // preferences. The public Google directions JSON endpoint is the default.
	      urlString.append(getSharedPreferences("silo", MODE_PRIVATE).getString("directions", "https://maps.googleapis.com/maps/api/directions/json"));
	      urlString.append("?origin=");// from
	      urlString.append(Double.toString(sourcelat));
	      urlString.append(",");
	      urlString.append(Double
	          .toString( sourcelng));
	      urlString.append("&destination=");// to
	      urlString.append(Double
	          .toString( destlat));
	      urlString.append(",");
	      urlString.append(Double.toString(destlng));
	      urlString.append("&sensor=false&mode=driving&alternatives=false&key=YOUR_API_KEY");
	      
	      return urlString.toString();
	  }

	private class DownloadTask extends AsyncTask<String, Void, String>{
		  @Override
		  protected String doInBackground(String... url){
		       // Any download failure yields an empty string. ParserTask then fails to build a
		       // JSONObject from it and returns null, so no line is drawn.
		       String data = "";
		       try{
			// Fetching the data from web service
			data = downloadUrl(url[0]);
		    }catch(Exception e){
		        e.printStackTrace();
		     }
		         return data;		
		 }
		 @Override
		 protected void onPostExecute(String result){
		     super.onPostExecute(result);
		     ParserTask parserTask = new ParserTask();
		     // Parsing runs on its own background task, so only adding the polyline happens on the
		     // UI thread.
		     parserTask.execute(result);		
		 }
	}

	
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>> > {		 
			    
			    @Override
			    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			        JSONObject jObject;
			        List<List<HashMap<String, String>>> routes = null;		 
			        try{
			            // Expects the response body to be a JSON object. The parser's result is
			            // read below as a list of routes, each a list of point maps with "lat" and
			            // "lng" keys.
			            jObject = new JSONObject(jsonData[0]);
			            DirectionsJSONParser parser = new DirectionsJSONParser();		 
			            routes = parser.parse(jObject);    
			        }catch(Exception e){
			           e.printStackTrace();
			        }
			        return routes;
			    }		 
			    @Override
			    protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			    	// Null means the download or parse failed. The map keeps its markers without a
			    	// route.
			    	if (result == null) {
			    		return;
			    	}

			    	CustomLog.v(TAG, "-----> Route: result.size="+result.size());
		        int i=0,j=0;
		    	ArrayList<LatLng> poly = new ArrayList<LatLng>();
		        // The request asks for no alternatives, so the result holds the one route that this
		        // polyline draws.
		        for(i=0;i<result.size();i++){		             
		             List<HashMap<String, String>> path = result.get(i);
		             for( j=0;j<path.size();j++){
		                 HashMap<String, String> pt = path.get(j);		 
		                 // Each point's coordinates arrive as strings and are parsed one by one. A
		                 // missing key would throw from parseDouble.
		                 double lat = Double.parseDouble(pt.get("lat"));
		                 double lng = Double.parseDouble(pt.get("lng"));
		                 LatLng position = new LatLng(lat, lng);	                
		                 poly.add(position);
		             }
		        }
		        // Points from every returned route are appended in order into a single polyline.
		        lineOptions.addAll(poly);
		       lineOptions.width(5);
		       lineOptions.color(Color.RED);
			   // A z-index of 30 draws the route above overlays with a lower z-index.
			   lineOptions.zIndex(30f);
		  		line = googleMap.addPolyline(lineOptions);		        
		        
		    }		
	}
	
	
	/**
	 * Reads the whole response body as one string. readLine drops the line breaks, which does not
	 * affect JSON. On any exception the error is printed and "" is returned, because data is only
	 * assigned after the full read.
	 */
	private String downloadUrl(String strUrl) throws IOException{
		String data = "";
		HttpURLConnection urlConnection = null;

		try{
			URL url = new URL(strUrl);   
			// Creating an http connection to communcate with url 
			urlConnection = (HttpURLConnection) url.openConnection();			 
			// Connecting to url 
			urlConnection.connect();		 
			// Reading data from url 
			InputStream iStream = urlConnection.getInputStream();		 
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
			StringBuffer sb = new StringBuffer();
			CustomLog.v(TAG, "-----> sb="+sb);

			String line = "";
			while( ( line = br.readLine()) != null){
				sb.append(line);
			}		 
			data = sb.toString();		 
			br.close();
			iStream.close();
			urlConnection.disconnect();
			return data;

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// A read that fails part way still lets go of the connection and its stream.
			if (urlConnection != null) urlConnection.disconnect();
		}
		return data;	
	}
	/**
	 * Registers a repeating wake-up broadcast to AlarmCallService. The first one fires
	 * scheduleTime ms from now on the elapsed-realtime clock, then every scheduleTime ms after
	 * that.
	 */
	public void setAlarm()
    {
    	CustomLog.v("AppList", "---------------- setAlarm -----------------");
    	Intent intent = new Intent(this, AlarmCallService.class);
        // Request code 0 and flags 0 must match stopAlarm's call so that cancel finds this same
        // PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        long firstTime = SystemClock.elapsedRealtime();
        firstTime += app.scheduleTime;
        long interval = app.scheduleTime;

        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, sender);

    }
    
    public void stopAlarm()
    {
    	CustomLog.v("AppList", "---------------- stopAlarm -----------------");
    	Intent intent = new Intent(this, AlarmCallService.class);
        // Same target, request code and flags as setAlarm, so this yields the equal PendingIntent
        // and AlarmManager.cancel removes that registration.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    // Timer Implement
    private Runnable Timer1_Tick = new Runnable() {
        // Runs once per setTimer1 call. Clearing the field first means checkSchedule starts with
        // no timer pending, and it rearms one itself when nothing is shown.
        public void run() {
        	if (Timer1 != null) {
                Timer1.cancel();
                Timer1 = null;
                // A tick posted just before onStop finds the field cleared and checks nothing.
                checkSchedule();
        	}
        }
    };

    /**
     * One-shot timer: fires once after app.scheduleTime ms on the Timer's own thread. Each call
     * creates a fresh Timer.
     */
    public void setTimer1() {
        Timer1 = new Timer();
    	Timer1.schedule(new TimerTask() {
           		public void run() {
           			Timer1Method();
           		}
        	}, app.scheduleTime);
    }

    private void Timer1Method() {
        // Moves the work to the UI thread, because checkSchedule starts activities and touches the
        // shared lists.
        this.runOnUiThread(Timer1_Tick);
    }    
    /**
     * Finds the first entry with notify "N" that is due. An entry is due when its yyyyMMdd date is
     * before today, or it is today and its HHmm time is at or before now while last_notify is not
     * today. scheduleList is checked first and alarmList only when no schedule entry is due. After
     * the break, the found entry's fields stay in the locals and are used by the branches at the
     * end.
     */
    public void checkSchedule() {
    	boolean bFound = false;
    	boolean bWeekDayActive = true;
    	boolean bActive = true;
		String 	date="";
		String 	time="";
		String content="";
		String type="";
		String repeat="";
		String notify="";
		String last_notify="";
		String dayofweek="";
		int 	dt, cur_dt;


		// get current Year, Month, Day
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
        String month = Integer.toString(c.get(Calendar.MONTH) + 1);
        String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
        String cur_dayofweek = Integer.toString(c.get(Calendar.DAY_OF_WEEK));
        String hour = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
        String min = Integer.toString(c.get(Calendar.MINUTE));

        // Zero padding keeps the strings in fixed yyyyMMdd and HHmm form, so parseInt comparisons
        // order them correctly. For example, 9:05 becomes "0905", which is 905.
        if (month.length() == 1) month = "0"+month;
        if (day.length() == 1) day = "0"+day;
        if (hour.length() == 1) hour = "0"+hour;
        if (min.length() == 1) min = "0"+min;
        String cur_date = year+month+day;
		CustomLog.v("", "date="+cur_date);

		String cur_time = hour+min;
		CustomLog.v("", "time="+cur_time);

		int i,val,tm, cur_tm;
		for (i=0; i<app.scheduleList.size(); i++) {
			date = app.scheduleList.get(i).get("date").toString();
			time = app.scheduleList.get(i).get("time").toString();
			dayofweek = app.scheduleList.get(i).get("dayofweek").toString();
			content = app.scheduleList.get(i).get("content").toString();
			type = app.scheduleList.get(i).get("type").toString();
			repeat = app.scheduleList.get(i).get("repeat").toString();
			notify = app.scheduleList.get(i).get("notify").toString();
			last_notify = app.scheduleList.get(i).get("last_notify").toString();
			// bActive is refreshed for every entry, and the loop breaks right after a match, so
			// after the loop it describes the found entry.
			if (app.scheduleList.get(i).get("active").toString().equals("N")) {
				bActive = false;
			}
			else {
				bActive = true;
			}
			// Entries with repeat "1" are removed from the in-memory list as soon as they are
			// found due. Remove then break keeps the shifted indices from being skipped over.
			if (repeat.equals("1")) {
				if (notify.equals("N")) {
					dt = Integer.parseInt(date);
					cur_dt = Integer.parseInt(cur_date);
					if (dt < cur_dt) {
						bFound = true;
						app.scheduleList.remove(i);
						break;
					}
					else if (dt == cur_dt) {
						tm = Integer.parseInt(time);
						cur_tm = Integer.parseInt(cur_time);
						// Example: stored time "0930" against cur_time "0945" gives 930 <= 945, so
						// the entry is due today unless last_notify already equals today's date.
						if (tm <= cur_tm) {
							// last_notify must hold a numeric yyyyMMdd, or parseInt throws.
							// Matching today means this entry already fired today.
							val = Integer.parseInt(last_notify);
							if (val != cur_dt) {
								bFound = true;
								app.scheduleList.remove(i);
								break;
							}
						}
					}
				}
			}
			else {
				if (notify.equals("N")) {
					dt = Integer.parseInt(date);
					cur_dt = Integer.parseInt(cur_date);
					if (dt < cur_dt) {
						bFound = true;
						break;
					}
					else if (dt == cur_dt) {
						tm = Integer.parseInt(time);
						cur_tm = Integer.parseInt(cur_time);
						if (tm <= cur_tm) {
							val = Integer.parseInt(last_notify);
							if (val != cur_dt) {
								bFound = true;
								break;
							}
						}
					}
				}
			}
		}



        // Alarms are scanned only when no schedule entry was due. An alarm match is handled in
        // this block and a schedule match in the outer else.
        if (bFound == false) {
			bWeekDayActive = true;
	        for (i=0; i<app.alarmList.size(); i++) {
	        	// Reset for each alarm so that one entry's day-off setting does not carry over to
	        	// the next.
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
				if (active.equals("N")) {
					bActive = false;
				}
				else {
					bActive = true;
				}

				if (repeat.equals("1")) {
					if (notify.equals("N")) {
						dt = Integer.parseInt(date);
						cur_dt = Integer.parseInt(cur_date);
						if (dt < cur_dt) {
							bFound = true;
							app.alarmList.remove(i);
							break;
						}
						else if (dt == cur_dt) {
							tm = Integer.parseInt(time);
							cur_tm = Integer.parseInt(cur_time);
							if (tm <= cur_tm) {
								val = Integer.parseInt(last_notify);
								if (val != cur_dt) {
									bFound = true;
									app.alarmList.remove(i);
									break;
								}
							}
						}
					}
				}
				else {
					if (notify.equals("N")) {
						// cur_dayofweek is today's weekday, not the entry's stored one. The
						// numbers follow Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for
						// Saturday. Only repeating alarms are filtered by weekday.
						if (cur_dayofweek.equals("1")) {
							if (sun.equals("N"))
								bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("2")) {
							if (mon.equals("N"))
								bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("3")) {
							if (tue.equals("N"))
								bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("4")) {
							if (wed.equals("N"))
								bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("5")) {
							if (thu.equals("N"))
								bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("6")) {
							if (fri.equals("N"))
								bWeekDayActive = false;
						}
						else if (cur_dayofweek.equals("7")) {
							if (sat.equals("N"))
								bWeekDayActive = false;
						}

						dt = Integer.parseInt(date);
						cur_dt = Integer.parseInt(cur_date);
						if (dt < cur_dt) {
							bFound = true;
							break;
						}
						else if (dt == cur_dt) {
							tm = Integer.parseInt(time);
							cur_tm = Integer.parseInt(cur_time);
							if (tm <= cur_tm) {
								val = Integer.parseInt(last_notify);
								if (val != cur_dt) {
									bFound = true;
									break;
								}
							}
						}
					}
				}
			}

	        // A due alarm switched off for today's weekday counts as inactive. It is then moved
	        // forward by UpdateDB instead of firing.
	        if (bFound == true) {
	        	if (bWeekDayActive == false)
					bActive = false;
	        	if (bActive == true) {
		    		// No timer is rearmed on this path. AlarmAction is started in single-top mode,
		    		// and onStop then finishes this activity.
		    		bEnd = true;
		    		SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);
					Intent intent = new Intent(this, AlarmAction.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
				else {
					// false selects alarm_table and alarmList. Repeat "1" rows are deleted and
					// others get a later date, after which the timer is rearmed.
					UpdateDB(date, time, repeat,false);
					setTimer1();
				}
	        }
	        else {
	        	setTimer1();
	        }
        }
        else {
        	if (bActive == true) {
        		bEnd = true;
        		SaveAlarmAction(date, time, dayofweek, content, type, repeat, notify, last_notify);

				Intent intent = new Intent(this, AlarmAction.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
        	}
        	else {
        		// true selects schedule_table and scheduleList for the same delete-or-move-forward
        		// step.
        		UpdateDB(date, time, repeat,true);
				setTimer1();
        	}
        }
    }
    /**
     * Opens schedule.db and, for the entry matched by its stored date and time, either deletes the
     * row or writes the next date computed from today together with last_notify set to today.
     */
    public void UpdateDB(String pDate, String pTime, String repeat, boolean bSchedule) {
		SQLiteDatabase db = null;
		String date="";
		// get current Year, Month, Day
		Calendar c = Calendar.getInstance();
		String year = Integer.toString(c.get(Calendar.YEAR));
        String month = Integer.toString(c.get(Calendar.MONTH) + 1);
        String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
        if (month.length() == 1) month = "0"+month;
        if (day.length() == 1) day = "0"+day;
        String curDate = year+month+day;

        // open database
 		String strPath = this.getFilesDir().getAbsolutePath();
 		// The database directory is derived by replacing every "files" in the app's files path
 		// with "database".
 		String strDatabase = strPath.replace("files", "database");
 		String strDBPath = strDatabase + "/schedule.db";
 		try {
    		// An open failure is swallowed. db stays null and neither the table nor the in-memory
    		// list changes.
    		db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	}
    	catch(Exception e) {
    	}
    	if (db != null) {
    		ContentValues values;
    		values = new ContentValues();
    		// Repeat "1" entries are removed for good. Others get a new date and today as last_notify,
    		// written both to the table and to the matching in-memory entry so the next tick sees
    		// it.
    		if (repeat.equals("1"))  {	// none
    			if (bSchedule == true) {
    				db.delete("schedule_table", "date=? AND time=?", new String[]{pDate, pTime});
    			}
    			else {
    				db.delete("alarm_table", "date=? AND time=?", new String[]{pDate, pTime});
    			}
        		CustomLog.v("Alarm", "----------> delete db: date="+pDate+", time="+pTime);
    		}
    		else {
                // For any repeat value other than "2", "3" and "4", the new date is simply today.
                date = ModifyDate(year, month, day);
    	        if (repeat.equals("2"))
    	        {
    	        	// Example: day 31 of a 31-day month becomes day 32, and ModifyDate turns that
    	        	// into day 1 of the next month.
    	        	int val = Integer.parseInt(day)+1;
    	        	CustomLog.v("Alarm", "-----> updateDB: day="+day+", val="+val);
    	        	day = Integer.toString(val);
    	        	date = ModifyDate(year, month, day);

    	        }
    	        else if (repeat.equals("3")) { // month
    	        	// Month 12 becomes 13, which ModifyDate wraps to January of the next year. A
    	        	// day past the new month's end rolls to day 1 of the month after.
    	        	month = Integer.toString(Integer.parseInt(month)+1);
    	    		date = ModifyDate(year, month, day);

    	        }
    	        else if (repeat.equals("4")) { // year
    	        	// On 29 February, the next year's February has 28 days, so ModifyDate yields 1
    	        	// March.
    	        	year = Integer.toString(Integer.parseInt(year)+1);
    	    		date = ModifyDate(year, month, day);
    	        }
                CustomLog.v("Alarm", "-----> updateDB: date="+date);
    	        values.put("date", date);
                values.put("last_notify", curDate);
                if (bSchedule == true) {
	                // The where clause uses the entry's old date and time, so every row sharing
	                // both values is moved forward.
	                db.update("schedule_table", values, "date=? AND time=?", new String[]{pDate, pTime});


        	        // Only the first in-memory entry with the old date and time is updated.
        	        for(int i=0; i<app.scheduleList.size(); i++) {
    	        		String tmpDate = app.scheduleList.get(i).get("date").toString();
    	        		String tmpTime = app.scheduleList.get(i).get("time").toString();
    	        		if (tmpDate.equals(pDate) && tmpTime.equals(pTime)) {
    	        			HashMap<String, Object> item = app.scheduleList.get(i);
    	        			item.put("date", date);
    	        			item.put("last_notify", curDate);
    	        			app.scheduleList.set(i, item);
    	        			break;
    	        		}
    	        	}

                }
                else {
                	db.update("alarm_table", values, "date=? AND time=?", new String[]{pDate, pTime});

        	        for(int i=0; i<app.alarmList.size(); i++) {
    	        		String tmpDate = app.alarmList.get(i).get("date").toString();
    	        		String tmpTime = app.alarmList.get(i).get("time").toString();
    	        		if (tmpDate.equals(pDate) && tmpTime.equals(pTime)) {
    	        			HashMap<String, Object> item = app.alarmList.get(i);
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
    // number of days in February of the given year
    public int CheckYUN(int year) {
        // A year divisible by 4 gets 29 days unless it is divisible by 100. The later check gives
        // 29 back to years divisible by 400.
        int days;
        if (year%4 == 0)
        {
            if (year%100 == 0)
                days = 28;
            else
                days = 29;
        }
        else
            days = 28;

        if (year%400 == 0)
            days = 29;
        return days;
    }
    /**
     * month is 1-based and must be 1 through 12, or the array index throws. ModifyDate wraps 13 to
     * 1 before calling.
     */
    public int GetDays(int year, int month) {
        int days;

    	int[] month_days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    	if (month == 2) // Feb
    		days = CheckYUN(year);
    	else
    		days = month_days[month-1];

    	return days;
    }
    /**
     * Normalises a date that has overflowed by at most one unit and returns it zero-padded as
     * yyyyMMdd. A day past the month's end becomes day 1 of the next month, without carrying the
     * extra days. A month past 12 becomes January of the next year, both before and after the day
     * check.
     */
    public String ModifyDate(String strYear,String strMonth,String strDay) {
        int cur_year, cur_month, cur_day, cur_month_end_day;
    	cur_year = Integer.parseInt(strYear);
    	cur_month = Integer.parseInt(strMonth);
    	cur_day = Integer.parseInt(strDay);

    	if (cur_month > 12) {
    		cur_month = 1;
    		cur_year++;
    	}
    	cur_month_end_day = GetDays(cur_year, cur_month);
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
    	if (strMonth.length() == 1) strMonth = "0"+strMonth;
    	if (strDay.length() == 1) strDay = "0"+strDay;
    	return strYear+strMonth+strDay;
    }
    /**
     * Replaces the contents of action_table with a single row describing the entry that is firing,
     * with from_service set to "N".
     */
    public void SaveAlarmAction(String date, String time, String dayofweek, String content,
    		String type, String repeat, String notify, String last_notify) {
 		String m_strDatabase = this.getFilesDir().getAbsolutePath();
 		m_strDatabase = m_strDatabase.replace("files", "database");
 		String strDBPath = String.format("%s/schedule.db",m_strDatabase);
    	try {
    		schedule_db = SQLiteDatabase.openDatabase(strDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	}
    	catch(Exception e) {
    	}
    	if(schedule_db != null ) {
   			// Clearing every row first leaves the table holding only the newest entry.
   			schedule_db.delete("action_table", null, null);

    		ContentValues row;
    		row = new ContentValues();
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
	        // Reset to null after closing, so a failed open on a later call leaves the null check
	        // false and nothing is written.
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
 		// Leaving by the back key sets the app's bTurnOnListening flag before closing.
 		app.bTurnOnListening = true;

        finish();
 	}
	@Override
	protected void onStop() {
		super.onStop();
        // Cancelling here stops a pending check after the screen is gone. Finishing means this
        // activity also ends when AlarmAction opens on top of it.
        if(Timer1 != null) {
            Timer1.cancel();
            Timer1 = null;
        }
        finish();
	}
}
