package com.pribevex.ensilo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows which sentences the hub understands. Back returns to Setup.
 */
public class Help extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    public void backClicked(View v)
    {
        finish();
        overridePendingTransition(0, 0);
    }
}
