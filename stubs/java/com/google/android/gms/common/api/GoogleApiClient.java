// Stand-in for Google Play services' GoogleApiClient: no Play services on this host; sign-in and
// the game's server are not rebuilt. connect() signs in a local player and reports onConnected to
// the callbacks given to the Builder, posted to the main Looper. A test can make the next
// connect() fail with failNextConnect.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Accepted and ignored: every API is available.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * Accepted and ignored: every scope is granted.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Accepted and ignored: there are no popups.
         */
        public Builder setViewForPopups(View viewForPopups) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListeners);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static ConnectionResult nextConnectFailure;

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile int state = DISCONNECTED;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners) {
        this.callbacks = new ArrayList<>(callbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    /**
     * Test hook: the next connect() call, on any client, fails with this result, reported to the
     * OnConnectionFailedListeners, and leaves that client disconnected. Used once; null cancels
     * it.
     */
    public static synchronized void failNextConnect(ConnectionResult result) {
        nextConnectFailure = result;
    }

    private static synchronized ConnectionResult takeNextConnectFailure() {
        ConnectionResult result = nextConnectFailure;
        nextConnectFailure = null;
        return result;
    }

    /**
     * Does nothing when already connected or connecting. Otherwise the outcome is posted to the
     * main Looper: the client becomes connected and onConnected(null) is called, or, after
     * failNextConnect, onConnectionFailed is called. A disconnect() before then cancels it.
     */
    public void connect() {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        final ConnectionResult failure = takeNextConnectFailure();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) {
                    return;
                }
                if (failure != null) {
                    state = DISCONNECTED;
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(failure);
                    }
                } else {
                    state = CONNECTED;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    /**
     * No callback is called.
     */
    public void disconnect() {
        state = DISCONNECTED;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }
}
