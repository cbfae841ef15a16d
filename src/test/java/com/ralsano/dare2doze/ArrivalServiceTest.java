/*
 * Robolectric tests that drive ArrivalService on a paused main looper. start() seeds Session as
 * the setter screen would, fakes the last known fix and creates the service. feed() then delivers
 * location fixes and runs the queued work. Results are read from Session, the shadow vibrator, the
 * notification and alarm managers, and the queue of started activities. A local MapsServer answers
 * the service's HTTP requests and records them, and await() polls for results that need a real
 * network round trip.
 */
package com.ralsano.dare2doze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.MapsServer;

/** The service runs as DestinationSetter starts it: destination 51.5,-0.125, radius 500, walking. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Session session = new Session(app);
    /**
     * Every service callback is posted here, so nothing runs until a test idles this looper.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private MapsServer maps;
    private ArrivalService service;
    /**
     * start() reads this field, so a test changes it before calling start(); 2000 m north is well
     * outside the 500 m radius.
     */
    private Location lastKnown = fix(2000);

    @Before
    public void startMapsStandIn() throws Exception {
        maps = new MapsServer();
        // This is set before any start(), so the service's requests reach this server, whose
        // request log the tests inspect.
        System.setProperty("dare2doze.maps", maps.baseUrl());
    }

    @After
    public void stopMapsStandIn() {
        maps.stop();
        // Cleared so that a later test never picks up the URL of a server that has been stopped.
        System.clearProperty("dare2doze.maps");
    }

    /** A fix metresNorth of the destination. */
    private static Location fix(double metresNorth) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Arc length over the earth's radius gives radians: 2000 m is 2000/6371000 ≈ 0.000314 rad
        // ≈ 0.01799°, so the latitude is about 51.51799.
        l.setLatitude(51.5 + Math.toDegrees(metresNorth / 6371000));
        l.setLongitude(-0.125);
        return l;
    }

    /**
     * A test may call this twice; each call resets running to "active" and builds a fresh service
     * over the same preferences.
     */
    private void start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        session.UpdateCoordinates("51.5", "-0.125");
        session.UpdateRadius("500");
        session.UpdateMode("walking");
        session.UpdateRunning("active");
        // The last known fix must be in place before create(), because the start work queued below
        // runs only when the looper is idled.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
        ServiceController<ArrivalService> controller = Robolectric.buildService(ArrivalService.class);
        service = controller.get();
        // As on a device, the start command is queued behind the create, ahead of what onCreate posts.
        new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(null, 0, 1));
        controller.create();
    }

    private void feed(Location location) {
        // The fix is stamped with the current clock, which idleFor advances, so every fed fix
        // carries the time at which it is fed.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // simulateLocation posts the listener calls, and idling runs them along with whatever the
        // service posts in reply.
        main.idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds of real time, each of which idles the
        // looper so that answers posted back from network threads can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            main.idle();
        }
        // Repeated so that a timeout fails the test here rather than letting it pass silently.
        assertTrue(condition.getAsBoolean());
    }

    private String started() {
        // Each call takes one intent off the queue, so repeated calls see the next activity
        // started, and null once there is none.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private long vibrated() {
        // The length of the last vibration in milliseconds, or 0 if the device never vibrated.
        return shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private boolean stopped() {
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void fixInsideTheRadiusAlarms() throws Exception {
        start();
        // "yes" means the distance request to MapsServer has been answered and an estimate stored.
        await(() -> session.GetCalc().equals("yes"));
        feed(fix(2000));
        // fix(0) is exactly the destination, so this is the service's own distance, close to but
        // not exactly 2000 because distanceTo works on the ellipsoid; the stored text has two
        // decimals.
        assertEquals(String.format("%.2f", fix(0).distanceTo(fix(2000))),
                app.getSharedPreferences(Session.PREF_NAME, 0).getString(Session.KEY_CHANGE, null));
        // At about 2000 m, outside the 500 m radius, the service keeps running.
        assertFalse(stopped());

        main.idleFor(Duration.ofSeconds(1)); // the service asks a fix a second
        feed(fix(300));
        assertEquals(1000, vibrated());
        // The arrival notification, under this id, opens Home when tapped.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1097);
        assertEquals(Home.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeDialog.class.getName(), dialog.getComponent().getClassName());
        // A tolerance of 1 m is allowed, since fix(300) lies roughly, not exactly, 300 m away.
        assertEquals(300, dialog.getDoubleExtra("distance", 0), 1);
        // The alarm ends the run: the service stops itself and clears both the running flag and
        // the estimate flag.
        assertTrue(stopped());
        assertEquals("inactive", session.GetRunning());
        assertEquals("no", session.GetCalc());
    }

    @Test
    public void estimateOnConnectThenOfflineAlertAtThatTime() throws Exception {
        // Taking the time before start() gives a lower bound whenever the service computes its
        // estimate; the later new Date() gives the upper bound.
        long before = new Date().getTime();
        start();
        await(() -> session.GetCalc().equals("yes"));
        // 2000 m at the stand-in's walking speed of 1.4 m/s: 1429 s.
        long offa = Long.parseLong(session.getdetails().get(Session.KEY_OFFA));
        assertTrue(offa >= before + 1429000 && offa <= new Date().getTime() + 1429000);
        assertTrue(maps.requests().stream().anyMatch(r -> r.contains("distancematrix") && r.contains("mode=walking")));

        // 61 s with no fix turns the type to "offline", and the fix fed next turns it back to
        // "online".
        main.idleFor(Duration.ofSeconds(61));
        assertEquals("offline", session.GetType());
        feed(fix(1500));
        assertEquals("online", session.GetType());

        main.idleFor(Duration.ofSeconds(61));
        assertEquals("offline", session.GetType());
        // Only 122 s have passed, short of the 1429 s estimate, so no alert has started yet.
        assertNull(started());
        // With the 122 s already idled, 1553 s have passed in all, beyond the 1429 s estimate, so
        // the offline alert opens.
        main.idleFor(Duration.ofSeconds(1431));
        assertEquals(OfflineDialog.class.getName(), started());
        assertEquals(1000, vibrated());
        assertTrue(stopped());
    }

    @Test
    public void noLastLocationOrAFailedConnectionStillAlarmsOnAFix() throws Exception {
        // With no last known fix there is nothing to measure an estimate from, yet a fix inside
        // the radius still raises the alarm.
        lastKnown = null;
        start();
        feed(fix(300));
        assertEquals(NativeDialog.class.getName(), started());

        lastKnown = fix(2000);
        // The second start() meets a failed connection, yet the estimate is still stored and a fix
        // inside the radius still raises the alarm.
        GoogleApiClient.failNextConnect();
        start();
        await(() -> session.GetCalc().equals("yes"));
        feed(fix(300));
        assertEquals(NativeDialog.class.getName(), started());
    }

    @Test
    public void withTheServerDownOfflineStopsWithoutAlert() throws Exception {
        // With the server down before start(), the distance request fails and the service logs
        // under the tag "error", which the test waits for.
        maps.stop();
        start();
        await(() -> !ShadowLog.getLogsForTag("error").isEmpty());
        assertEquals("no", session.GetCalc());

        // With no estimate stored, going offline after 61 s stops the service without an alert or
        // a vibration.
        main.idleFor(Duration.ofSeconds(61));
        assertTrue(stopped());
        assertNull(started());
        assertEquals(0, vibrated());
    }

    @Test
    public void inactiveFromAnotherScreenStops() {
        start();
        session.UpdateRunning("inactive");
        // One second covers a single poll of the running flag.
        main.idleFor(Duration.ofSeconds(1));
        assertTrue(stopped());

        start();
        session.UpdateRunning("inactive");
        // The flag is already "inactive" when a fix inside the radius arrives, so the service
        // stops without raising the alarm.
        feed(fix(300));
        assertTrue(stopped());
        assertNull(started());
        assertEquals(0, vibrated());
    }

    @Test
    public void removedTaskRestartsTheServiceOneSecondLater() {
        start();
        service.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The clock is not advanced between onTaskRemoved and this read, so the trigger must be
        // exactly 1000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(ArrivalService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void destinationMapIsPreloaded() throws Exception {
        start();
        // The static map request must carry the destination's coordinates, which proves the image
        // is fetched for this destination.
        await(() -> maps.requests().stream().anyMatch(r -> r.startsWith("/maps/api/staticmap") && r.contains("51.5,-0.125")));
    }
}
