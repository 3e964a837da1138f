/*
 * Presents one incoming job offer, taken from a JSON string extra, and gives the driver 25 seconds
 * to accept or decline it. onCreate parses the message, raises a repeating sound-and-vibration
 * alert that a separate 10-second timer cancels, centres a map on the pickup point and fills in
 * the identifier, address and pickup time. Accepting or declining publishes a small JSON message
 * with the driver id, order number and session token on the session's publish channel, stops both
 * timers and closes the screen; a timeout just closes it. A session flag marks that an offer is
 * showing. Google Play location services run alongside, connected in onStart and released in
 * onStop.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.priravex.driver.model.Job;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class IncomingJobActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "Driver:MessageActivity";

    /**
     * Session store shared with the rest of the app; it holds the ongoing-message flag and the
     * ids, session token and publish channel used here.
     */
    private SessionManager mSessionMgr;

    /**
     * Static and re-read from PubnubService on every onCreate; accept and decline publish through
     * it.
     */
    private static PubNub pubnub;

    private ProgressBar mCircularProgressBar;
    private TextView mProgressText;
    private Button mAcceptButton;
    private Button mDeclineButton;
    private TextView mTxtDropoffAddr;
    private TextView mTxtPickupAddr;
    private TextView mTxtIdentifier;
    private TextView mTxtPickupTime;

    private String mMsg;
    private Job mJob;
    /**
     * mCountDownTimer bounds how long the offer stays open, while mNotificationTimer only ends the
     * alert earlier; accept and decline cancel both and null them.
     */
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mNotificationTimer;

    /**
     * One fixed id, so a new offer's alert replaces an earlier one and cancelNotification always
     * targets the current alert.
     */
    public static final int NOTIFICATION_ID = 1;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2500;

    /**
     * The alert lasts the first 10 seconds of the 25-second offer window.
     */
    public static final long NOTIFICATION_INTERVAL = 10 * 1000;

    /**
     * Offer window; animatedUiHomePage counts it down and closes the screen when it ends.
     */
    public static final long WAIT_INTERVAL = 25 * 1000;

    public static final int MSG_NEW_DISPATCH = 1;

    public static final int MSG_NEW_EHAIL = 2;

    public static final int MSG_EHAIL_JOB_TAKEN = 3;

    public static final int MSG_EHAIL_CUSTOMER_CANCEL = 4;

    public static final int MSG_EHAIL_JOB_STUCK = 5;

    public static final int PICKUPTIME_RANGE = 30;

    /**
     * Copied from the job once so accept and decline send the same order number.
     */
    private int mOrderNo;

    GoogleMap googleMap;
    private MapView mapView;
    private Marker mPickupMarker;
    private Marker mCarMarker;
    final float defaultZoom = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_job);
        mSessionMgr = new SessionManager(getApplicationContext());

        // Marks that an offer is on screen. It is cleared on decline, on timeout, in onStop and for
        // a message that is not JSON.
        mSessionMgr.setHasOngoingMessage(true);

        pubnub = PubnubService.getPubnub();
        setCustomActionBar();
        setUpMapIfNeeded();
        // Set before the client is built so onConnected and onResume, which unbox it, find it
        // true.
        mRequestingLocationUpdates = true;
        buildGoogleApiClient();

        mMsg = getIntent().getStringExtra(Constants.JOB_JSON_STRING);
        MyLog.d("DisplayMessageActivity msg:", mMsg.toString());

        JSONObject msg = null;

        try {
            // A message that is not JSON ends the screen here, before any alert, timer or map is
            // set up; the return keeps the rest of onCreate from running, so mapView and both
            // timers stay null, which is why the lifecycle methods check them.
            msg = new JSONObject(mMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            mSessionMgr.setHasOngoingMessage(false);
            finish();
            return;
        }

        mAcceptButton = (Button) findViewById(R.id.accept_button);
        mDeclineButton = (Button) findViewById(R.id.reject_button);

        mTxtIdentifier = (TextView) findViewById(R.id.txt_identifier);
        mTxtPickupAddr = (TextView) findViewById(R.id.txt_pickup_address);
        mTxtPickupTime = (TextView) findViewById(R.id.txt_pickup_time);

        mCircularProgressBar = (ProgressBar) findViewById(R.id.myProgress);
        mProgressText = (TextView) findViewById(R.id.text_onbar);

        // The alert starts before the job is parsed; notificationTimer below cancels it after
        // NOTIFICATION_INTERVAL, and onPause cancels it sooner if the screen leaves the
        // foreground.
        generateNotification();
        // Job fields come from the message's data object; the top-level JSON only wraps it.
        mJob = new Job(msg.optJSONObject("data"));

        mOrderNo = mJob.getOrderNo();

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs each activity lifecycle call forwarded to it, which the lifecycle
        // overrides below do.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {

                double[] pickupLoc = mJob.getPickupLoc();

                // The pickup location is stored longitude first, so index 1 is latitude: for
                // {-73.98, 40.75} the camera and pin go to latitude 40.75, longitude -73.98. Any
                // array that is not exactly two values leaves the map where it is.
                if (pickupLoc != null && pickupLoc.length == 2) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(pickupLoc[1], pickupLoc[0]))
                            .zoom(defaultZoom)
                            .build();

                    mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

                    IconFactory iconFactory = IconFactory.getInstance(IncomingJobActivity.this);
                    Icon icon = iconFactory.fromResource(R.drawable.home_mappin);

                    // Clearing first keeps the pickup pin as the only marker on the map.
                    mapboxMap.clear();
                    mapboxMap.addMarker(new MarkerViewOptions()
                            .position(new LatLng(pickupLoc[1], pickupLoc[0]))
                            .icon(icon));
                }
            }
        });

        displayJob();
        MyLog.d("DisplayMessageActivity msg1:", mSessionMgr.getMessage());
        // Both timers start together, so the alert stops at 10 seconds while the countdown runs on
        // to 25 seconds.
        animatedUiHomePage(WAIT_INTERVAL);
        notificationTimer(NOTIFICATION_INTERVAL);

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverAccept();
            }
        });

        mDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverReject();
            }
        });

        MyLog.d("DisplayMessageActivity: ", "666");
    }

    /**
     * Builds the label by joining parts with " | " in a fixed order: scheduled, then payment kind,
     * then vehicle name. A positive total amount counts as flat rate. Example: total 45, not
     * prepaid, scheduled, vehicle Sedan gives "Scheduled Job | Flat Rate | Sedan"; with none of
     * the three conditions true it is just the vehicle name.
     */
    public static String getIdentifier(Job job) {
        boolean isFlatRate = false;
        if (job.getTotalAmount() > 0) {
            isFlatRate = true;
        }

        boolean isPrepaid = job.getIsPrepaid();

        boolean isScheduledJob = job.getIsScheduledJob();

        String identifier = "";

        if (isFlatRate && isPrepaid) {
            identifier = "Prepaid | Flat Rate";
        } else if (isFlatRate) {
            identifier = "Flat Rate";
        } else if (isPrepaid) {
            identifier = "Prepaid";
        }

        if (identifier.length() > 0) {
            if (isScheduledJob) {
                identifier = "Scheduled Job" + " | " + identifier;
            }
        } else {
            if (isScheduledJob) {
                identifier = "Scheduled Job";
            }
        }

        if (identifier.length() > 0) {
            identifier += " | " + job.getVehicleName();
        } else {
            identifier = job.getVehicleName();
        }

        return identifier;
    }

    private void displayJob() {
        // Called from onCreate, already on the UI thread, so the Runnable runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTxtIdentifier.setText(getIdentifier(mJob));
                mTxtPickupAddr.setText(mJob.getPickupAddr());
                String pickupTime = mJob.getPickupTime();
                MyLog.d("IncomingJobActivity pickupTime:", pickupTime);
                // The ISO parser expects a date, a time with fractional seconds and an offset, and
                // throws IllegalArgumentException for any other form; the parsed instant is
                // converted to the device's default time zone before formatting.
                DateTimeFormatter parser = ISODateTimeFormat.dateTime();
                DateTime dt = parser.parseDateTime(pickupTime);
                // Gives a 12-hour time with AM/PM, the month without padding, a two-digit day and
                // the short weekday name.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a M/dd E");
                String timeDisplay = dt.toString(fmt);
                MyLog.d("IncomingJobActivity pickupTime display:", timeDisplay);
                mTxtPickupTime.setText(timeDisplay);
            }
        });
    }

    private void driverAccept() {

        try {
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();

            message.put("code", Constants.MSG_DRIVER_ACCEPT_INIT);

            data.put("driverId", mSessionMgr.getUserId());
            data.put("orderNo", mOrderNo);
            data.put("session", mSessionMgr.getSession());

            message.put("data", data);
            // Publishing is asynchronous: the timers are cancelled and the screen closes without
            // waiting, so the result arrives after finish and an error can only be reported as a
            // toast, posted to the UI thread because the callback need not run there.
            pubnub.publish().message(message.toString()).channel(mSessionMgr.getPublishChannel()).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    Log.i("PUBNUB publish", status.toString());
                    // Without the accept the dispatcher sends no job, so the driver is told.
                    if (status.isError()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Networking error", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            if (mNotificationTimer != null) {
                mNotificationTimer.cancel();
                mNotificationTimer = null;
            }

            // For shuttle vehicle types the driver details are reloaded through the session after
            // acceptance.
            if (MyTool.isShuttle(mJob.getVehicleType())) {
                mSessionMgr.updateDriverInfo(mSessionMgr.getUserName(), mSessionMgr.getSession());
            }

            // The ongoing-message flag is not cleared here; onStop clears it as the screen closes.
            finish();

        } catch (JSONException e) {
            // A failure while building the JSON sends nothing and just closes the screen;
            // onDestroy then cancels the timers.
            finish();
        }
    }

    /**
     * Follows driverAccept with the reject code, but clears the ongoing-message flag itself and
     * only logs the publish result.
     */
    private void driverReject() {
        try {
            JSONObject message = new JSONObject();
            JSONObject data = new JSONObject();
            message.put("code", Constants.MSG_DRIVER_REJECT_INIT);
            data.put("driverId", mSessionMgr.getUserId());
            data.put("orderNo", mOrderNo);
            data.put("session", mSessionMgr.getSession());
            message.put("data", data);
            pubnub.publish().message(message.toString()).channel(mSessionMgr.getPublishChannel()).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {
                    if (status.isError()) {
                        System.out.println("error happened while publishing: " + status.toString());
                    } else {
                        System.out.println("publish worked! timetoken: " + result.getTimetoken());
                    }
                }
            });

            mSessionMgr.setHasOngoingMessage(false);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            if (mNotificationTimer != null) {
                mNotificationTimer.cancel();
                mNotificationTimer = null;
            }

            finish();

        } catch (JSONException e) {
            finish();
        }
    }


    private String getDisplayText() {


        boolean isFlatRate = false;
        if (mJob.getTotalAmount() > 0) {
            isFlatRate = true;
        }

        boolean isPrepaid = mJob.getIsPrepaid();

        String orderType = "";
        if (isFlatRate && isPrepaid) {
            orderType = "Prepaid Flat Rate";
        } else if (isFlatRate) {
            orderType = "Flat Rate";
        } else if (isPrepaid) {
            orderType = "Prepaid";
        }

        String vehicleType = mJob.getVehicleName();

        String text = "#" + mJob.getOrderNo() + " " + vehicleType + ".";

        if (orderType.length() > 1) {
            text += " (" + orderType + ") " + mJob.getDisplayPickupAddr();
        } else {
            text += " " + mJob.getDisplayPickupAddr();
        }

        return text;
    }

    protected Boolean mRequestingLocationUpdates;

    LocationManager locationManager;

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here leads to onConnected, which loads the last known location and starts
        // updates.
        if (mGoogleApiClient != null) mGoogleApiClient.connect();
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // On the first resume the client is usually still connecting, so updates start in
        // onConnected instead; this path covers a resume while the client is already connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (mRequestingLocationUpdates) {
                startLocationUpdates();
                if (mCurrentLocation != null) {
                    displayLocationOnMap(mCurrentLocation);
                }
            }
        }
    }


    @Override
    public void onPause() {
        // Leaving the foreground silences the insistent alert even if its 10-second timer has not
        // fired.
        cancelNotification();
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the offer flag whenever the screen is hidden or closing, which also covers
        // accept, since driverAccept leaves the flag set.
        mSessionMgr.setHasOngoingMessage(false);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Updates are removed while the client is still connected, because removal goes
            // through that client.
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        if (mapView != null) mapView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An offer closed with Back leaves its timers, which would end a later offer's alert
        // and clear its flag.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        if (mNotificationTimer != null) mNotificationTimer.cancel();
        if (mapView != null) mapView.onDestroy();
    }

    private void animatedUiHomePage(long timeScheduled) {

        // Ticks every 500 ms; seconds is whole seconds left, so 24,600 ms gives 24, shown as "24"
        // and used as the bar progress, and two ticks share each value. The % 60 only changes
        // values above 59 seconds, beyond this 25-second window.
        mCountDownTimer = new CountDownTimer(timeScheduled, 500) {

            @Override
            public void onTick(long leftTimeInMilliseconds) {
                long seconds = leftTimeInMilliseconds / 1000;
                int barVal = (int) seconds;
                mCircularProgressBar.setProgress(barVal);
                mProgressText.setText(String.format("%02d", seconds % 60));
            }

            @Override
            public void onFinish() {
                // A timeout sends nothing on the channel; it only clears the flag and closes the
                // screen.
                mSessionMgr.setHasOngoingMessage(false);
                finish();
            }
        };
        mCountDownTimer.start();
    }

    private void notificationTimer(long timeScheduled) {
        // onTick does nothing; only onFinish, which removes the alert, matters.
        mNotificationTimer = new CountDownTimer(timeScheduled, 500) {

            @Override
            public void onTick(long leftTimeInMilliseconds) {
            }

            @Override
            public void onFinish() {
                cancelNotification();
            }
        };
        mNotificationTimer.start();
    }

    private boolean isClosePickupTime(String pickupTime) {
        DateTimeFormatter parser = ISODateTimeFormat.dateTime();
        DateTime dt = parser.parseDateTime(pickupTime);
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        int day = Days.daysBetween(dateTime, dt).getDays();
        int hour = Hours.hoursBetween(dateTime, dt).getHours() % 24;
        int min = Minutes.minutesBetween(dateTime, dt).getMinutes() % 60;
        int diff = day * 24 * 60 + hour * 60 + min;
        MyLog.d("pickupTime", pickupTime);
        MyLog.d("currentTime", dateTime.toString());
        MyLog.d("isClosePickupTime", String.valueOf(diff));
        return (diff <= PICKUPTIME_RANGE);

    }

    /**
     * FLAG_INSISTENT makes the sound repeat until the notification is cancelled, which is why the
     * timer and onPause cancel it; the vibration pattern alternates one-second pauses and pulses.
     */
    private void generateNotification() {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notifyBuilder = new Notification.Builder(this);
        notifyBuilder.setTicker("New Order")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setSound(sound)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

        // getNotification is the deprecated builder call covered by the class-level
        // SuppressWarnings.
        Notification notification = notifyBuilder.getNotification();
        notification.flags |= Notification.FLAG_INSISTENT;
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.notify(NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.cancel(NOTIFICATION_ID);
    }

    private void setCustomActionBar() {
        TextView title = (TextView) findViewById(R.id.actionbarTitle);
        title.setText(R.string.title_activity_message);
    }


    private void setUpMapIfNeeded() {
        if (locationManager == null) {
            locationManager = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);
        }
    }

    protected GoogleApiClient mGoogleApiClient;

    protected LocationRequest mLocationRequest;

    protected Location mCurrentLocation;

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is built together with the client so it exists before onStart connects and
        // onConnected starts updates with it.
        createLocationRequest();
    }


    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy asks the fused provider for the most precise position it can give.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        // The last known location may be null when the device has no fix yet; onLocationChanged
        // fills it in later.
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        Log.i(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failure is only logged and no reconnect is attempted, so no location updates arrive
        // after it.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each non-null fix replaces the stored location, which onResume also reuses, and is
        // passed on for display.
        if (location != null) {
            mCurrentLocation = location;
            MyLog.d(TAG, "get a new location");
            displayLocationOnMap(mCurrentLocation);
        }
    }

    private void displayLocationOnMap(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        com.google.android.gms.maps.model.LatLng lltemp = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
    }
}
