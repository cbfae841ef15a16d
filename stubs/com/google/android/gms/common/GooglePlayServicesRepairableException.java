package com.google.android.gms.common;

/** Stand-in for Google Play services (not available here); the stand-ins never throw it. */
public class GooglePlayServicesRepairableException extends Exception {
}
