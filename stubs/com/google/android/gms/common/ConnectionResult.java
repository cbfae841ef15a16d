package com.google.android.gms.common;

/** Stand-in for Google Play services (not available here): a failed connection's result. */
public class ConnectionResult {
}
