package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client (not available here). connect() succeeds unless a test
 * called failNextConnect() and, as the real client does, reports the outcome later on the main
 * thread; disconnect() undoes what the APIs registered through this client.
 */
public class GoogleApiClient {
    private static boolean failNext;
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    /** Stand-in hook for tests: the next connect() of any client fails. */
    public static void failNextConnect() {
        failNext = true;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        boolean fail = failNext;
        failNext = false;
        main.post(() -> {
            if (fail) {
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(new ConnectionResult());
                }
                return;
            }
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        main.removeCallbacksAndMessages(null);
        for (Runnable r : onDisconnect) {
            r.run();
        }
        onDisconnect.clear();
    }

    /** Stand-in glue: an API registers here what disconnect() must undo. */
    public void onDisconnect(Runnable undo) {
        onDisconnect.add(undo);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        /**
         * The API is ignored here, while the real Builder registers it so that connect() connects
         * it.
         */
        public Builder addApi(Object api) {
            return this;
        }

        /**
         * Builds even with no API added, unlike the real Builder, which requires at least one.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
