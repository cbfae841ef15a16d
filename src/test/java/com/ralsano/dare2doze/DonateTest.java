/*
 * Robolectric tests for the Donate screen against the test BillingClient, whose static store the
 * @Before refills with products. open() builds the screen and idles the main looper, so the posted
 * connection and product answers reach it. Each test then checks a button's text or visibility, or
 * taps a button and idles again for the answer to the purchase.
 */
package com.ralsano.dare2doze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    @Before
    public void stockTheStore() {
        // The store and its flags are static and outlive a test, so each test starts from an empty
        // store.
        BillingClient.clearStore();
        BillingClient.addProduct("ddonate_small", BillingClient.SkuType.INAPP, "Small Donation (Dare2Doze)", "$1");
        BillingClient.addProduct("ddonation_medium", BillingClient.SkuType.INAPP, "Medium Donation (Dare2Doze)", "$3");
        BillingClient.addProduct("ddonate_xlarge", BillingClient.SkuType.INAPP, "Extra Large Donation (Dare2Doze)", "$10");
    }

    private static Donate open() {
        Donate donate = Robolectric.buildActivity(Donate.class).setup().get();
        // The client posts its connection and query answers to the main looper, and the buttons
        // get their prices only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return donate;
    }

    private static TextView button(Donate donate, int id) {
        return donate.findViewById(id);
    }

    @Test
    public void eachPriceShowsOnItsOwnButton() {
        Donate donate = open();
        assertEquals("$1", button(donate, R.id.xsmall).getText().toString());
        assertEquals("$3", button(donate, R.id.xmedium).getText().toString());
        assertEquals("$10", button(donate, R.id.xxlarge).getText().toString());
        assertEquals(View.VISIBLE, button(donate, R.id.xxlarge).getVisibility());
        // The store lacks ddonate_large, and "Extra Large" is not taken for it.
        assertEquals(View.GONE, button(donate, R.id.xlarge).getVisibility());
    }

    @Test
    public void unpaidFlowChangesNothing() {
        Donate donate = open();
        // Without completeNextFlow the flow answers USER_CANCELED, so there is no toast and the
        // screen stays open.
        button(donate, R.id.xmedium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ddonation_medium", BillingClient.lastFlow().getSku());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(donate.isFinishing());
    }

    @Test
    public void purchaseIsThankedConsumedAndCloses() {
        BillingClient.addProduct("ddonate_large", BillingClient.SkuType.INAPP, "Large Donation (Dare2Doze)", "$5");
        Donate donate = open();
        assertEquals("$5", button(donate, R.id.xlarge).getText().toString());
        // This must come before the click, because the flag is read when the flow launches.
        BillingClient.completeNextFlow();
        button(donate, R.id.xlarge).performClick();
        // idle() also runs the answers posted while it runs, so this one call reaches the thanks
        // toast and the finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ddonate_large", BillingClient.lastFlow().getSku());
        assertEquals("Thanks for your support!", ShadowToast.getTextOfLatestToast());
        assertTrue(donate.isFinishing());
    }
}
