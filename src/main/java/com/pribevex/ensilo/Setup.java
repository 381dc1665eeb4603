/*
 * Settings screen with three preferences, each written at once to the "silo" SharedPreferences and
 * mirrored in a field of EnSiloApp. The radio group sets the list mode ("Y"/"N" in app.list). Four
 * buttons choose a background mode from 1 to 4 (app.back). A seek bar sets the music stream volume
 * and stores the raw index in app.curVolume. The initial UI state comes from the app fields.
 * onCreate cancels the repeating alarm, and leaving through back opens AI and finishes this
 * screen.
 */
package com.pribevex.ensilo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Timer;

public class Setup extends AppCompatActivity {
    private static String TAG = "Setup";

    boolean bList = false;
    RadioGroup radio_group;
    RadioButton option1, option2;
    ImageView imgBack;
    Button btnBack1, btnBack2, btnBack3, btnBack4;
    TextView txtVolume;

    /**
     * Holds the selected background mode, from 1 to 4; updateButtons marks the matching button.
     */
    int back_mode = 1;

    Timer Timer1;
    int maxVolume = 0, scalevalue = 0;
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;

    EnSiloApp app;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        app = (EnSiloApp) getApplicationContext();

        stopAlarm();

        txtVolume = (TextView) findViewById(R.id.txtVolume);

        btnBack1 = (Button) findViewById(R.id.btnBack1);
        btnBack2 = (Button) findViewById(R.id.btnBack2);
        btnBack3 = (Button) findViewById(R.id.btnBack3);
        btnBack4 = (Button) findViewById(R.id.btnBack4);

        imgBack = (ImageView) findViewById(R.id.imgBack);

        radio_group = (RadioGroup) findViewById(R.id.radio_group);
        // Maps the checked child's index to bList: 0 means off and 1 means on. The listener is
        // registered before the setChecked calls below, so restoring the initial state also fires
        // it and saves the same value again.
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = radio_group.findViewById(checkedId);

                int index = radio_group.indexOfChild(radioButton);

