/*
 * Runs in the background and raises an arrival alarm when the device comes within a stored radius
 * of a stored destination. onStartCommand reads the destination, radius and travel mode from
 * Session and starts a 60-second no-fix countdown. onCreate connects a GoogleApiClient, and
 * onConnected then asks for one-second location updates and, when no estimate is stored, requests
 * a travel time from the Distance Matrix service and stores the arrival time in Session. Each
 * location update restarts the countdown and compares the distance with the radius; if the
 * countdown runs out, offline_alarm waits for the stored arrival time instead. When Session's
 * running flag reads "inactive", the next timer tick or update ends the service through stopper.
 */
package com.ralsano.dare2doze;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ralsano.dare2doze.utils.AppController;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private Session session;                    //For Session management
    /**
     * Radius in metres, since it is compared with Location.distanceTo, which returns metres;
     * parsed from the KEY_DIST string.
     */
    private Double rad;                         //To hold the radius

    Location mLastLocation, dest;               //location references
    private GoogleApiClient mGoogleApiClient;   //To estabish connection with one or more Google Play Service
    private LocationRequest mLocationRequest;   // Quality of Services for Location Request
    /**
     * noFixTimer restarts on every fix; arrivalTimer exists only after offline_alarm takes its
     * waiting branch.
     */
    private CountDownTimer noFixTimer,arrivalTimer; // CountDownTimers for the offline alarm
    /**
     * Snapshot of Session's stored alarm details, read again in offline_alarm so the latest
     * arrival estimate is used.
     */
    private HashMap<String, String> det;
    int mcount=0;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("serv","calling buildgapicli");

        // The client must exist before connect(); onConnected arrives later, through the callbacks
        // registered in buildGoogleApiClient.
        buildGoogleApiClient(); //build google api client for triggering API CALLBACKS

        mGoogleApiClient.connect();         //connect to Google Play Services
    }

    /**
     * Sets dest and det, which json() reads when it builds its request URL; the intent itself is
     * not read, so a sticky restart with a null intent still works.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        session = new Session(getApplicationContext());

        //if no location update arrives before the count down is over, switch to the offline alarm
        noFixTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("brahmos","tm1:"+String.valueOf(millisUntilFinished));

                if(session.GetRunning().equals("inactive"))
                {
                    noFixTimer.cancel();
                    stopper();
                }
            }

            @Override
            public void onFinish() {

                offline_alarm();
            }
        }.start();

        // alarm starts in online mode
        session.UpdateType("online");

        //retrieve alarm data
        det = session.getdetails();
        // Double.valueOf throws if the stored coordinate is missing or not numeric, so Session
        // must hold both before the service starts.
        final Double destLat = Double.valueOf(det.get(Session.KEY_DLAT));
        final Double destLng = Double.valueOf(det.get(Session.KEY_DLONG));

        // Only fills Glide's cache with a map image of the destination; nothing is displayed here.
        Glide.with(getApplicationContext())
                .load(mapsBase()+"/maps/api/staticmap?zoom=16&size=320x100&maptype=roadmap&markers=color:red%12Clabel:S%7C"+det.get(Session.KEY_DLAT)+","+det.get(Session.KEY_DLONG)+"&key=YOUR_STATIC_MAPS_API_KEY")
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .preload();

        rad = Double.valueOf(det.get(Session.KEY_DIST));

        // To calculate distance between current and destination
        dest = new Location("gps");
        dest.setLatitude(destLat);
        dest.setLongitude(destLng);

        Log.d("serv", "within onstcmd");

        // START_STICKY lets the system recreate the service after killing it, and this method then
        // runs again from Session data.
        return START_STICKY;

    }

    /**
     * Reached when no fix arrives for 60 seconds; KEY_OFFA holds the estimated arrival time in
     * epoch milliseconds, as written by json().
     */
    private void offline_alarm() {

        Log.d("brahmos",String.valueOf(new Date().getTime()));

        session.UpdateType("offline");
        det = session.getdetails();

        //In case the estimated arrival time has already passed
        if (new Date().getTime() >= Long.valueOf(det.get(Session.KEY_OFFA))  && session.GetCalc().equals("yes"))
        {
            toner();

            //Intent for showing offline alert dialog
            Log.d("serv", getApplicationContext().toString());
            Intent dialog = new Intent(ArrivalService.this, OfflineDialog.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialog);
            stopper();
        }
        else
        {

        // Counts down the time left until arrival; for example, an estimate 300000 ms ahead gives
        // a five-minute timer that polls Session each second.
        arrivalTimer=new CountDownTimer(Long.valueOf(det.get(Session.KEY_OFFA)) - (new Date().getTime()), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                Log.d("brahmos","tm2:"+String.valueOf(millisUntilFinished));

                if(session.GetRunning().equals("inactive"))
                {
                    arrivalTimer.cancel();
                    stopper();
                }


            }

            @Override
            public void onFinish() {
                // Alarms only if the estimate is still valid; the service stops in either case.
                if(session.GetCalc().equals("yes")) {

                    toner();

                    //Intent for showing offline alert dialog
                    Intent dialog = new Intent(ArrivalService.this, OfflineDialog.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialog);
                }
                stopper();
            }
        }.start();
    }

    }

    /**
     * Resetting the estimate flag to "no" makes the next run's onConnected ask for a fresh travel
     * time.
     */
    private void stopper() {


        session.UpdateCalc("no");
        stopSelf();
        mGoogleApiClient.disconnect();
    }

    /**
     * Binding is not supported; the service is driven only through startService.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Setting "inactive" makes any running timer tick or later update stop the service;
     * notifyingall then posts the alert.
     */
    private void toner() {
        session.UpdateRunning("inactive"); //stop location updates

        session.UpdateCalc("no");

        //vibration for 1sec
        ((Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE))
                                                                                    .vibrate(1000);
        notifyingall();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d("life","task_removed");

        // When the app's task is swiped away, a one-shot PendingIntent restarts this service one
        // second later on the elapsed-time clock, which does not wake a sleeping device.
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);
    }


    @Override
    public void onConnected(Bundle bundle) {

        // High-accuracy updates every 1000 ms feed onLocationChanged.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000); // in milliseconds

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        //fetch last known location
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        session = new Session(getApplicationContext());

        // "yes" means an estimate is already stored, for example after a sticky restart, so it is
        // not requested again. Without a last known location there is no origin to ask from.
        if(session.GetCalc().equals("no") && mLastLocation != null)
        {
            json();
        }

    }

    /**
     * Base address of the Maps web services, read at each request from the system property
     * "dare2doze.maps" so that runs and tests can point it at a local server.
     */
    private static String mapsBase() {
        // The fallback is the public Google Maps host when the property is not set.
        return System.getProperty("dare2doze.maps", "https://maps.googleapis.com");
    }

    private void json()
    {
        // Latitude and longitude are joined as "lat,lng", the form the origins and destinations
        // parameters take.
        String origin=String.valueOf(mLastLocation.getLatitude())+","+String.valueOf(mLastLocation.getLongitude());
        String destination=String.valueOf(dest.getLatitude())+","+String.valueOf(dest.getLongitude());
        // The mode is the string DestinationSetter stored ("walking", "driving" or "transit") and is
        // sent as the Distance Matrix mode parameter.
        String url=mapsBase()+"/maps/api/distancematrix/json?origins="+origin+"&destinations="+destination+"&mode="+det.get(Session.KEY_MODE)+"&key=YOUR_DISTANCE_MATRIX_API_KEY";

        JsonObjectRequest jsonreq=new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a top-level "OK" status stores an estimate; anything else
                            // leaves the flag unchanged.
                            if(response.getString("status").equals("OK"))
                            {
                                JSONArray r=response.getJSONArray("rows");
                                // Takes the first row and first element, as there is a single
                                // origin and a single destination.
                                JSONObject e=r.getJSONObject(0).getJSONArray("elements").getJSONObject(0);
                                // duration.value is in seconds, so a value of 900 gives an arrival
                                // time of now plus 900000 ms.
                                JSONObject s=e.getJSONObject("duration");

                                // estimated arrival time in milliseconds
                                long offtime=(new Date().getTime())+Long.valueOf(s.getString("value"))*1000;



                                Log.d("brahmos",String.valueOf(new Date().getTime()));
                                Log.d("brahmos",s.getString("value"));
                                Log.d("brahmos",String.valueOf(offtime));




                                // Storing the time before setting "yes" means any reader that sees
                                // "yes" also finds a stored time.
                                session.UpdateOffline(String.valueOf(offtime));
                                session.UpdateCalc("yes");



                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("error",error.toString());
                        // With "no", offline_alarm will not fire the offline alert for this run.
                        session.UpdateCalc("no");
                    }
                });



        // Each attempt may wait up to 60000 ms before Volley retries with the default count and
        // backoff.
        jsonreq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonreq);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is retried by building a new client and connecting again.
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    @Override
    public void onLocationChanged(Location location) {

        // A fix after the alarm was switched off ends the service instead of being processed.
        if(session.GetRunning().equals("inactive"))
        {
            stopper();
            return;
        }

            mLastLocation = location;

            // Cancel then start resets the 60-second no-fix countdown to its full length.
            noFixTimer.cancel();
            noFixTimer.start();

            // A fix arriving in offline mode returns to online mode: the arrival-time timer is
            // cancelled, and the no-fix countdown already runs again from the restart above.
            if(session.GetType().equals("offline"))
            {
                // Leaving offline mode cancels the arrival-time wait, so the offline dialog cannot
                // fire while fixes are arriving.
                arrivalTimer.cancel();

                session.UpdateType("online");

            }

            double val=dest.distanceTo(mLastLocation);

            // Formatted with two decimals in the default locale, for example 152.345 becomes
            // "152.35".
            session.UpdateChange(String.format("%.2f", val));

            Log.d("serv", "Loc changing:" + String.valueOf(mLastLocation.getLatitude()) + "," + String.valueOf(mLastLocation.getLongitude()));

            Log.d("serv", "To:" + String.valueOf(dest.getLatitude()) + "," + String.valueOf(dest.getLongitude()));
            Log.d("serv", String.valueOf(val));


            // check distance between current and destination
            if (val <= rad) {

                toner();
                // Stopping the countdown keeps offline_alarm from starting after the online alarm
                // has fired.
                noFixTimer.cancel();


                //Intent for showing alert dialog
                Log.d("serv", getApplicationContext().toString());
                Intent dialog = new Intent(ArrivalService.this, NativeDialog.class);
                dialog.putExtra("distance", val);
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialog);

                Log.d("brahmos","stopping self");
                stopper();



            }
        }




    private void notifyingall() {

        // creates an notification for user to start Home activity.

        Intent home = new Intent(this, Home.class);
        // The current time truncated to int gives each call its own request code, so
        // PendingIntents from different alarms do not collide.
        PendingIntent i = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), home, 0);


        // The vibration pattern alternates a 1000 ms wait with 1000 ms buzzes, giving three
        // buzzes; the sound is the device's default ringtone.
        Notification n = new Notification.Builder(this)
                .setContentTitle("You are arriving!")
                .setContentText("Close")
                .setSmallIcon(R.drawable.ic_near_me_24dp)
                .setVibrate(new long[]{1000,1000,1000,1000,1000,1000})
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSound(RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE))
                .setContentIntent(i).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification when it is tapped; the fixed id means a later alarm
        // replaces an earlier one.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1097, n);

        stopper();
    }



}
