package com.google.android.gms.ads;

/** Stand-in for the ads SDK (no ad network here): ad events, never raised. */
public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