                switch (index) {
                    case 0:
                        CustomLog.v(TAG, "-----> radio1");
                        changeRadioText(0);
                        bList = false;

                        saveExpression();
                        break;
                    case 1:
                        CustomLog.v(TAG, "-----> radio2");
                        changeRadioText(1);
                        bList = true;

                        saveExpression();
                        break;
                    default:
                        break;
                }
            }
        });

        option1 = (RadioButton) findViewById(R.id.option1);
        option2 = (RadioButton) findViewById(R.id.option2);

        // "Y" selects the second option; any other value selects the first.
        if (app.list.equals("Y")) {
            option1.setChecked(false);
            option2.setChecked(true);
            changeRadioText(1);
            bList = true;
        } else {
            option1.setChecked(true);
            option2.setChecked(false);
            changeRadioText(0);
            bList = false;
        }

        Picasso.with(this).load(R.mipmap.setup_back).into(imgBack);

        back_mode = app.back;
        updateButtons();

        initControls();
    }

    /**
     * The seek bar's range is 0 to the music stream's maximum index, and it starts at
     * app.curVolume. Its label shows a whole percent: a value of 7 out of 15 gives 700/15 = 46.
     * Any exception is printed, and the steps after it are skipped.
     */
    private void initControls()
    {
        try {
            volumeSeekbar = (SeekBar) findViewById(R.id.volumeBar);

            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            scalevalue = maxVolume/100;

            // setProgress runs before the listener is attached, so restoring the value does not
            // change the volume or write preferences.
            volumeSeekbar.setProgress(app.curVolume);

            int cur = app.curVolume;
            int val = (cur*100)/maxVolume;
            CustomLog.v("", "----------------------> sound: max=" + maxVolume + ", cur=" + cur+", percent="+val);

            txtVolume.setText(String.format("Vol. %d", val));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Runs for every progress change whatever fromUser is: it sets the stream
                    // volume with no system UI (flags 0) and saves the new index each time.
                    int val = (progress*100)/maxVolume;

                    txtVolume.setText(String.format("Vol. %d", val));

                    CustomLog.v("", "----------------------> 2 sound: max=" + maxVolume + ", cur=" + progress+", percent="+val);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                    updateVolume(progress);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the raw volume index, not the percentage, which initControls then reads back through
     * app.curVolume.
     */
    public void updateVolume(int val){
        SharedPreferences prefs = getSharedPreferences("silo", MODE_PRIVATE);

        SharedPreferences.Editor ed;

        ed = prefs.edit();
        ed.putInt("volume", val);
        ed.commit();

        app.curVolume = val;
    }

    /**
     * Uses the same intent and request code 0 as Schedule's alarm, so it cancels that repeating
     * broadcast.
     */
    public void stopAlarm() {
        CustomLog.v("AppList", "---------------- stopAlarm -----------------");

        Intent intent = new Intent(this, AlarmCallService.class);

        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Colours the selected option orange and the other black; an index other than 0 or 1 leaves
     * both colours as they are.
     */
    public void changeRadioText(int index) {
        RadioButton r1 = (RadioButton) findViewById(R.id.option1);
        RadioButton r2 = (RadioButton) findViewById(R.id.option2);

        if (index == 0) {
            r1.setTextColor(Color.rgb(241, 102, 34));
            r2.setTextColor(Color.rgb(0, 0, 0));
        } else if (index == 1) {
            r1.setTextColor(Color.rgb(0, 0, 0));
            r2.setTextColor(Color.rgb(241, 102, 34));
        }
    }

    /**
     * Keeps app.list and the stored "list" value in step with bList.
     */
    public void saveExpression() {
        SharedPreferences prefs = getSharedPreferences("silo", MODE_PRIVATE);
        SharedPreferences.Editor ed;

        ed = prefs.edit();
        if (bList) {
            app.list = "Y";
            ed.putString("list", "Y");
        } else {
            app.list = "N";
            ed.putString("list", "N");
        }
        ed.commit();
    }

    /**
     * Opens Help without a transition animation; this screen stays on the back stack.
     */
    public void helpClicked(View v)
    {
        Intent intent = new Intent(this, Help.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens AI and finishes, the same as onBackPressed.
     */
    public void backClicked(View v)
    {
        Intent intent = new Intent(this, AI.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, AI.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void btnBack1Clicked(View v){
        back_mode = 1;
        saveBack();
    }

    public void btnBack2Clicked(View v){
        back_mode = 2;
        saveBack();
    }

    public void btnBack3Clicked(View v){
        back_mode = 3;
        saveBack();
    }

    public void btnBack4Clicked(View v){
        back_mode = 4;
        saveBack();
    }

    /**
     * The mode is stored as a decimal string, so mode 3 is saved as "3", while app.back holds the
     * int.
     */
    public void saveBack(){
        app.back = back_mode;

        SharedPreferences prefs = getSharedPreferences("silo", MODE_PRIVATE);
        SharedPreferences.Editor ed;

        ed = prefs.edit();
        ed.putString("back", String.format("%d", back_mode));
        ed.commit();

        updateButtons();
    }

    /**
     * Resets all four buttons first, so that exactly one is marked; a mode outside 1 to 4 leaves
     * all of them unmarked.
     */
    public void updateButtons(){
        btnBack1.setBackgroundResource(R.mipmap.check_nor);
        btnBack2.setBackgroundResource(R.mipmap.check_nor);
        btnBack3.setBackgroundResource(R.mipmap.check_nor);
        btnBack4.setBackgroundResource(R.mipmap.check_nor);

        if (back_mode == 1)
            btnBack1.setBackgroundResource(R.mipmap.check_sel);
        else if (back_mode == 2)
            btnBack2.setBackgroundResource(R.mipmap.check_sel);
        else if (back_mode == 3)
            btnBack3.setBackgroundResource(R.mipmap.check_sel);
        else if (back_mode == 4)
            btnBack4.setBackgroundResource(R.mipmap.check_sel);
    }
}
