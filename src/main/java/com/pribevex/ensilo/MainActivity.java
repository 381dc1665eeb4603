/*
 * Shows an intro image, asks for runtime permissions one at a time, then loads start-up data into
 * the shared EnSiloApp object and starts AI. A 20 ms Timer1 tick on the UI thread enters the chain
 * at checkLocationPermission on API 23 and up, or calls process directly below that. Each check
 * either requests its permission and returns, leaving onRequestPermissionsResult to resume at the
 * next check on a grant, or calls the next check itself: location, storage, contacts, calls, SMS,
 * microphone, then process. process loads preferences, databases, volume, places and contacts, and
 * a one-second progTimer then scans media and leaves this screen.
 */
package com.pribevex.ensilo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    private static String TAG = "MainActivity";
    /**
     * One-shot timer that delays entry into the permission chain by 20 ms; setTimer1 creates it
     * and its own tick cancels and clears it.
     */
    Timer Timer1;
    /**
     * Runs once per onCreate: it stops the timer so its thread does not linger, then picks the
     * path by API level.
     */
    private Runnable Timer1_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            if( Timer1 != null ) {
                Timer1.cancel();
                Timer1 = null;
            }

            // Above LOLLIPOP_MR1 (API 22), that is from API 23 on, dangerous permissions are
            // granted at run time, so the chain of checks must run; on older releases they are
            // granted at install and process can start at once.
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                checkLocationPermission();
            else
                process();
        }
    };
    /**
     * One-shot timer started by setProgTimer at the end of process; its tick leaves this screen.
     */
    Timer progTimer;
    private Runnable progTimer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            progTimer.cancel();   // its one task has run; the timer's thread ends with it

            // Both media lists are filled before AI starts, so they are already in app when the
            // next activity reads them.
            updateSongs();
            updateVideos();

            Intent intent = new Intent(MainActivity.this, AI.class);
            // The flag and overridePendingTransition(0, 0) together suppress the open and close
            // animations, so the intro image gives way with no transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition( 0, 0);
            // Finishing removes this screen from the back stack, so Back from AI does not return
            // here.
            finish();
        }
    };

    EnSiloApp app;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * pick the next step, so each must be distinct.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION   = 1;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
    private static final int REQUEST_ACCESS_WRITE_STORAGE   = 3;
    private static final int REQUEST_READ_CONTACTS          = 4;
    private static final int REQUEST_CALL_PHONE             = 5;
    private static final int REQUEST_SEND_SMS               = 6;
    private static final int REQUEST_RECORD_AUDIO           = 7;
    ImageView imgBack;

    AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lifts every StrictMode check for the main thread, on which process and its file copies
        // and queries run.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The cast needs the manifest's application class to be EnSiloApp; app holds the lists and
        // values this screen fills for later screens.
        app = (EnSiloApp) getApplicationContext();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        imgBack = (ImageView) findViewById(R.id.imgBack);

        // Picasso loads the intro mipmap into imgBack asynchronously, so onCreate goes on to the
        // timer without waiting for the image.
        Picasso.with(this).load(R.mipmap.intro).into(imgBack);
        setTimer1();
    }

    /**
     * Schedules Timer1 for 20 ms; the TimerTask runs on the Timer's own thread, so it only posts
     * Timer1_Tick to the UI thread, where dialogs and activity calls are allowed.
     */
    public void setTimer1() {
        Timer1 = new Timer();
        Timer1.schedule(new TimerTask() {
            @Override
            public void run() {
                timer1Method();
            }
        }, 20L);
    }

    private void timer1Method() {
        this.runOnUiThread(Timer1_Tick);
    }

    /**
     * Returns true when a request was issued and the chain now waits for
     * onRequestPermissionsResult, false when both location permissions were held and the chain
     * went on to checkStoragePermission. Coarse location is checked only when fine location is
     * already granted, so a device lacking fine location is asked for fine only.
     */
    public boolean checkLocationPermission() {
        boolean bFound = false;
        String permission1 = android.Manifest.permission.ACCESS_FINE_LOCATION, permission2 = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        int res = checkCallingOrSelfPermission(permission1);

        if( res == PackageManager.PERMISSION_DENIED ) {
            bFound = true;
            ActivityCompat.requestPermissions(this, new String[] {permission1}, REQUEST_ACCESS_FINE_LOCATION);
        }

        if( !bFound ) {
            res = checkCallingOrSelfPermission(permission2);
            if (res == PackageManager.PERMISSION_DENIED) {
                bFound = true;
                ActivityCompat.requestPermissions(this, new String[] {permission2}, REQUEST_ACCESS_COARSE_LOCATION);
            }
        }

        if( !bFound ) {
            checkStoragePermission();
        }
        return( bFound );
    }

    /**
     * Same pattern as the other checks: true means a request is pending, false means READ_CONTACTS
     * was held and checkCallPhonePermission ran in turn.
     */
    public boolean checkContactPermission() {
        boolean bFound = false;
        CustomLog.v(TAG, "-----> checkContactPermission");

        String permission = android.Manifest.permission.READ_CONTACTS;
        int res = checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_DENIED) {
            CustomLog.v(TAG, "not permitted read contact");
            ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_READ_CONTACTS);
            bFound = true;
        }
        else
            checkCallPhonePermission();

        return( bFound );
    }

    /**
     * Second step, reached from the location check or from a granted location result; a held
     * permission leads on to checkContactPermission.
     */
    public boolean checkStoragePermission() {
        boolean bFound = false;
        CustomLog.v(TAG, "-----> checkStoragePermission");

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_DENIED) {
            CustomLog.v(TAG, "not permitted read contact");
            ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_ACCESS_WRITE_STORAGE);
            bFound = true;
        }
        else
            checkContactPermission();

        return( bFound );
    }

    /**
     * A held CALL_PHONE permission leads on to the SMS step; otherwise it is requested under
     * REQUEST_CALL_PHONE.
     */
    public boolean checkCallPhonePermission() {
        boolean bFound = false;
        CustomLog.v(TAG, "-----> checkCallPhonePermission");

        String permission = android.Manifest.permission.CALL_PHONE;
        int res = checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_DENIED) {
            CustomLog.v(TAG, "not permitted read contact");
            ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_CALL_PHONE);
            bFound = true;
        }
        else
            checksSendSMSPermission();

        return( bFound );
    }

    /**
     * SEND_SMS and READ_SMS share one request and one code; if either is missing both are
     * requested, and the result handler needs both granted to go on.
     */
    public boolean checksSendSMSPermission() {
        boolean bFound = false;
        CustomLog.v(TAG, "-----> checksSendSMSPermission");

        String permission = android.Manifest.permission.SEND_SMS;
        String permission2 = android.Manifest.permission.READ_SMS;
        int res = checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_DENIED || checkCallingOrSelfPermission(permission2) == PackageManager.PERMISSION_DENIED) {
            CustomLog.v(TAG, "not permitted read contact");
            ActivityCompat.requestPermissions(this, new String[] {permission, permission2}, REQUEST_SEND_SMS);
            bFound = true;
        }
        else
            checksRecordAudioPermission();

        return( bFound );
    }

    /**
     * Last step of the chain; a held RECORD_AUDIO permission leads straight into process.
     */
    public boolean checksRecordAudioPermission() {
        boolean bFound = false;
        CustomLog.v(TAG, "-----> checksRecordAudioPermission");

        String permission = android.Manifest.permission.RECORD_AUDIO;
        int res = checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_DENIED) {
            CustomLog.v(TAG, "not permitted read contact");
            ActivityCompat.requestPermissions(this, new String[] {permission}, REQUEST_RECORD_AUDIO);
            bFound = true;
        }
        else
            process();

        return( bFound );
    }

    //-------------------------------------------------------------------//
    // On a granted permission, moves on to the next permission check;
    // on a denied one, shows a warning that leads to the app settings.
    //-------------------------------------------------------------------//
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, fails the length test
        // and is handled as a denial.
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> FINE_LOCATION 동의함.");
                    checkStoragePermission();
                } else {
                    CustomLog.v(TAG, "-----> ACCESS_FINE_LOCATION denied.");
                    String msg = "If silo does not have access to the location information, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            case REQUEST_ACCESS_COARSE_LOCATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> ACCESS_COARSE_LOCATION 동의함.");
                    checkStoragePermission();
                } else {
                    CustomLog.v(TAG, "-----> ACCESS_COARSE_LOCATION denied.");
                    String msg = "If silo does not have access to the location information, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            case REQUEST_ACCESS_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> ACCESS_WRITE_STORAGE 동의함.");
                    checkContactPermission();
                } else {
                    CustomLog.v(TAG, "-----> ACCESS_WRITE_STORAGE denied.");
                    String msg = "If silo does not have access to the storage space, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            case REQUEST_READ_CONTACTS :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> READ_CONTACTS 동의함.");
                    checkCallPhonePermission();
                } else {
                    CustomLog.v(TAG, "-----> READ_CONTACTS denied.");
                    String msg = "If silo does not have access to the address book, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            case REQUEST_CALL_PHONE :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> CALL_PHONE 동의함.");
                    checksSendSMSPermission();
                } else {
                    CustomLog.v(TAG, "-----> CALL_PHONE denied.");
                    String msg = "If silo can't make a call, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            case REQUEST_SEND_SMS :
                // Results come in the order of the request array, so index 0 is SEND_SMS and index
                // 1 is READ_SMS; both must be granted.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> SEND_SMS 동의함.");
                    checksRecordAudioPermission();
                } else {
                    CustomLog.v(TAG, "-----> SEND_SMS denied.");
                    String msg = "If silo can't send a message, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            case REQUEST_RECORD_AUDIO :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.v(TAG, "-----> RECORD_AUDIO 동의함.");
                    // The final grant starts process; this and checksRecordAudioPermission are the
                    // two ways into it from the chain.
                    process();
                } else {
                    CustomLog.v(TAG, "-----> RECORD_AUDIO denied.");
                    String msg = "If silo can't use a microphone, silo will not be able to service the desired service.";
                    warnMsg(msg);
                }
                break;
            // Codes not issued by this screen are ignored.
            default :
                break;
        }
    }

    public void closeAction() {
        finish();
    }

    /**
     * Shows msg with a single button that dismisses the dialog, opens this app's details page in
     * system settings so the permission can be granted by hand, and finishes the screen; the chain
     * is not resumed, so the next launch starts it again from the top.
     */
    public void warnMsg( String msg ) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton("확인",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                // The package name is written out rather than read from the context, so it has to
                // match the installed application id for the details page to open.
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.pribevex.ensilo")));

                closeAction();
            }
        });

        alert.setMessage( msg );
        alert.show();
    }

    /**
     * Runs on the UI thread once every permission is granted or, below API 23, right after the
     * first tick.
     */
    public void process() {
        CustomLog.v(TAG, "-----> process");

        // chkDB must come before readWorldDB, which opens the world.db it copies into place;
        // readContact relies on READ_CONTACTS from the chain.
        chkMainBack();
        chkDB();

        // 볼륨을 읽는다.
        getVolume();

        readWorldDB();

        // 주소록을 읽는다.
        readContact();

        // Scheduled last, so the media scan and the switch to AI start one second after all
        // loading here has finished.
        setProgTimer();
    }

    /**
     * Loads two stored strings from the "silo" preferences into app. A missing value is written to
     * storage as its default but not to app, so the default takes effect only from the next start.
     */
    public void chkMainBack() {
        SharedPreferences prefs = getSharedPreferences("silo", MODE_PRIVATE);

        String value = prefs.getString("back", "");
        CustomLog.v(TAG, "------> chkMainBack: back=" + value);

        // A stored "back" such as "2" sets app.back to 2; a value that is not a decimal integer
        // makes parseInt throw NumberFormatException.
        if( value.length() > 0 )
            app.back = Integer.parseInt(value);
        else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("back", "1");
            // commit writes synchronously and returns once the value is stored.
            ed.commit();
        }

        value = prefs.getString("list", "");
        CustomLog.v(TAG, "-----> list=" + value);
        // "list" is kept as a string; the default written is "N".
        if( value.length() > 0 )
            app.list = value;
        else {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("list", "N");
            ed.commit();
        }
    }

    public void setProgTimer() {
        progTimer = new Timer();
        progTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                progTimerMethod();
            }
        }, 1000L);
    }

    private void progTimerMethod() {
        this.runOnUiThread(progTimer_Tick);
    }

    /**
     * Restores the saved music volume into app.curVolume. A stored 0 and a missing key both mean
     * nothing saved, so the current STREAM_MUSIC level is read and stored; e.g. a saved 7 gives 7,
     * while no saved value and a stream at 5 stores and uses 5. A stream at 0 is stored as 0, so
     * the stream is read again on the next start.
     */
    public void getVolume() {
        SharedPreferences prefs = getSharedPreferences("silo", Context.MODE_PRIVATE);
        int cur = prefs.getInt("volume", 0);
        CustomLog.v(TAG, "------> getVolume: volume="+cur+", in pref");

        if( cur > 0 )
            app.curVolume = cur;
        else {
            cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("volume", cur);
            ed.commit();
            app.curVolume = cur;
            CustomLog.v(TAG, "------> getVolume: volume="+cur+", in stream");
        }
    }

    /**
     * Rebuilds app.contactList from the phone-number rows of the contacts provider, sorted by
     * display name; a contact with several numbers gives one entry per number.
     */
    public void readContact() {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        };

        String[] selectionArgs  = null;

        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        Cursor contactCursor = getContentResolver().query(uri, projection, null, selectionArgs, sortOrder);

        app.contactList.clear();
        // An empty result leaves the list empty after the clear above.
        if( contactCursor.moveToFirst() )  {
            do {
                HashMap<String,Object> item = new HashMap<String,Object>();
                // Only hyphens are removed before regrouping; other characters such as spaces or
                // "+" stay and count toward the length.
                String phonenumber =contactCursor.getString(1).replaceAll("-", "");

                // Ten characters are grouped 3-3-4, e.g. "0311234567" becomes "031-123-4567"; nine
                // or more than ten are grouped 3-4-rest, e.g. "01012345678" becomes
                // "010-1234-5678"; eight or fewer stay as they are.
                if( phonenumber.length() == 10 ) {
                    phonenumber = phonenumber.substring(0, 3) + "-" + phonenumber.substring(3, 6) + "-" + phonenumber.substring(6);
                }
                else if( phonenumber.length() > 8 ) {
                    phonenumber = phonenumber.substring(0, 3) + "-" + phonenumber.substring(3, 7) + "-" + phonenumber.substring(7);
                }
                item.put("phone", phonenumber);
                // The "photo_id" key holds the contact id from column 0 of the projection.
                item.put("photo_id", contactCursor.getLong(0));
                // All spaces are removed from the name, e.g. "Home Office" becomes "HomeOffice".
                item.put("name",    contactCursor.getString(2).replace(" ", ""));
                app.contactList.add(item);
            } while (contactCursor.moveToNext());
        }
        contactCursor.close();
    }

    /**
     * The path comes from the files dir with every "files" replaced by "database". For example,
     * "/data/data/com.pribevex.ensilo/files" becomes "/data/data/com.pribevex.ensilo/database", the
     * same folder chkDB copies into.
     */
    public void readWorldDB() {
        SQLiteDatabase db = null;
        String strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        String s = strDatabase + "/world.db";
        // If the file is missing or cannot be opened, the exception is swallowed, db stays null,
        // and app.wList keeps whatever it held.
        try {
            db = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
        }

        if( db != null ) {
            // Columns are read by position: 0 is an integer id, 1 the encoded name, 2 and 3
            // latitude and longitude kept as strings.
            Cursor result = db.rawQuery("select * from w_table", null);
            result.moveToFirst();
            app.wList.clear();
            while (!result.isAfterLast()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                int id = result.getInt(0);
                String name = result.getString(1);
                // The name is stored encoded and is restored with the same key-based XOR that
                // encoded it.
                name = decryptString(name);
                String lat = result.getString(2);
                String lng = result.getString(3);
                item.put("id", id);
                item.put("name", name);
                item.put("lat", lat);
                item.put("lng", lng);
                app.wList.add(item);

                result.moveToNext();
            }
            result.close();
            db.close();
        }
    }

    /**
     * XORs each character with the matching character of app.key, restarting the key when it runs
     * out; with a five-character input and a two-character key, key positions 0, 1, 0, 1, 0 are
     * used. The result has the input's length, and an empty input returns an empty string.
     */
    public String encryptString( String str ) {
        StringBuffer sb = new StringBuffer(str);
        int i, k, lenStr = str.length(), lenKey = app.key.length();

        for( i=k=0; i<lenStr; i++, k++ ) {
            if( k >= lenKey )
                k = 0;
            sb.setCharAt(i, (char) (str.charAt(i) ^ app.key.charAt(k)));
        }

        return( sb.toString() );
    }

    /**
     * XOR with the same key twice restores each original character, so decoding is the same
     * operation as encoding.
     */
    public String decryptString( String str ) {
        return( encryptString(str) );
    }

    /**
     * Copies each bundled database from assets into the database folder, only when the target file
     * does not exist yet. Existing files are never overwritten, so a changed asset does not reach
     * an installed copy. A copy that fails part way is deleted, so the next start copies it again.
     */
    public void chkDB() {
        // Seven databases are handled by identical blocks in turn (world, append, data25, data23,
        // schedule, local, subway), each building its path and copying the asset of the same name
        // if the file is absent; a new database needs a block of its own.
        String strFile, strDatabase, strPath;
        File chkfile;

        // world
        strFile = "world.db";
        // The database folder is the files folder path with "files" replaced by "database", the
        // same rule readWorldDB uses to open world.db.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        if( !chkfile.exists() ) {
            // check exist
            final File out = new File(strDatabase);
            // mkdir creates only the last path element and does nothing when the folder already
            // exists.
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                // available() is taken as the whole asset size, and one array of that size
                // receives the read.
                long filesize = is.available();

                // The target does not exist at this point, so its length is 0 and the copy runs
                // for any asset larger than zero bytes; an empty asset leaves no file behind.
                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                // A missing asset or a failed write is printed and the partial target removed, and
                // the remaining blocks still run.
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }

        // append
        strFile = "append.db";
        // append.db goes through the same steps as world.db.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        if( !chkfile.exists() ) {
            // check exist
            final File out = new File(strDatabase);
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                long filesize = is.available();

                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }

        // data25.db
        strFile = "data25.db";
        // data25.db, same steps as above.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        if( !chkfile.exists() ) {
            // check exist
            final File out = new File(strDatabase);
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                long filesize = is.available();

                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }

        // data23.db
        strFile = "data23.db";
        // data23.db, same steps as above.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        if( !chkfile.exists() ) {
            // check exist
            final File out = new File(strDatabase);
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                long filesize = is.available();

                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }

        // schedule
        strFile = "schedule.db";
        // schedule.db, same steps as above.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        // check exist
        if( !chkfile.exists() ) {
            final File out = new File(strDatabase);
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                long filesize = is.available();

                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }

        // local
        strFile = "local.db";
        // local.db, same steps as above.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        // check exist
        if( !chkfile.exists() ) {
            final File out = new File(strDatabase);
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                long filesize = is.available();

                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }

        // subway
        strFile = "subway.db";
        // subway.db is the last block; a failure here, as in the others, does not stop process.
        strDatabase = getFilesDir().getAbsolutePath().replace("files", "database");
        strPath = strDatabase + "/" + strFile;
        chkfile = new File(strPath);

        // check exist
        if( !chkfile.exists() ) {
            final File out = new File(strDatabase);
            out.mkdir();
            File out1 = new File(getFilesDir().getAbsolutePath());
            out1.mkdir();

            final AssetManager assets = getResources().getAssets();

            InputStream is;
            try {
                is = assets.open(strFile, AssetManager.ACCESS_BUFFER);

                long filesize = is.available();

                if( chkfile.length() < filesize ) {
                    byte tempdata[] = new byte[(int) filesize];
                    is.read(tempdata);
                    is.close();
                    chkfile.createNewFile();
                    FileOutputStream fo = new FileOutputStream(chkfile);
                    fo.write(tempdata);
                    fo.close();
                }
            } catch (IOException e) {
                System.out.println("Exception : " + e.getMessage());
                chkfile.delete();
            }
        }
    }

    /**
     * Rebuilds app.videoList from every video in the external media store, in the provider's
     * default order. Each entry keeps the id as a decimal string and the duration as the string
     * the cursor returns.
     */
    public void updateVideos() {
        //vedios
        String[] proj = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATA,
        };

        Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, null);

        app.videoList.clear();
        // A null cursor or an empty result leaves the list empty.
        if( cursor != null && cursor.moveToFirst() ) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                int cursorIndex;

                cursorIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                String filepath = cursor.getString(cursorIndex);

                cursorIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);

                String filename = cursor.getString(cursorIndex);

                cursorIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

                String duration = cursor.getString(cursorIndex);

                cursorIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);

                String title = cursor.getString(cursorIndex);
                // "[mv]" is removed anywhere in the title and the ends trimmed, e.g. "[mv] Rain "
                // becomes "Rain".
                title = title.replace("[mv]", "").trim();

                HashMap<String,Object> item = new HashMap<String,Object>();
                String strID = String.format("%d", id);
                item.put("id", strID);
                item.put("title", title);
                item.put("filepath", filepath);
                item.put("filename", filename);
                item.put("duration", duration);
                app.videoList.add(item);
            } while( cursor.moveToNext() );
        }
        if( cursor != null )
            cursor.close();
    }

    /**
     * Rebuilds app.songList from audio rows flagged as music, so rows with IS_MUSIC equal to 0 are
     * left out.
     */
    public void updateSongs() {
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        String[] mCursorCols = new String[]{
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
        };

        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mCursorCols, selection,
                null, null);

        app.songList.clear();
        // moveToNext from the cursor's starting position reaches the first row, so no moveToFirst
        // is needed; an empty result leaves the list empty.
        while( cursor.moveToNext() ) {
            HashMap<String,Object> item = new HashMap<String,Object>();

            // Columns are read by their position in mCursorCols: 0 title, 3 album id, 4 artist, 6
            // file path; reordering the array changes what lands under each key.
            String song = cursor.getString(0);
            String albumID = cursor.getString(3);
            String singer = cursor.getString(4);
            String filePath = cursor.getString(6);

            item.put("song",    song);
            item.put("albumID", albumID);
            item.put("singer",  singer);
            item.put("filePath", filePath);

            app.songList.add(item);
        }
        cursor.close();
    }
}
