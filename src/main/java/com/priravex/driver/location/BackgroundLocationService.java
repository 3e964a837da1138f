/*
 * Runs the fused location feed in the background. onCreate takes a partial wake lock, checks Play
 * services and builds the API client and a high-accuracy request. onStartCommand connects the
 * client, and onConnected enables LocationReceiver and registers a PendingIntent broadcast so each
 * update goes to that receiver. mInProgress guards against repeated connect calls. onDestroy
 * undoes the work: it cancels the intent, disables the receiver, removes the updates, disconnects,
 * and releases the wake lock taken in onCreate.
 */
package com.priravex.driver.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.Time;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.priravex.driver.util.MyLog;

public class BackgroundLocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Created in the constructor and returned by onBind, so a caller in the same process can reach
     * this instance through LocalBinder.
     */
    IBinder mBinder;
    private static final String TAG = "BackgroundLocationService";
    private LocationRequest mLocationRequest;
    // Stores the current instantiation of the location client in this object
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Built anew in each onConnected and used as the update target; onDestroy cancels it and
     * stopLocationUpdates removes updates by it.
     */
    private PendingIntent mLocationIntent;
    /**
     * Set just before connect() and cleared on connection failure or destroy, so onStartCommand
     * does not start a second connect while one is pending.
     */
    private boolean mInProgress;
    /**
     * Held from onCreate to onDestroy so the CPU keeps running, and updates keep being handled,
     * while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    private final static int
            CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;


    public BackgroundLocationService() {
        mBinder = new LocalBinder();
    }

    /**
     * Computed once in onCreate; when false, onStartCommand never connects and onDestroy skips the
     * disconnect.
     */
    private Boolean servicesAvailable = false;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.d(TAG, "onCreate");
        // Obtain a reference to the power manager
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Get a partial wake lock
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");
        wakeLock.acquire();

        mInProgress = false;
        servicesAvailable = servicesConnected();

        buildGoogleApiClient();
    }

    /**
     * Registers this service for both connection callbacks but does not connect; onStartCommand
     * does that. It also rebuilds the request, so a rebuilt client always has one.
     */
    protected synchronized void buildGoogleApiClient() {
        MyLog.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        createLocationRequest();
    }

    /**
     * The 7000 ms interval is the target rate, and the 5000 ms fastest interval caps how often
     * updates arrive when another app asks for faster ones.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        /*
         * Set the update interval to 7 seconds
         */
        mLocationRequest.setInterval(7000L);
        /*
         * Set the fastest update interval to 5 seconds
         */
        mLocationRequest.setFastestInterval(5000L);
        /*
         * Sets the priority of the request, used to get high accuracy
         * location as much as possible
         */
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Passes this service as the listener, so updates made this way arrive at onLocationChanged
     * and not at LocationReceiver.
     */
    protected void startLocationUpdates() {
    /*
     * Request updates from the location client
     */
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {

        // Updates go to mLocationIntent (see onConnected), and only a connected client can remove them.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, mLocationIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        MyLog.i(TAG, "Connection suspended");
        // Reconnecting leads to onConnected, which makes a new PendingIntent with
        // FLAG_CANCEL_CURRENT and registers updates again.
        mGoogleApiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Turn off the request flag
        mInProgress = false;
        MyLog.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
    }

    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A connect is only tried when Play services were found, the client is not connected, and
        // no attempt is pending.
        if (servicesAvailable && !mGoogleApiClient.isConnected() && !mInProgress) {
            setUpLocationClientIfNeeded();
            // Because && binds tighter than ||, this reads as not connected, or else neither
            // connecting nor in progress.
            if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting() && !mInProgress) {
                mInProgress = true;
                mGoogleApiClient.connect();
            }
        }
        // START_STICKY has the system recreate the service after it is killed. The intent may then
        // be null, which is harmless because it is never read here.
        return START_STICKY;
    }

    private void setUpLocationClientIfNeeded() {
        // The client is null only after onDestroy has cleared it.
        if (mGoogleApiClient == null)
            buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        String msg = Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void appendLog(String text, String filename) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the PendingIntent stops broadcasts that are still queued for it.
        if (mLocationIntent != null)
            mLocationIntent.cancel();

        PackageManager pm = getPackageManager();
        ComponentName compName = new
                ComponentName(getApplicationContext(),
                LocationReceiver.class);
        // Disables the receiver so no broadcast reaches it after the service stops; DONT_KILL_APP
        // keeps the process alive through the change.
        pm.setComponentEnabledSetting(
                compName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        stopLocationUpdates();


        // Turn off the flag indicating that a request is in progress
        mInProgress = false;
                /*
                 * If Google Play services is available
                 */
        if (servicesAvailable && mGoogleApiClient != null) {
            // Destroy the current location client.
            mInProgress = false;
            mGoogleApiClient.disconnect();
            // Cleared so that a later onStartCommand in a reused instance builds a fresh client
            // through setUpLocationClientIfNeeded.
            mGoogleApiClient = null;
            MyLog.i(TAG, "GPS onDestroy 1");
        }

        MyLog.i(TAG, "GPS onDestroy 2");
        // Pairs with the acquire in onCreate; every acquired partial wake lock must be released,
        // or the device cannot sleep.
        wakeLock.release();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Intent intent = new Intent(this, LocationReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent, so a reconnect leaves just one live target.
        mLocationIntent = PendingIntent.getBroadcast(getApplicationContext(), 14872, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        PackageManager pm = getPackageManager();
        ComponentName compName = new
                ComponentName(getApplicationContext(),
                LocationReceiver.class);
        // The receiver is enabled before updates are requested, so the first broadcast can be
        // delivered.
        pm.setComponentEnabledSetting(
                compName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Updates go out as broadcasts to LocationReceiver, whose code handles each fix, and not
        // as calls to this service.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationIntent);
        Time now = new Time();
        now.setToNow();
        appendLog(now.toString() + ": Connected", "sdcard/log.txt");
        MyLog.i(TAG, "GPS onConnected");
    }

    public void onDisconnected() {
        Time now = new Time();
        now.setToNow();
        appendLog(now.toString() + ": Disconnected", "sdcard/log.txt");
    }

    /**
     * Binding in the same process returns this binder, and getServerInstance hands the caller the
     * running service.
     */
    public class LocalBinder extends Binder {
        public BackgroundLocationService getServerInstance() {
            return BackgroundLocationService.this;
        }
    }
}
