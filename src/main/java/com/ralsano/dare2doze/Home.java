/*
 * Entry screen that wires three buttons. Two of them open other screens with explicit intents. The
 * stop button only writes "inactive" into the shared Session and stops nothing directly. On
 * creation it asks once for fine location if that is not yet granted, and it wires the buttons
 * without waiting for the answer.
 */
package com.ralsano.dare2doze;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The launcher screen, also opened by the arrival notification: set an alarm, donate, or stop
 * the running alarm.
 */
public class Home extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // ArrivalService needs fine location for its fixes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so onCreate carries on at once; 1 is only the request
            // code that comes back with the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        findViewById(R.id.xset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home.this is needed because inside the anonymous listener, this is the listener
                // and not a Context.
                startActivity(new Intent(Home.this, DestinationSetter.class));
            }
        });

        findViewById(R.id.xdonate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Donate.class));
            }
        });

        // ArrivalService polls Running and stops itself when it reads "inactive".
        findViewById(R.id.xstop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Session(getApplicationContext()).UpdateRunning("inactive");
            }
        });
    }
}
