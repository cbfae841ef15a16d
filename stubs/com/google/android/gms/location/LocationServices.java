package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' fused location (not available here): it hands on to
 * Android's LocationManager and its GPS provider.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** Fixes reach the listener on the main thread until the client disconnects. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            LocationManager manager = manager(client);
            android.location.LocationListener gps = listener::onLocationChanged;
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, gps, Looper.getMainLooper());
            client.onDisconnect(() -> manager.removeUpdates(gps));
        }

        public Location getLastLocation(GoogleApiClient client) {
            // Only the GPS provider's last fix is read here, while the real fused API draws on
            // every location source.
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }
}
