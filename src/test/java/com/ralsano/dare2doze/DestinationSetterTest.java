/*
 * Robolectric tests that drive DestinationSetter as a user would. The screen opens a place picker
 * at once, and the test answers it with a place or with nothing. It then fills in the radius, taps
 * the alarm button and picks a mode in the dialog that follows. Results are checked in Session's
 * preferences, the started service, toasts and dialogs, and by whether the screen finishes.
 */
package com.ralsano.dare2doze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DestinationSetterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen and answers the place picker that it opens at once, as the user would. */
    private static DestinationSetter openAndPick(String name, String address, double lat, double lng) {
        // setup() takes the screen through create, start and resume, and the picker is launched
        // during these.
        DestinationSetter screen = Robolectric.buildActivity(DestinationSetter.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.getAction());
        // With a null name no result is delivered, so the screen holds no place when the alarm is
        // tapped.
        if (name != null) {
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putExtra(PlacePicker.EXTRA_NAME, name).putExtra(PlacePicker.EXTRA_ADDRESS, address)
                    .putExtra(PlacePicker.EXTRA_LATITUDE, lat).putExtra(PlacePicker.EXTRA_LONGITUDE, lng));
        }
        return screen;
    }

    private static void tapAlarm(DestinationSetter screen, String radius) {
        ((EditText) screen.findViewById(R.id.xrad)).setText(radius);
        screen.findViewById(R.id.xalarm).performClick();
    }

    private static void setAlarm(String name, String address, double lat, double lng, int mode) {
        DestinationSetter screen = openAndPick(name, address, lat, lng);
        tapAlarm(screen, "500");
        // The latest dialog is the mode chooser, and mode is the view id of one of its buttons.
        ShadowDialog.getLatestDialog().findViewById(mode).performClick();
    }

    @Test
    public void eachModeSavesTheAlarmStartsTheServiceAndCautions() {
        HashMap<Integer, String> modes = new HashMap<>();
        modes.put(R.id.xwalk, "walking");
        modes.put(R.id.xvehicle, "driving");
        modes.put(R.id.xtrain, "transit");
        // HashMap gives no fixed key order, but each round opens a new screen and overwrites the
        // same preferences, so the order does not matter.
        for (int mode : modes.keySet()) {
            DestinationSetter screen = openAndPick("Central Station", "1 Station Rd", 51.5, -0.125);
            tapAlarm(screen, "500");
            ShadowDialog.getLatestDialog().findViewById(mode).performClick();

            Session session = new Session(app);
            HashMap<String, String> details = session.getdetails();
            assertEquals("51.5", details.get(Session.KEY_DLAT));
            assertEquals("-0.125", details.get(Session.KEY_DLONG));
            assertEquals("500", details.get(Session.KEY_DIST));
            assertEquals(modes.get(mode), details.get(Session.KEY_MODE));
            // The stored address is the place name, a newline, then the address.
            assertEquals("Central Station\n1 Station Rd",
                    app.getSharedPreferences(Session.PREF_NAME, 0).getString(Session.KEY_ADDRESS, null));
            assertEquals("active", session.GetRunning());
            // Taking the service intent off the queue leaves each round to see only its own start.
            assertEquals(ArrivalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertEquals("Alarm has been Set!", ShadowToast.getTextOfLatestToast());

            // After a mode is picked, the latest dialog is the caution, and its OK button is what
            // finishes the screen.
            Dialog caution = ShadowDialog.getLatestDialog();
            assertTrue(caution.isShowing());
            caution.findViewById(R.id.btn_ok).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void formErrorsAndBack() {
        DestinationSetter noRadius = openAndPick("Central Station", "1 Station Rd", 51.5, -0.125);
        tapAlarm(noRadius, "");
        // An empty radius both sets the field's error and shows a toast, and no mode dialog opens.
        assertEquals("You must set a range", ((EditText) noRadius.findViewById(R.id.xrad)).getError().toString());
        assertEquals("You must set a range", ShadowToast.getTextOfLatestToast());
        // Robolectric resets dialogs between tests, so null means no dialog has opened in this
        // test.
        assertNull(ShadowDialog.getLatestDialog());

        DestinationSetter noPlace = openAndPick(null, null, 0, 0);
        tapAlarm(noPlace, "500");
        // With no place picked, the dialog has no mode buttons; its OK button finishes the screen
        // and no service starts.
        Dialog fail = ShadowDialog.getLatestDialog();
        assertNull(fail.findViewById(R.id.xwalk));
        fail.findViewById(R.id.btn_ok).performClick();
        assertTrue(noPlace.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        DestinationSetter back = openAndPick(null, null, 0, 0);
        // Back finishes the screen without any place having been picked.
        back.findViewById(R.id.xback).performClick();
        assertTrue(back.isFinishing());
    }

    @Test
    public void historyKeepsTheLastFiveWithoutRepeats() {
        // Trace: A to F fill six slots and the oldest, A, drops, leaving B C D E F; the second C
        // removes the earlier C and goes last, giving B D E F C.
        for (String place : Arrays.asList("A", "B", "C", "D", "E", "F", "C")) {
            // Every place has the same coordinates, so the expected list shows that repeats are
            // not judged by coordinates alone.
            setAlarm(place, "Street", 1, 2, R.id.xwalk);
        }
        List<String> addresses = new ArrayList<>();
        for (BeanHistory b : new Session(app).get_history()) {
            addresses.add(b.getAddress());
        }
        assertEquals(Arrays.asList("B\nStreet", "D\nStreet", "E\nStreet", "F\nStreet", "C\nStreet"), addresses);
    }
}
