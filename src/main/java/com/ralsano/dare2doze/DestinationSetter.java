/*
 * Lets the user pick a destination and an alarm range, then starts ArrivalService. onCreate loads
 * an interstitial ad and opens the place picker at once; onActivityResult keeps the chosen
 * coordinates and shows the name and address. The alarm button checks the range and destination
 * and then offers a travel mode. Each choice records history, stores the mode and calls theintent,
 * which writes the alarm details to Session before starting the service, because the service reads
 * them from there. A caution dialog, shown behind the ad or directly, closes the activity.
 */
package com.ralsano.dare2doze;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DestinationSetter extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int PLACE_PICKER_REQUEST = 1;
    private TextView mto;
    private EditText mrad;
    private RelativeLayout malarm;
    private ImageView mback;
    /**
     * Stays null until the place picker returns a place.
     */
    private LatLng coord;
    private Session session;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // View instantiation

        setContentView(R.layout.dest_setter);

        // Initializing Interstitial Ad

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial));
        AdRequest adRequest  = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        session = new Session(getApplicationContext());

        init();

        PlacePicker.IntentBuilder builder=new PlacePicker.IntentBuilder();
        try {
            // If Play Services is missing or needs repair, no picker opens and the destination
            // field stays empty, which the alarm button then reports.
            startActivityForResult(builder.build(this), PLACE_PICKER_REQUEST);

        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }


        // onClick listeners

        malarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty range is refused first, because ArrivalService parses it as a number.
                if (TextUtils.isEmpty(mrad.getText().toString())) {

                    mrad.setError("You must set a range");
                    Toast.makeText(getApplicationContext(), "You must set a range", Toast.LENGTH_SHORT).show();

                } else if (mto.getText().toString().equals("")) {

                    // An empty destination means no place was picked; the dialog's button closes
                    // the activity instead of retrying.
                    final Dialog warning = new Dialog(DestinationSetter.this);
                    warning.setContentView(R.layout.alert_fail);

                    TextView btn=warning.findViewById(R.id.btn_ok);
                    //if button is clicked, close the custom dialog
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warning.dismiss();
                            finish();
                        }
                    });
                    warning.setCancelable(false);
                    warning.setCanceledOnTouchOutside(false);
                    warning.show();

                } else {

                    //custom alert dialog for mode selection

                    final Dialog sub_mode_dialog=new Dialog(DestinationSetter.this);
                    sub_mode_dialog.setContentView(R.layout.alert_mode);

                    RelativeLayout walk=sub_mode_dialog.findViewById(R.id.xwalk);
                    RelativeLayout car=sub_mode_dialog.findViewById(R.id.xvehicle);
                    RelativeLayout train=sub_mode_dialog.findViewById(R.id.xtrain);

                    //if walking option is passed

                    walk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sub_mode_dialog.dismiss();

                            // History is updated before the mode is stored and the service
                            // started, so the list holds the new destination from this moment.
                            history_keeper();

                            //send the sub mode
                            session.UpdateMode("walking");
                            // The mode must be stored before theintent, because the service sends
                            // it as the travel mode in its request.
                            theintent();
                        }
                    });

                    //if driving option is passed

                    car.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sub_mode_dialog.dismiss();

                            history_keeper();

                            session.UpdateMode("driving");
                            theintent();
                        }
                    });

                    //if train option is passed

                    train.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            sub_mode_dialog.dismiss();

                            history_keeper();

                            // "transit" is the Distance Matrix word for public transport.
                            session.UpdateMode("transit");
                            theintent();
                        }
                    });

                    sub_mode_dialog.setCancelable(false);
                    sub_mode_dialog.setCanceledOnTouchOutside(false);

                    sub_mode_dialog.show();


                }
            }
        });

        mback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

    }

    //INTENT TO START LOCATION SERVICES
    private void theintent() {

        Log.d("serv", "calling service");



        Intent i = new Intent(getApplicationContext(),ArrivalService.class);


        // Store details in the session for later use

        session.UpdateCoordinates(String.valueOf(coord.latitude),String.valueOf(coord.longitude));

        session.UpdateRadius(mrad.getText().toString());

        session.UpdateAddress(mto.getText().toString());

        // Marks the alarm "active", since the service's timers stop it when they read "inactive".
        session.UpdateRunning("active");

        startService(i);

        // Both branches show the same toast; with an ad loaded the caution dialog waits for the ad
        // to open, and otherwise it is shown at once.
        if(mInterstitialAd.isLoaded())
        {
            Toast.makeText(getApplicationContext(),"Alarm has been Set!",Toast.LENGTH_LONG).show();
            showInterstitial();
        }
        else {
            Toast.makeText(getApplicationContext(),"Alarm has been Set!",Toast.LENGTH_LONG).show();
            dialog_caution();
        }
    }

    // Display Interstitial ad

    private void showInterstitial() {

        // The caution dialog is created once, when the ad opens, so it is waiting behind the ad
        // whether or not the ad is dismissed.
        mInterstitialAd.setAdListener(new AdListener(){

                    @Override
                    public void onAdClosed() {

                        super.onAdClosed();
                    }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                dialog_caution();
            }

        });

        // Checked again because the ad may be shown only once it has loaded.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

    }

    // Display caution message

    private void dialog_caution() {

        // Neither back nor a touch outside closes the dialog, so the activity ends only through
        // its OK button.
        final Dialog caution=new Dialog(DestinationSetter.this);
        caution.setContentView(R.layout.alert_caution);

        TextView btn=caution.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                caution.dismiss();

                finish();
            }
        });
        caution.setCancelable(false);
        caution.setCanceledOnTouchOutside(false);
        caution.show();
    }

    //TO REMOVE DUPLICATE HISTORY ENTRIES and Keep a list of the last 5 destinations

    private void history_keeper()
    {
        // Retrieve history from Session management

        ArrayList <BeanHistory> ar=session.get_history();

        //Initialize data

        String lat=String.valueOf(coord.latitude);
        String longt=String.valueOf(coord.longitude);
        String coordinates=lat+","+longt;
        String address=mto.getText().toString();

        Log.d("stemp",ar.toString());

        // Construct a destination bean

        BeanHistory b=new BeanHistory(coordinates,address);

        // Try to remove duplicate entries

         for (int i=0;i<ar.size();i++)
         {
            // Duplicates are matched by the displayed address text alone, not by coordinates.
            if(ar.get(i).getAddress().equals(address))
            {
                ar.remove(i);
            }
         }

         // Destination now appended at last position

         ar.add(b);

         // Only last five will hold

         if(ar.size()>5)
         {
            // Dropping index 0 removes the oldest entry; for example, five entries plus a new
            // address make six, and the first is removed to leave five.
            ar.remove(0);
         }

         //Update Session Management

         session.UpdateHistory(ar);
    }


    private void init()
    {

        mto=findViewById(R.id.xto);
        mrad=findViewById(R.id.xrad);
        malarm=findViewById(R.id.xalarm);
        mback=findViewById(R.id.xback);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, or a cancelled picker, goes to the superclass and leaves coord and
        // the destination field unchanged.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            Place p=PlacePicker.getPlace(data,this);
            coord=p.getLatLng();
            CharSequence name=p.getName();
            CharSequence address=p.getAddress();
            // The field shows the name and address on two lines, and the same text is stored as
            // the address and used to match history entries.
            mto.setText(name + "\n" + address);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
