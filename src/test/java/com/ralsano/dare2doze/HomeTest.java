/*
 * One Robolectric test that builds Home from the package's launcher intent. It checks that Home
 * asked for fine location, that its first two buttons start DestinationSetter and Donate, and that
 * the stop button turns an active Session flag to inactive.
 */
package com.ralsano.dare2doze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Also the app's start here: Robolectric launches Home from the launcher intent, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherOpensHomeWhoseControlsSetDonateAndStop() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, as the launcher would build it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Home.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(home);
        // Robolectric grants no permission by default, so onCreate must have made the request.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);

        home.findViewById(R.id.xset).performClick();
        // Each getNextStartedActivity takes one intent off the queue, so the clicks are checked in
        // order.
        assertEquals(DestinationSetter.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.xdonate).performClick();
        assertEquals(Donate.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The flag is set to "active" first, so that "inactive" afterwards can only come from the
        // click.
        new Session(app).UpdateRunning("active");
        home.findViewById(R.id.xstop).performClick();
        assertEquals("inactive", new Session(app).GetRunning());
    }
}
