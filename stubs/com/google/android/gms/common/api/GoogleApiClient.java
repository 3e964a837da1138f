/*
 * Stand-in for Google Play services' GoogleApiClient. The real client connects to the Google Play
 * services app, which no machine here has. This one has nothing to bind to: connect() marks it
 * connected and calls onConnected(null) on the main looper (as the real client answers later,
 * never inside connect()). Location requests made through it go to Android's LocationManager
 * (see LocationServices) and are dropped when the client disconnects.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Every API (here only location) is at hand, so the choice is not kept. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Runnable> mOnDisconnect = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<>(builder.mCallbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    // disconnect() before this ran cancels the connection.
                    if (!mConnecting) {
                        return;
                    }
                    mConnecting = false;
                    mConnected = true;
                }
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        List<Runnable> actions;
        synchronized (this) {
            mConnecting = false;
            mConnected = false;
            actions = new ArrayList<>(mOnDisconnect);
            mOnDisconnect.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean isConnecting() {
        return mConnecting;
    }

    /** Used by the location stand-in: undoes a request of this client when it disconnects. */
    public synchronized void addOnDisconnect(Runnable action) {
        mOnDisconnect.add(action);
    }

    /** Used by the location stand-in: forgets a request that was removed by its caller. */
    public synchronized void removeOnDisconnect(Runnable action) {
        mOnDisconnect.remove(action);
    }
}
