/*
 * Alert screen whose text comes from the overridable message(), so a subclass changes only the
 * wording and keeps the layout and the OK button, which just closes the screen.
 */
package com.ralsano.dare2doze;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The arrival alert that ArrivalService opens when a fix falls inside the radius; the extra
 * "distance" holds the metres left.
 */
public class NativeDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_arrival);

        ((TextView) findViewById(R.id.xmessage)).setText(message());

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected String message() {
        // %.0f rounds to whole metres, so 299.6 shows "300"; with no extra the default of 0 shows
        // "0 m".
        return String.format("You are arriving! %.0f m to your destination.",
                getIntent().getDoubleExtra("distance", 0));
    }
}
