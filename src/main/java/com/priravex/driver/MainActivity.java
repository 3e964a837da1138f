/*
 * Runs the driver's main screen. After checking Google Play Services, login and shift, it sets up
 * the Mapbox map, fused location updates, PubNub, GCM push registration and the background
 * location and PubNub services. The current order is kept in SessionManager as an order number, a
 * status and the job JSON. refreshPage loads these and then either shows the job through
 * messageHandler, polls the server every 2 seconds when only the number is known, or clears the
 * screen. The action button moves the order forward by an HTTP PUT or a PubNub publish, and
 * ReceiveMessages writes each acknowledged status back to the session.
 */
package com.priravex.driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNLogVerbosity;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.priravex.driver.location.BackgroundLocationService;
import com.priravex.driver.model.Job;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.util.AsyncHttpMethod;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own GoogleApiClient connection callback and fused-location listener. It is
 * also the click listener for btnAction, btnDetail and btnGPS, which onClick tells apart by view
 * id.
 */
public class MainActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		OnClickListener {

	final private static String TAG = "Driver:MainActivity";

	public static final String EXTRA_MESSAGE = "com.samscab.driverApp.MESSAGE";
	private static final String ZENDRIVE_SDK_Key = "YOUR_ZENDRIVE_SDK_KEY";

	private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

	/**
	 * Request code used when JobDetailActivity is started from the detail button. onActivityResult
	 * ignores the code and reloads the page from the session whatever it is.
	 */
	public final static int REQUEST_CODE = 1000;
	static float currentZoom = 15;
	/**
	 * Zoom used only for the first camera placement in onCreate; later camera moves in
	 * displayLocationOnMap keep whatever zoom the map has.
	 */
	final float defaultZoom = 15;

	private MapView mapView;
	private SupportMapFragment mapFragment;

	/**
	 * Static so the left action bar button's listener can open it. Assigned in initSlidingMenu,
	 * which runs only in the on-shift branch of onCreate.
	 */
	public static SlidingMenu menu;

	private RelativeLayout mBottomLayout;
	private LinearLayout mTopLayout;
	private RelativeLayout mDriverInfoLayout;
	private Button mBtnShift, mBtnAction, mBtnDetail, mBtnGPS;
	private TextView mTxtPassengerName, mTxtLocation, mTxtDriverName,
			mTxtVehicleName;

	GoogleCloudMessaging gcm;
	SessionManager session;

	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Mirrors session.getShift(). While it is true, each location broadcast restarts
	 * BackgroundLocationService and PubnubService if they are missing from the running-service
	 * list. goToOffDuty sets it to false.
	 */
	private boolean mOnShift = true;
	private String myData = null;
	/**
	 * Cached copy of session.getOrderNo(), refreshed by refreshPage; 0 means there is no current
	 * order, and the action button does nothing while it is 0.
	 */
	private int mOrderNo = 0;
	/**
	 * Cached JobStatus code for the current order. It decides the action button label in
	 * messageHandler and what onClick does, and each step writes it to the session as well.
	 */
	private int mOrderStatus;
	private String mMsg = null;
	private String mPassengerPhoto;
	private String mPickupAddress;
	/**
	 * Filled from the end-trip dialog only for the cacoop and elko flavors. loadFares adds it as
	 * meterAmount only when it has at least one character, and clearDisplay empties it.
	 */
	private String mMeterAmount = "";
	private int mPassengerId;
	private String mDestAddress;

	/**
	 * Set by messageHandler from the job JSON. GPS checks it for null; getIdentifier, the
	 * display-text builders, the onboard acknowledgement and loadFares read it without a check and
	 * rely on messageHandler having run first.
	 */
	private Job mJob;

	/**
	 * Created only in the on-shift, permission-granted branch of onCreate. The flag keeps onResume
	 * from registering the receiver twice, and onPause clears it after unregistering.
	 */
	ReceiveMessages myReceiver = null;
	Boolean myReceiverIsRegistered = false;
	/**
	 * Set in onCreate from getNavBarHeight and used only in a log line.
	 */
	private int mNavbarHeight = 0;

	private Marker mCarMarker;

	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Boolean mIsMapStart = false;
	private Boolean mInPayment = false;
	private int mDriverId;

	/**
	 * Static, so the polling timer belongs to the class rather than to one activity instance.
	 * startRepeatedCheckingOrderStatus cancels any earlier timer before making a new one, so at
	 * most one polling timer runs.
	 */
	private static Timer mOrderTimer;
	/**
	 * Polling period in milliseconds. The first check runs at once (delay 0), then every 2 seconds
	 * until stopRepeatedCheckingOrderStatus is called.
	 */
	private static final long ORDER_REFRESH_INTERVAL = 2000;
	/**
	 * Created while the activity is being built on the main thread, so the runnables posted here
	 * from the Timer thread run checkOrderStatus on the main thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Point the camera was last centred on. It is the first camera target, and
	 * displayLocationOnMap measures how far each new fix is from this pair before moving the
	 * camera again.
	 */
	private double mLastDisplayLat = 40.7128;
	private double mLastDisplayLng = -74.0059;

	/**
	 * A single shared instance, so stopRepeatedCheckingOrderStatus can drop any copies still
	 * queued on mHandler with removeCallbacks.
	 */
	private Runnable orderStatusChecker = new Runnable() {
		public void run() {
			checkOrderStatus();
		}
	};

	/**
	 * Track whether the user has requested an update
	 */
	protected Boolean mRequestingLocationUpdates;
	/**
	 * Built only in onCreate's on-shift, permission-granted branch. Lifecycle methods connect and
	 * disconnect it only when it is non-null.
	 */
	protected GoogleApiClient mGoogleApiClient;

	protected LocationRequest mLocationRequest;

	protected Location mCurrentLocation;

	// GPS update distance change interval
	public static final long UPDATE_MAP_DISTANCE_IN_METER = 500;

	// GPS update time interval [20 sec]
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 20000;

	// Update frequency in the fastest interval
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

	/**
	 * Receives local "locationUpdate" broadcasts and rebuilds a Location from their extras. A
	 * missing extra becomes 0, so a broadcast without coordinates yields a fix at latitude 0,
	 * longitude 0 with speed, bearing and time 0.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Double currentLatitude = intent.getDoubleExtra("latitude", 0.0d);
			Double currentLongitude = intent.getDoubleExtra("longitude", 0.0d);
			Float speed = intent.getFloatExtra("speed", 0.0f);
			Float bearing = intent.getFloatExtra("bearing", 0.0f);
			Long time = intent.getLongExtra("time", 0L);
			// The provider name "copy" is only a label; the fix is built from the broadcast
			// values, not from a provider.
			Location location = new Location("copy");
			location.setLatitude(currentLatitude);
			location.setLongitude(currentLongitude);
			location.setSpeed(speed.floatValue());
			location.setBearing(bearing.floatValue());
			location.setTime(time);
			mCurrentLocation = location;
			MyLog.d(TAG, "get a new location1");
			// Updates the marker and, when the fix is far enough from the last camera point, the
			// camera too; it returns at once if the map view was never set up.
			displayLocationOnMap(mCurrentLocation);

			// Every location update scans the running services. Either service is started again
			// through the application context only while on shift and only if its class name is
			// not in the list.
			if (!isMyServiceRunning() == true && mOnShift == true) {
				Intent iBackgroundLocationService = new Intent(
						getApplicationContext(),
						BackgroundLocationService.class);
				getApplicationContext().startService(iBackgroundLocationService);
			}

			if (!isPubnubServiceRunning() == true && mOnShift == true) {
				// This restart passes no "channel" extra, unlike the start in onCreate.
				Intent iPubnubService = new Intent(
						getApplicationContext(), PubnubService.class);
				getApplicationContext().startService(iPubnubService);
			}
		}
	};

	private static PubNub pubnub;

	/**
	 * The setup order matters. Play Services are checked first, then login, then shift, then
	 * location permission. Only the last branch builds the map, location client, PubNub and the
	 * view fields, so later code that touches those fields depends on that branch having run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		session = new SessionManager(getApplicationContext());
		mDriverId = session.getUserId();

		// The debuggable flag of the installed app decides both whether MyLog prints and which
		// setIsProduction value the REST client gets: debuggable builds pass false, release builds
		// pass true.
		boolean isDevelopDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		MyLog.turnOnLog(isDevelopDebug);

		PriravexRestClient priravexRestClient = new PriravexRestClient();
		if (isDevelopDebug) {
			MyLog.d("development web api", "ok");
			priravexRestClient.setIsProduction(false);

		} else {
			MyLog.d("production web api", "ok");
			priravexRestClient.setIsProduction(true);

		}

		// Registered with LocalBroadcastManager here and unregistered from it in onDestroy, so
		// location fixes reach the map for the whole life of the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("locationUpdate"));

		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		// Without Play Services the activity only shows a toast and the library's error dialog.
		// None of the map, location client or services is set up, so the lifecycle methods skip
		// them through their null checks.
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are
													// not available
			Toast.makeText(this, "Google play service is not running",
					Toast.LENGTH_LONG).show();

			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();
		}

		else {

			// When not logged in, the login flow is started. This activity finishes only if
			// session.getIsQuit() returns true; otherwise it stays with just the layout inflated.
			if (!session.isLoggedIn()) {

				// not logged in

				MyLog.d("MainActivity", "Not logged in, start login activity");
				session.startLogin();
				if (session.getIsQuit()) {
					finish();
				}
			} else {

				// set shift
				if (session.getShift() == false) {
					mOnShift = false;
					goToOffDuty();
				} else {
					mOnShift = true;

					// mBtnShift is looked up here and again at the end of setCustomActionBar; both
					// look up the same view id.
					mBtnShift = (Button) findViewById(R.id.actionbar_right_button);
					setCustomActionBar();
					initSlidingMenu();

					// check permission if version is M or above
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& ActivityCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

						// This branch is taken only when both fine and coarse location are denied
						// on Android M or above. A grant for either one, or an older Android
						// version, goes on to the map setup below.
						Toast.makeText(this,
								"Please enable GPS for the app",
								Toast.LENGTH_LONG).show();

					} else {

						// mapView.onCreate must get the saved state before any other MapView call.
						// onStart, onResume, onPause, onStop and onDestroy forward to the map only
						// when mapView is non-null, that is only when this branch ran.
						mapView = (MapView) findViewById(R.id.mapView);
						mapView.onCreate(savedInstanceState);

						mapView.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(MapboxMap mapboxMap) {
								// The first camera target is the default
								// mLastDisplayLat/mLastDisplayLng pair at zoom 15, before any
								// location fix has arrived.
								CameraPosition position = new CameraPosition.Builder()
										.target(new LatLng(mLastDisplayLat,
												mLastDisplayLng))
										.zoom(defaultZoom)
										.build();
								mapboxMap.moveCamera(CameraUpdateFactory
										.newCameraPosition(position));
							}
						});

						// Navigation Bar
						// lay out the content behind the navigation bar
						if(Build.VERSION.SDK_INT >= 19){
							// On API 19 and above the content is laid out behind the navigation
							// bar.
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
						}
						mNavbarHeight = getNavBarHeight(this);

						// The only place myReceiver is created; onResume registers it for the
						// "com.priravex.driver" action.
						myReceiver = new ReceiveMessages();

						// buildGoogleApiClient is called only in this branch, so onConnected,
						// which unboxes this Boolean, can only run after it has been set to true
						// here.
						mRequestingLocationUpdates = true;

						// get location update
						buildGoogleApiClient();

						// keep screen on
						this.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						// The first start of PubnubService carries the driver channel from the
						// session as the "channel" extra.
						Intent i = new Intent(this, PubnubService.class);
						i.putExtra("channel", session.getDriverChannel());
						startService(i);

						// The publish key, subscribe key and origin from resources set up the
						// PubNub client. setSecure(false) turns off TLS, and BODY verbosity logs
						// request bodies. The client goes into the static pubnub field that
						// driverAction and the GCM push-channel methods use.
						PNConfiguration pnConfiguration = new PNConfiguration();
						pnConfiguration
								.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
						pnConfiguration
								.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
						pnConfiguration.setOrigin(getString(R.string.pubnub_origin)).setSecure(false);
						pnConfiguration.setLogVerbosity(PNLogVerbosity.BODY);

						pubnub = new PubNub(pnConfiguration);

						if (pubnub == null) {

							Toast.makeText(this, "Pubnub is null!",
									Toast.LENGTH_LONG).show();

						}

						// Start Background Service for retrieve location update
						Intent iBackgroundLocationService = new Intent(this,
								BackgroundLocationService.class);
						// Starts BackgroundLocationService, whose fixes come back through the
						// "locationUpdate" local broadcast handled by mMessageReceiver.
						startService(iBackgroundLocationService);

						// All the job and driver views are found here and nowhere else, which is
						// why clearDisplay and messageHandler check them for null.
						mTopLayout = (LinearLayout) findViewById(R.id.layout_top);
						mBottomLayout = (RelativeLayout) findViewById(R.id.Bottomlayout);
						mBtnAction = (Button) findViewById(R.id.btnAction);
						mBtnAction.setOnClickListener(this);
						mBtnDetail = (Button) findViewById(R.id.btnDetail);
						mBtnDetail.setOnClickListener(this);
						mBtnGPS = (Button) findViewById(R.id.btnGPS);
						mBtnGPS.setOnClickListener(this);
						mTxtPassengerName = (TextView) findViewById(R.id.txtPassengerName);
						mTxtLocation = (TextView) findViewById(R.id.txtLocation);
						mDriverInfoLayout = (RelativeLayout) findViewById(R.id.layout_driver_info);
						mTxtDriverName = (TextView) findViewById(R.id.txtv_driver_name);
						mTxtVehicleName = (TextView) findViewById(R.id.txtv_vehicle_name);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Shows the driver and vehicle names stored in the session in the
								// driver info panel that clearDisplay makes visible when there is
								// no order.
								mTxtDriverName.setText(session.getName());
								mTxtVehicleName.setText(session
										.getVehicleName());

								MyLog.d("messageHandler", "nav bar height"
										+ mNavbarHeight);

							}
						});

						// Register GCM on start
						gcmRegister();
					}
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDetail:
			Intent i = new Intent(getApplicationContext(),
					JobDetailActivity.class);
			startActivityForResult(i, REQUEST_CODE);
			break;

		case R.id.btnGPS:
			GPS();
			break;

		case R.id.btnAction:
			MyLog.d("Button Click", mOrderNo + "; " + mOrderStatus);

			// The button moves the order through ACCEPTED, STARTED, PICKUP and ONBOARD. Only
			// ACCEPTED changes the status locally, through an HTTP PUT. The later steps publish an
			// INIT code over PubNub, and the new status is set only when ReceiveMessages gets the
			// matching ACK. Any other status, such as ARRIVED, does nothing.
			if (mOrderNo != 0) {
				if (mOrderStatus == JobStatus.ACCEPTED.getCode()) {
					MyLog.d("Button Click", "111");

					// All values are sent as strings. A JSONException is swallowed, which would
					// leave a partly filled body.
					JSONObject data = new JSONObject();

					try {
						data.put("driverId", Integer.toString(mDriverId));
						data.put("orderStatus", Integer.toString(JobStatus.STARTED.getCode()));
						data.put("session", session.getSession());
					} catch (JSONException e) {

					}

					// create async http task and execute
					String[] params = new String[3];
					// A three-element array of HTTP verb, path with the order number, and JSON
					// body is handed to AsyncHttpMethod; loadFares builds the same shape.
					params[0] = "PUT";
					params[1] = "/api/jobStatus/" + mOrderNo;
					params[2] = data.toString();
					AsyncHttpMethod task = new AsyncHttpMethod(
							new AsyncHttpMethod.TaskListener() {
								// The result string is not examined here: any completion moves the
								// local and session status to STARTED and sets the status flag to
								// the order number.
								@Override
								public void onFinished(String result) {
									MyLog.d("Button Click", "222a");
									mOrderStatus = JobStatus.STARTED.getCode();
									session.setOrderStatus(mOrderStatus);
									session.setStatusFlag(mOrderNo);
									
									// The label change is posted to the UI thread, which works
									// whichever thread delivers onFinished.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The allpro flavor uses the tech_arrive label for
											// this step; every other flavor uses arrivePickup.
											if(!BuildConfig.FLAVOR.equals("allpro")){
												mBtnAction.setText(R.string.arrivePickup);
											}else{
												mBtnAction.setText(R.string.tech_arrive);
											}
										}	
									});

									
									MyLog.d("Button Click", "222b");
								}
							});
					task.execute(params);
					
					

				}

				else if (mOrderStatus == JobStatus.STARTED.getCode()) {
					// Arriving at the pickup is only announced here; the status becomes PICKUP
					// when MSG_DRIVER_ARRIVE_PICKUP_ACK comes back to ReceiveMessages.
					MyLog.d("Button Click", "222");
					driverAction(Constants.MSG_DRIVER_ARRIVE_PICKUP_INIT);

				}

				else if (mOrderStatus == JobStatus.PICKUP.getCode()) {
					MyLog.d("Button Click", "333");
					driverAction(Constants.MSG_DRIVER_START_JOB_INIT);
				}

				else if (mOrderStatus == JobStatus.ONBOARD.getCode()) {
					MyLog.d("Button Click", "444");
					// The end of the trip goes through a confirmation dialog first, which may also
					// ask for a meter amount.
					endTripAlert();
				}
			}
			break;
		}

	}

	/**
	 * Publishes {"code": action, "data": {driverId, orderNo, session}} as a string on the
	 * session's publish channel. Nothing is changed locally; the reply comes back later as a
	 * broadcast with the matching ACK code. The callback only logs the status, so a failed publish
	 * leaves the button state as it was and the driver can tap again.
	 */
	private void driverAction(final int action) {

		try {

			JSONObject message = new JSONObject();
			JSONObject data = new JSONObject();

			message.put("code", action);
			data.put("driverId", session.getUserId());
			data.put("orderNo", mOrderNo);
			data.put("session", session.getSession());

			message.put("data", data);

			pubnub.publish()
					.message(message.toString())
					.channel(session.getPublishChannel())
					.async(new PNCallback<PNPublishResult>() {
						@Override
						public void onResponse(PNPublishResult result,
								PNStatus status) {
							// handle publish result, status always present, result if successful
							// status.isError() to see if error happened

							Log.i("PUBNUB publish", status.toString());

							
							if (status.isError()) {
								// something bad happened.
							}

						}
					});

		} catch (JSONException e) {

		}
	}

	/**
	 * Whatever the request and result codes are, the page is rebuilt from the session, so anything
	 * the started activity stored there is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		MyLog.d("onActivityResult called: ", requestCode + ", " + RESULT_OK);
		refreshPage();

	}

	/**
	 * Builds a prefix from two tests: flat rate means getTotalAmount() > 0, and prepaid comes from
	 * the job flag. For example, total 25 and prepaid gives prepaid_flat_rate, total 0 and prepaid
	 * gives prepaid, and total 0 and not prepaid gives an empty string.
	 */
	private String getIdentifier() {

		Boolean isFlatRate = false;
		Boolean isPrepaid = false;

		if (mJob.getTotalAmount() > 0) {
			isFlatRate = true;
		}

		if (mJob.getIsPrepaid()) {
			isPrepaid = true;
		}

		String preText = "";

		if (isFlatRate && isPrepaid) {
			preText = getString(R.string.prepaid_flat_rate);
		} else if (isFlatRate) {
			preText = getString(R.string.flat_rate);
		} else if (isPrepaid) {
			preText = getString(R.string.prepaid);
		}

		return preText;
	}

	/**
	 * Builds the pickup line as vehicle name, optional identifier, pickup label, address, optional
	 * note, optional agency account and formatted pickup time. For example, in a non-allpro flavor
	 * a job with vehicle "Van", no identifier, no note and no agency gives "Van" + pickup_msg +
	 * address + " " + pickup_time + time.
	 */
	private String getPickupDisplayText() {

		String pickupText = "";

		String identifier = getIdentifier();

		String vehicleTypeText = mJob.getVehicleName();

		
		if (!BuildConfig.FLAVOR.equals("allpro")) {
			// A length above 1 is the test for "present", so an identifier, note or agency account
			// of one character is treated like an empty one.
			if (identifier.length() > 1) {
				pickupText = vehicleTypeText + ". " + identifier + getString(R.string.pickup_msg);
			} else {
				pickupText = vehicleTypeText + getString(R.string.pickup_msg);
			} 
		} else {
			if (identifier.length() > 1) {
				pickupText = vehicleTypeText + ". " + identifier + " Address:";
			} else {
				pickupText = vehicleTypeText + " Address:";
			} 
		}

		if (mJob.getInfo().length() > 1) {
			pickupText = pickupText + mJob.getPickupAddr() + " " + getString(R.string.note) + mJob.getInfo();
		} else {
			pickupText = pickupText + mJob.getPickupAddr();
		}
		
		if (mJob.getAgencyAccount().length() > 1) {
			pickupText = pickupText + ". " + mJob.getAgencyAccount();
		}
		
		String scheduleTime = mJob.getPickupTime();
		String timeFormat = "hh:mm a";
		// Converts the stored pickup time to a 12-hour clock with an AM/PM marker, for example
		// "07:30 PM".
		scheduleTime = MyTool.formatDateTime(scheduleTime, timeFormat);
		
		if (!BuildConfig.FLAVOR.equals("allpro")) {
			pickupText = pickupText + " " + getString(R.string.pickup_time) + scheduleTime;
		} else {
			pickupText = pickupText + " Service Time:" + scheduleTime;
		}

		return pickupText;
	}

	/**
	 * Shows the vehicle name, the identifier when there is one, and then, except in the allpro
	 * flavor, the drop-off label and the job's destination address.
	 */
	private String getDropoffDisplayText() {

		String dropoffText = "";

		String vehicleTypeText = mJob.getVehicleName();

		String identifier = getIdentifier();

		if (identifier.length() > 1) {
			dropoffText = vehicleTypeText + ". " + identifier;
		} else {
			dropoffText = vehicleTypeText;
		}

		if (!BuildConfig.FLAVOR.equals("allpro")) {
			dropoffText = dropoffText + getString(R.string.drop_off_msg) + mJob.getDestAddr();
		} 

		return dropoffText;
	}

	/**
	 * Opens Google Maps directions to the pickup address while the status is STARTED, and to the
	 * destination otherwise. It does nothing when there is no job, and it stops with a toast when
	 * the job's destination is the literal "Ask passenger".
	 */
	private void GPS() {
		if (mJob != null) {
			String fullAddress;

			if (mOrderStatus == JobStatus.STARTED.getCode()) {

				fullAddress = mJob.getPickupAddr();
			} else {

				fullAddress = mJob.getDestAddr();
				if (fullAddress.equals("Ask passenger")) {
					Toast.makeText(getApplicationContext(),
							"Destination is not set.", Toast.LENGTH_SHORT)
							.show();

					return;
				}
			}

			String url = "http://maps.google.com/maps?daddr="
					+ Uri.encode(fullAddress);

			Intent i = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(url));
			// Pins the intent to the Maps activity class, so a device without that app throws
			// ActivityNotFoundException, which is turned into a toast.
			i.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this,
						"Please download Google Maps App for GPS.",
						Toast.LENGTH_LONG).show();

			}

		}

	}

	/**
	 * Handles order broadcasts for the "com.priravex.driver" action while the activity is resumed.
	 * orderNo and code default to 0 when absent, and any code not listed is ignored.
	 */
	public class ReceiveMessages extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			int orderNo = intent.getIntExtra("orderNo", 0);
			int code = intent.getIntExtra("code", 0); // get command type
			MyLog.d("MainActivity message:", Integer.toString(orderNo) + ", "
					+ Integer.toString(code));
			MyLog.d("MainActivity message current order:",
					Integer.toString(session.getOrderNo()));

			// passenger cancelled
			if (code == Constants.MSG_PASSENGER_CANCEL) {

				// The dialog only clears the order when the driver taps OK.
				passengerCancelTripAlert();

			}

			// driver accept acknowledged
			else if (code == Constants.MSG_DRIVER_ACCEPT_ACK) {

				// Stores the accepted job's JSON, order number and ACCEPTED status in the session.
				// refreshPage then sees an order and a message, parses the JSON into
				// messageHandler and stops any polling.
				mMsg = intent.getStringExtra(Constants.JOB_JSON_STRING);
				MyLog.d("MainActivity message ack:", mMsg);

				session.setOrderNo(orderNo);
				session.setOrderStatus(JobStatus.ACCEPTED.getCode());
				session.setStatusFlag(orderNo);
				session.setMessage(mMsg);
				MyLog.d("MainActivity message", "driver accept ack");
				refreshPage();

			}

			// arrived at pickup
			else if (code == Constants.MSG_DRIVER_ARRIVE_PICKUP_ACK) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The waiting counter is set to 0 before reScheduleTimer starts the
						// per-second ticks, so the label counts from this arrival. The arrival
						// time is kept in whole seconds since the epoch; for example 12345678 ms
						// becomes 12345.
						passedSeconds = 0;
						mOrderStatus = JobStatus.PICKUP.getCode();
						session.setOrderStatus(mOrderStatus);
						session.setStatusFlag(mOrderNo);
						MyLog.d("Button Click", "222b");

						int arrivePickupTime = (int) (System.currentTimeMillis() / 1000L);

						session.setArrivePickupTime(arrivePickupTime);

						mBtnAction.setText(R.string.startTrip);
						reScheduleTimer();
						
						// The pomp flavor keeps the pickup text after arrival; all others switch
						// to the drop-off text.
						if (!BuildConfig.FLAVOR.equals("pomp")) {
							mTxtLocation.setText(getDropoffDisplayText());
						}
					}
				});
			}

			// trip started
			else if (code == Constants.MSG_DRIVER_START_JOB_ACK) {

				// Stops the waiting-time ticks. timer is null when no arrival acknowledgement was
				// handled by this activity instance.
				if (timer != null) {
					timer.cancel();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mOrderStatus = JobStatus.ONBOARD.getCode();
						session.setOrderStatus(mOrderStatus);
						session.setStatusFlag(mOrderNo);

						mBtnAction.setText(R.string.endTrip);
						
						if (!BuildConfig.FLAVOR.equals("pomp") && !BuildConfig.FLAVOR.equals("allpro")) {
							mTxtLocation.setText(getDropoffDisplayText());
						}
						
						
						// For shuttle vehicle types the driver info is refreshed from the server
						// through the session, using the stored user name and session.
						if (MyTool.isShuttle(mJob.getVehicleType())) {
							session.updateDriverInfo(session.getUserName(),
									session.getSession());
						}

					}
				});

			}

			else if (code == Constants.MSG_DRIVER_END_JOB_ACK) {

				// The trip has ended on the server side, so the fare is fetched next; loadFares
				// also clears the order from the screen and the session.
				loadFares();
			}

			// job taken by other driver
			else if (code == Constants.MSG_JOB_TAKEN) {

				Toast.makeText(getApplicationContext(),
						"Job taken by other driver", Toast.LENGTH_LONG).show();
			} else if (code == Constants.MSG_ERROR) {

				Toast.makeText(getApplicationContext(), "Networking error",
						Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * Parses the job and fills the order views. The label branches use mOrderStatus, which
	 * refreshPage loads from the session before calling this method. Each view is checked for null
	 * before its visibility is changed.
	 */
	public void messageHandler(JSONObject msg) {
		mJob = new Job(msg);
		// Without location permission onCreate sets up no job views, so there is nothing to show.
		if (mTxtPassengerName == null) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				MyLog.d("messageHandler", mOrderNo + "; " + mOrderStatus);

				if (mTopLayout != null) {
					mTopLayout.setVisibility(View.VISIBLE);
				}

				if (mBtnGPS != null) {
					mBtnGPS.setVisibility(View.VISIBLE);
				}

				if (mBtnAction != null) {
					mBtnAction.setVisibility(View.VISIBLE);
				}

				if (mDriverInfoLayout != null) {
					mDriverInfoLayout.setVisibility(View.GONE);
				}

				if (mBtnAction != null) {
					mBtnAction.setVisibility(View.VISIBLE);
				}

				if (mBtnDetail != null) {
					mBtnDetail.setVisibility(View.VISIBLE);
				}

				int orderNo = mJob.getOrderNo();
				Boolean isDispatch = mJob.getIsDispatch();
				// Jobs that did not come through dispatch get this driver's id written into the
				// Job object.
				if (!isDispatch) {
					// update driver id for any pubnub order
					mJob.setDriverId(mDriverId);
				}

				TextView titleTextView = (TextView) findViewById(R.id.actionbarTitle);
				// The action bar title shows the order number while an order is active;
				// clearDisplay puts the app title back.
				titleTextView.setText("Order# " + orderNo);

				if (mBtnShift != null) {
					mBtnShift.setVisibility(View.INVISIBLE);
				}

				String passengerName = mJob.getPassengerName();
				mPassengerPhoto = mJob.getPassengerPhoto();
				MyLog.d("passenger photo:", orderNo + ", " + mPassengerPhoto);
				mPickupAddress = mJob.getPickupAddr();
				mDestAddress = mJob.getDestAddr();
				// An empty destination becomes "Ask Passenger" only in mDestAddress. The Job keeps
				// its empty value, and that is what getDropoffDisplayText and GPS read.
				if (mDestAddress.length() == 0) {
					mDestAddress = "Ask Passenger";
				}

				double[] pickupLoc = mJob.getPickupLoc();

				// getPickupLoc() is read as longitude at index 0 and latitude at index 1, the same
				// order doOffDuty uses when it uploads a position.
				session.setPickupLon(pickupLoc[0]);
				session.setPickupLat(pickupLoc[1]);

				mTxtPassengerName.setText(passengerName);

				// Status-to-label mapping: ACCEPTED shows startJob, STARTED shows the arrive
				// label, PICKUP shows startTrip and ONBOARD shows endTrip. The pickup text is
				// shown for the first two statuses; the drop-off text is shown for the last two
				// unless the flavor is pomp or allpro.
				if (mOrderStatus == JobStatus.ACCEPTED.getCode()) {
					mTxtLocation.setText(getPickupDisplayText());
					mBtnAction.setText(R.string.startJob);
				}

				else if (mOrderStatus == JobStatus.STARTED.getCode()) {
					mTxtLocation.setText(getPickupDisplayText());
					
					if (!BuildConfig.FLAVOR.equals("allpro")) {
						mBtnAction.setText(R.string.arrivePickup);
					} else {
						mBtnAction.setText(R.string.tech_arrive);
					}
				}

				else if (mOrderStatus == JobStatus.PICKUP.getCode()) {
					mBtnAction.setText(R.string.startTrip);
					
					if (!BuildConfig.FLAVOR.equals("pomp") && !BuildConfig.FLAVOR.equals("allpro")) {
						mTxtLocation.setText(getDropoffDisplayText());
					}
				}

				else if (mOrderStatus == JobStatus.ONBOARD.getCode()) {
					mBtnAction.setText(R.string.endTrip);
					
					if (!BuildConfig.FLAVOR.equals("pomp") && !BuildConfig.FLAVOR.equals("allpro")) {
						mTxtLocation.setText(getDropoffDisplayText());
					}
				}

			}
		});

	}

	public String getData() {
		return myData;
	}

	public void displayAndUpdateJob(JSONObject data) {

	}

	/**
	 * The location client is connected on each start and disconnected in onStop; onConnected then
	 * starts the location updates again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mapView != null) {
			mapView.onStart();
		}
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Each resume warns about no internet, sound or vibration being off, registers the order
	 * receiver once, resumes the map, rebuilds the page from the session and then fetches fresh
	 * user info.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (haveInternet(this) == false) {
			Toast.makeText(this, R.string.internet_connection,
					Toast.LENGTH_LONG).show();
		} else {
			ConnectivityManager connManager = (ConnectivityManager) this
					.getSystemService(CONNECTIVITY_SERVICE);
			// Mobile data is asked for as the preferred network only when some network is already
			// connected or connecting.
			connManager
					.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);

			MyLog.d("HomeActivity", "internet service is available");
		}

		MyTool.isLocationEnabled(this);

		// Display warning for turn on ringer and vibration
		if (MyTool.checkRingerIsOn(this) == false) {
			Toast.makeText(this, R.string.sound_off, Toast.LENGTH_LONG).show();
		}

		if (MyTool.checkVibrationIsOn(this) == false) {
			Toast.makeText(this, R.string.vibration_off, Toast.LENGTH_LONG)
					.show();
		}

		MyLog.d("HomeActivity", "onResume" + mOrderNo + "; " + mOrderStatus);
		// set up order update notification receiver
		if (!myReceiverIsRegistered) {
			// Registered as a normal broadcast receiver, unlike mMessageReceiver, and removed
			// again in onPause, so order messages are handled only while the screen is in the
			// foreground.
			registerReceiver(myReceiver, new IntentFilter(
					"com.priravex.driver"));
			myReceiverIsRegistered = true;
		}

		if (mapView != null) {
			mapView.onResume();
		}

		refreshPage();

		// check user update
		doUserInfo();
	}

	/**
	 * Chooses one of three states from the session. For example, order 57 with a stored JSON
	 * message shows the job; order 57 with an empty message starts polling the server; order 0
	 * clears the screen and the order fields in the session.
	 */
	private void refreshPage() {
		mOrderNo = session.getOrderNo();
		mOrderStatus = session.getOrderStatus();
		mMsg = session.getMessage();

		MyLog.d("MainActivity", mOrderNo + "; " + mOrderStatus + ";" + mMsg
				+ ";");

		// there is an ongoing order
		if (mOrderNo != 0 && !mMsg.equals("")) {
			try {
				// The stored message is either wrapped as {"data": job} or is the bare job object
				// that checkOrderStatus stores. optJSONObject returns null for the bare form, so
				// the whole object is used instead.
				JSONObject data = new JSONObject(mMsg).optJSONObject("data");
				if (data != null) {
					messageHandler(data);
				}
				else{
					JSONObject jobData = new JSONObject(mMsg);
					if(jobData != null){
						messageHandler(jobData);
					}
				}
				
				// turn off job check timer
				stopRepeatedCheckingOrderStatus();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// there is a ongoing order record but message is not updated.
		else if (mOrderNo != 0 && mMsg.equals("")) {
			startRepeatedCheckingOrderStatus();
		}

		else {
			clearDisplay();
		}

	}

	/**
	 * Does nothing when there is no order. Otherwise it replaces any existing timer with a new one
	 * whose task only posts orderStatusChecker to mHandler, so the network call starts on the main
	 * thread every ORDER_REFRESH_INTERVAL.
	 */
	private void startRepeatedCheckingOrderStatus() {
		MyLog.d("MainActivity", "startRepeatedCheckingOrderStatus");
		
		if (mOrderNo != 0) {
			if (mOrderTimer != null) {
				mOrderTimer.cancel();
				mOrderTimer.purge();
			}

			mOrderTimer = new Timer();
			mOrderTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(orderStatusChecker);
				}
			}, 0, ORDER_REFRESH_INTERVAL);
		}
	}

	/**
	 * Cancelling the timer stops new ticks, and removeCallbacks drops any checker already posted
	 * but not yet run. Nothing happens when polling was never started.
	 */
	private void stopRepeatedCheckingOrderStatus() {
		if (mOrderTimer != null) {
			mOrderTimer.cancel();
			mOrderTimer.purge();

			if (mHandler != null) {
				mHandler.removeCallbacks(orderStatusChecker);
			}
		}
	}

	/**
	 * Asks api/getJobByDriver for the stored order. When the reply names this driver and is not
	 * REJECTED, a CANCELLED status stops polling with a toast; any other status is stored with the
	 * reply JSON and refreshPage shows it and stops polling. REJECTED stops polling whatever the
	 * driver id is. A reply for another driver, a non-200 status or a failure leaves polling
	 * running.
	 */
	private void checkOrderStatus() {

		RequestParams params = new RequestParams();

		params.put("orderNo", Integer.toString(session.getOrderNo()));
		params.put("session", session.getSession());

		String serviceURL = "api/getJobByDriver";

		PriravexRestClient.post(serviceURL, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject rlt) {

						if (statusCode == 200) {
							MyLog.d(TAG, "getJobByDriver: " + rlt.toString());

							// Missing fields read as 0; a missing driverId therefore never matches
							// a logged-in driver's id.
							int orderNo = rlt.optInt("orderNo");
							int driverId = rlt.optInt("driverId", 0);
							int orderStatus = rlt.optInt("orderStatus");

							if (driverId == session.getUserId() && orderStatus != JobStatus.REJECTED.getCode()) {
								if(orderStatus == JobStatus.CANCELLED.getCode()){
									stopRepeatedCheckingOrderStatus();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(),
													"Passenger cancelled the order",
													Toast.LENGTH_LONG).show();
										}
									});

								}
								else{
									MyLog.d(TAG, "get order: " + orderStatus);
									session.setOrderStatus(orderStatus);
									session.setStatusFlag(orderNo);
									mMsg = rlt.toString();
									session.setMessage(mMsg);

									refreshPage();
									
								}
							} else if (orderStatus == JobStatus.REJECTED.getCode()) {
								stopRepeatedCheckingOrderStatus();
							}
						} 
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (throwable != null) {
							throwable.printStackTrace();
						}
					}
				});

	}

	// reset the screen and session to the no-order state
	private void clearDisplay() {
		
		// Cancels the arrival waiting timer, then resets the title, the order number, message,
		// status, arrival time and pickup coordinates in the session, so refreshPage will take the
		// no-order branch next time.
		if (timer != null) {
			timer.cancel();
		}

		// set title
		String title = session.getDriverAppTitle();
		TextView titleTextView = (TextView) findViewById(R.id.actionbarTitle);

		// A stored title of two characters or fewer falls back to the default activity title;
		// setCustomActionBar uses the same rule.
		if (title.length() > 2) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText(R.string.title_activity_main);
		}

		mOrderNo = 0;
		session.setOrderNo(mOrderNo);
		session.setMessage("");
		session.setOrderStatus(0);
		session.setHasOngoingMessage(false);

		// The status flag becomes 0 when on shift and 2 when off shift; the logs in
		// setCustomActionBar and goToOffDuty name these as available and off shift.
		if (session.getShift()) {
			session.setStatusFlag(0);
		} else {
			session.setStatusFlag(2);
		}

		session.setArrivePickupTime(0);
		session.setPickupLon(0);
		session.setPickupLat(0);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (mBtnShift != null) {
					mBtnShift.setVisibility(View.VISIBLE);
				}

				if (mTopLayout != null) {
					mTopLayout.setVisibility(View.GONE);
				}

				if (mBtnGPS != null) {
					mBtnGPS.setVisibility(View.GONE);
				}

				// mBottomLayout, mBtnAction and mDriverInfoLayout are assigned together in
				// onCreate, so one null check covers all three.
				if (mBottomLayout != null) {
					mBtnAction.setVisibility(View.GONE);
					mDriverInfoLayout.setVisibility(View.VISIBLE);
				}

				if (mTxtPassengerName != null) {
					mTxtPassengerName.setText("");
				}

				if (mTxtLocation != null) {
					mTxtLocation.setText("");
				}
			}
		});

		// Clears the per-order values, and polling is stopped because no order is left to check.
		mPassengerPhoto = "";
		mMeterAmount = "";

		stopRepeatedCheckingOrderStatus();

	}

	@Override
	protected void onPause() {

		super.onPause();

		// unregister ReceiveMessages

		if (myReceiverIsRegistered == true && myReceiver != null) {
			// After this, order broadcasts arriving while paused are not delivered to this
			// activity; onResume registers the receiver again and refreshPage reloads from the
			// session.
			unregisterReceiver(myReceiver);
			myReceiverIsRegistered = false;
		}

		if (mMessageReceiver != null) {
			try {
				unregisterReceiver(mMessageReceiver);
				mMessageReceiver = null;
			} catch (IllegalArgumentException e) {

			} catch (Exception e) {
			}
		}

		if (mapView != null) {
			mapView.onPause();
		}

	}

	@Override
	public void onStop() {
		// Location updates are removed before the disconnect, since removeLocationUpdates needs a
		// connected client; both are skipped when the client was never built or is not connected.
		super.onStop();
		if (mapView != null) {
			mapView.onStop();
		}
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			stopLocationUpdates();
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		// The static polling timer is cancelled here, so no checks are left queued after the
		// activity is gone.
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		stopRepeatedCheckingOrderStatus();
	}

	/**
	 * Returns false when there is no active network, and true while the active network is
	 * connected or still connecting.
	 */
	private static boolean haveInternet(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Builds the client with the location API and this activity as both callbacks. The request is
	 * prepared right away, so it exists before onStart connects the client and onConnected uses
	 * it.
	 */
	protected synchronized void buildGoogleApiClient() {
		Log.i(TAG, "Building GoogleApiClient");

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
		createLocationRequest();
	}

	/**
	 * Asks for high-accuracy fixes every 20000 ms, accepting them as often as every 10000 ms (half
	 * the interval).
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();

		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

		mLocationRequest
				.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	}

	/**
	 * Registers this activity as the listener, so fixes arrive in onLocationChanged. It must be
	 * called only while the client is connected, which is why onConnected calls it.
	 */
	protected void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	protected void stopLocationUpdates() {
		// It is a good practice to remove location requests when the activity
		// is in a paused or stopped state. Doing so helps battery performance
		// and is especially recommended in applications that request frequent
		// location updates.

		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		}

	}

	/**
	 * Seeds mCurrentLocation with the last known fix only when no fix has arrived yet;
	 * getLastLocation can return null. The seeded fix is not drawn on the map until a later
	 * update.
	 */
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "Connected to GoogleApiClient");
		if (mCurrentLocation == null) {
			mCurrentLocation = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
		}

		if (mRequestingLocationUpdates) {
			startLocationUpdates();
		}

	}

	@Override
	public void onLocationChanged(Location location) {

		// Null fixes are ignored; otherwise the fix replaces the current location and redraws the
		// marker, as broadcast fixes do.
		if (location != null) {
			mCurrentLocation = location;
			MyLog.d(TAG, "get a new location");
			displayLocationOnMap(mCurrentLocation);
		}
	}

	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "Connection suspended");
		// Reconnects at once after a suspension; onConnected then requests the updates again.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
				+ result.getErrorCode());
	}

	/**
	 * Puts a fixed key/value pair into the saved state before the superclass adds its own, so the
	 * bundle always holds at least this one entry.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(
				"WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	private void openAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.title_dialog_off_duty));

		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.message_dialog_off_duty));
		// Only Yes changes state. goToOffDuty stores the shift change, uploads the position, stops
		// location tracking and replaces this screen.
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// change to off duty, stop gps, show on duty view
						goToOffDuty();
					}
				});

		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();

					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Stores shift false and status flag 2 before anything else, so the off-duty state stays saved
	 * even if the upload throws. It then uploads the last position (only when one is known), stops
	 * BackgroundLocationService, opens GoOnDutyActivity and finishes this activity.
	 */
	private void goToOffDuty() {

		mOnShift = false;
		session.setShift(mOnShift);
		session.setStatusFlag(2);

		MyLog.d("MainActivity", "onShift->offShift, set status flag as 2");
		// do off duty
		try {
			doOffDuty();
		} catch (JSONException e) {
			MyLog.d("MainActivity", "do off duty exception");
		}

		// stop location service
		Intent iBackgroundLocationService = new Intent(getApplicationContext(),
				BackgroundLocationService.class);
		getApplicationContext().stopService(iBackgroundLocationService);

		// show off view
		Intent i = new Intent(getApplicationContext(), GoOnDutyActivity.class);
		startActivity(i);

		finish();
	}

	private void setUpMapIfNeeded() {

	}

	LocationManager locationManager;
	String locationProvider;

	/* initialize location service */
	private void initializeLocationManager() {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		locationProvider = locationManager.getBestProvider(criteria, false);
		Location location = locationManager
				.getLastKnownLocation(locationProvider);

		if (location != null) {
			onLocationChanged(location);
		}
	}

	private void displayLocationOnMap(final Location location) {

		// Returns when there is no fix yet or the map view was never created, for example when
		// permission was denied.
		if (!(mCurrentLocation != null && mapView != null)) {
			return;
		}
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				if (mCurrentLocation != null) {
					// The callback reads the mCurrentLocation field rather than the parameter, so
					// it draws the newest fix at the time the map is ready. For example, a fix 300
					// m from the last camera point only moves the marker, while one 600 m away
					// also recentres the camera and makes that point the new baseline.
					double distanceChange = MyTool.distance(
							mCurrentLocation.getLatitude(), mLastDisplayLat,
							mCurrentLocation.getLongitude(), mLastDisplayLng,
							0.0, 0.0);

					if (distanceChange > UPDATE_MAP_DISTANCE_IN_METER) {

						CameraPosition position = new CameraPosition.Builder()
								.target(new LatLng(mCurrentLocation
										.getLatitude(), mCurrentLocation
										.getLongitude()))
								.build();
						// moveCamera
						mapboxMap.moveCamera(CameraUpdateFactory
								.newCameraPosition(position));

						mLastDisplayLat = mCurrentLocation.getLatitude();
						mLastDisplayLng = mCurrentLocation.getLongitude();
					}
					// get icon
					IconFactory iconFactory = IconFactory.getInstance(MainActivity.this);
					Icon icon;
					// The ns flavor draws the pedicabs icon; all other flavors use the car icon.
					if (BuildConfig.FLAVOR.equals("ns")) {
						icon = iconFactory.fromResource(R.drawable.pedicabs);
					} else {
						icon = iconFactory.fromResource(R.drawable.home_caricon);
					}
					// Every annotation is removed before the marker is added, so the map only ever
					// shows one marker, at the latest fix.
					mapboxMap.clear();
					// Add Marker
					mapboxMap.addMarker(new MarkerViewOptions()
							.position(new LatLng(mCurrentLocation.getLatitude(),
									mCurrentLocation.getLongitude()))
							.icon(icon));
				}
			}
		});
	}

	private void initSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.menu);
		// The order in which items are added must match the positions in the click switch below: 0
		// trips, 1 future trips, 2 waybill, 3 dashboard link, 4 status, 5 about, 6 log out.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.menu_item);
		adapter.add(getString(R.string.title_activity_trips));
		adapter.add(getString(R.string.title_activity_future_trips));
		adapter.add(getString(R.string.title_activity_waybill));
		adapter.add(getString(R.string.dashboard));
		adapter.add(getString(R.string.title_activity_status));
		adapter.add(getString(R.string.title_activity_about));
		adapter.add(getString(R.string.log_out));

		// get the menu list
		ListView menuList = (ListView) findViewById(R.id.menu_list);
		menuList.setAdapter(adapter);
		// on selecting a menu item, launch corresponding activity
		menuList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = null;
				switch (position) {
				case 0:
					i = new Intent(getApplicationContext(), TripsActivity.class);
					i.putExtra("isFutureJob", 0);
					break;
				case 1:
					i = new Intent(getApplicationContext(), TripsActivity.class);
					i.putExtra("isFutureJob", 1);
					break;
				case 2:
					i = new Intent(getApplicationContext(),
							WaybillActivity.class);
					break;

				case 3:
					String tripsUrl = session.getTripsUrl();

					Uri uri;
					// A session URL of five characters or fewer is treated as unset, and the trips
					// link from resources is used instead.
					if (tripsUrl.length() > 5) {
						uri = Uri.parse(tripsUrl);
					} else {
						uri = Uri.parse(getResources().getString(
								R.string.tripsLink));
					}

					i = new Intent(Intent.ACTION_VIEW, uri);
					break;

				case 4:
					i = new Intent(getApplicationContext(),
							StatusActivity.class);
					break;
				case 5:
					i = new Intent(getApplicationContext(), AboutActivity.class);
					break;
				case 6:
					// Logout starts no activity, so i stays null and the startActivity below is
					// skipped.
					logoutUser();
					break;
				}
				if (i != null) {
					startActivity(i);
				}
			}
		});

	}

	/**
	 * Sets the title (falling back to the default when the stored one is two characters or fewer),
	 * a menu button with a 50 by 50 pixel icon that opens the sliding menu, and the shift button.
	 */
	private void setCustomActionBar() {

		String title = session.getDriverAppTitle();
		TextView titleTextView = (TextView) findViewById(R.id.actionbarTitle);

		if (title.length() > 2) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText(R.string.title_activity_main);
		}

		Button menuButton = (Button) findViewById(R.id.actionbar_left_button);
		menuButton.setVisibility(View.VISIBLE);

		Drawable img = getApplicationContext().getResources().getDrawable(
				R.drawable.menu);
		img.setBounds(0, 0, 50, 50);
		menuButton.setCompoundDrawables(img, null, null, null);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				menu.showMenu();
			}
		});

		mBtnShift = (Button) findViewById(R.id.actionbar_right_button);

		// Change Shift
		mBtnShift.setVisibility(View.VISIBLE);
		mBtnShift.setText(getString(R.string.btn_off_duty));
		mBtnShift.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// While on shift, the shift button cannot be used during an order: when the
				// session has both an order number and a message the button is hidden instead, and
				// messageHandler also hides it. With no such order the driver is asked to confirm
				// going off duty.
				if (mOnShift == true) {

					// cannot switch onshift-> offshift if there is an ongoing
					// job
					if (session.getOrderNo() != 0
							&& !session.getMessage().equals("")) {
						MyLog.d("MainActivity",
								"there is an ongoing job, cannot change onshift->offShift");
						mBtnShift.setVisibility(View.INVISIBLE);
					} else {
						openAlert();
					}
				} else {
					// This branch turns the shift back on, sets the available flag 0 only when no
					// order is stored, and starts the location service if it is not already
					// running.
					mOnShift = true;
					session.setShift(mOnShift);

					mBtnShift.setVisibility(View.VISIBLE);
					MyLog.d("MainActivity", "offshift->onShift");

					// set driver status as available if no current job;
					int tmpOrderNo = session.getOrderNo();
					String tmpMsg = session.getMessage();

					if (tmpOrderNo == 0 || tmpMsg.equals("")) {
						session.setStatusFlag(0);
						MyLog.d("MainActivity",
								"no current job, set status flag as 0 (available)");
					}

					if (!isMyServiceRunning() == true) {
						Intent iBackgroundLocationService = new Intent(
								getApplicationContext(),
								BackgroundLocationService.class);
						getApplicationContext().startService(
								iBackgroundLocationService);
					}

				}
			}
		});
	}

	/**
	 * Checks whether BackgroundLocationService is running by matching its class name against the
	 * running-service list, which is read without a size limit.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (BackgroundLocationService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same check as isMyServiceRunning, but for PubnubService.
	 */
	private boolean isPubnubServiceRunning() {
		ActivityManager manager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (PubnubService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the passenger id, order number, session and optional meter amount to /api/fare. With
	 * no result or no "data" object nothing changes. Otherwise it marks the job done, clears the
	 * order, stores the fare amounts and driver cash bucket in the session, and opens
	 * FareSummaryViewActivity for prepaid jobs or FareViewActivity for the rest.
	 */
	private void loadFares() {

		mInPayment = true;

		JSONObject data = new JSONObject();

		try {
			data.put("userId", Integer.toString(mJob.getPassengerId()));
			data.put("orderNo", Integer.toString(session.getOrderNo()));
			data.put("session", session.getSession());
			if (mMeterAmount.length() >= 1) {
				data.put("meterAmount", mMeterAmount);
			}

		} catch (JSONException e) {

		}

		// create async http task and execute
		String[] params = new String[3];
		params[0] = "POST";
		params[1] = "/api/fare";
		params[2] = data.toString();
		AsyncHttpMethod task = new AsyncHttpMethod(
				new AsyncHttpMethod.TaskListener() {
					@Override
					public void onFinished(String result) {

						try {
							if (result != null) {

								JSONObject jsonObj = new JSONObject(result);
								JSONObject data = jsonObj.optJSONObject("data");
								// Without a fare the order stays as it is, so End Trip can be tapped again.
								if (data == null) {
									return;
								}

								// The status is set to ARRIVED and the label to jobDone first.
								// clearDisplay then zeroes the order number, message and status in
								// the session, and after it the status flag is set to 1, replacing
								// the 0 or 2 that clearDisplay wrote.
								mOrderStatus = JobStatus.ARRIVED.getCode(); 
								session.setOrderStatus(mOrderStatus);
								mBtnAction.setText(R.string.jobDone);
								
								
								if (MyTool.isShuttle(mJob.getVehicleType())) {
									session.updateDriverInfo(session.getUserName(),
											session.getSession());
								}

								clearDisplay();
								session.setStatusFlag(1);


								// Amounts read without a default become NaN when missing. A reply
								// without tipAmount, for example, stores NaN as the tip and passes
								// NaN to the fare screen; only driverCashBucket and tipPercentage
								// default to 0.
								int orderNo = data.optInt("orderNo");
								double baseAmount = data
										.optDouble("baseAmount");
								double tipAmount = data.optDouble("tipAmount");
								double totalAmount = data
										.optDouble("totalAmount");
								double promotionAmount = data
										.optDouble("promotionAmount");

								session.setBaseAmount((float) baseAmount);
								session.setTipAmount((float) tipAmount);
								session.setPromotionAmount((float) promotionAmount);
								session.setTotalAmount((float) totalAmount);

								Boolean isDispatch = data
										.optBoolean("isDispatch");
								Boolean isPrepaid = data
										.optBoolean("isPrepaid");
								Boolean hasCreditCard = data
										.optBoolean("hasCreditCard");
								double driverCashBucket = data.optDouble(
										"driverCashBucket", 0);
								session.setDriverCashBucket((float) driverCashBucket);
												
								String passengerEmail = data.optString("passengerEmail");
								session.setPassengerEmail(passengerEmail);
								
								// show fare summary if is prepaid;
								if (isPrepaid) {
									// Prepaid jobs only need a summary screen, so only the
									// amounts, order number and passenger email are passed.
									Intent i = new Intent(
											getApplicationContext(),
											FareSummaryViewActivity.class);
									// Put extras into the intent as usual
									i.putExtra("baseAmount",
											baseAmount);
									i.putExtra("tipAmount", tipAmount);
									i.putExtra("baseAmount",
											baseAmount);
									i.putExtra("totalAmount",
											totalAmount);
									i.putExtra("promotionAmount",
											promotionAmount);
									i.putExtra("orderNo", orderNo);
									i.putExtra("isPrepaid", isPrepaid);
									i.putExtra("passengerEmail", passengerEmail);

									startActivity(i);

								} else {
									// Non-prepaid jobs get the extra payment context as well:
									// passenger id and UUID, tip percentage, dispatch and credit
									// card flags, and the driver cash bucket.
									Intent i = new Intent(
											getApplicationContext(),
											FareViewActivity.class);
									
									MyLog.d("FareViewActivity", Integer.toString(mJob.getPassengerId()));
									
									i.putExtra("passengerId", mJob.getPassengerId());
									
									i.putExtra("orderNo", orderNo);
									i.putExtra("passengerUUID",
											data.optString("passengerUUID"));
									i.putExtra("tipPercentage",
											data.optDouble("tipPercentage", 0));
									i.putExtra("baseAmount", baseAmount);
									i.putExtra("tipAmount", tipAmount);
									i.putExtra("baseAmount", baseAmount);
									i.putExtra("totalAmount", totalAmount);
									i.putExtra("promotionAmount",
											promotionAmount);
									i.putExtra("isPrepaid", isPrepaid);
									i.putExtra("isDispatch", isDispatch);
									i.putExtra("hasCreditCard", hasCreditCard);
									i.putExtra("driverCashBucket", driverCashBucket);
									i.putExtra("passengerEmail", passengerEmail);
									startActivity(i);
								}

							}

						} catch (JSONException e) {

						}

					}
				});
		task.execute(params);
	}

	private void endTripAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.end_trip));

		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.end_trip_confirm));
		
		
		//edit text for cacoop cab
		final EditText input = new EditText(this);
        // The number field accepts digits with a decimal point. It is added to the dialog only for
        // the cacoop and elko flavors; pomp and allpro only change the title and message.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("Enter meter amount");
             

        if (BuildConfig.FLAVOR.equals("cacoop") || BuildConfig.FLAVOR.equals("elko")) {
        	
        	alertDialogBuilder.setView(input);
			alertDialogBuilder.setMessage("Are you sure passenger arrived destination? Please enter meter amount.");
		}
        else if (BuildConfig.FLAVOR.equals("pomp")) {
        	
        	alertDialogBuilder.setTitle("End Pomp");
			alertDialogBuilder.setMessage("Are you sure gas is delivered?");
		}
        else if (BuildConfig.FLAVOR.equals("allpro")) {
        	
        	alertDialogBuilder.setTitle("End Trip");
			alertDialogBuilder.setMessage("Are you sure the job is finished?");
		}
        
			
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The meter amount is captured before the end-job message is published, so
						// it is already set when the END_JOB ack makes loadFares send it.
						if (BuildConfig.FLAVOR.equals("cacoop") || BuildConfig.FLAVOR.equals("elko")) {
							mMeterAmount = input.getText().toString();
						}
						
						driverAction(Constants.MSG_DRIVER_END_JOB_INIT);
					}
				});

		alertDialogBuilder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();

					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		
		// getButton works only after show() has created the dialog, which is why this block comes
		// after it. The Yes button starts disabled and the watcher enables it as soon as the field
		// has at least one character.
		if (BuildConfig.FLAVOR.equals("cacoop") || BuildConfig.FLAVOR.equals("elko")) {
			final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			button.setEnabled(false);
			
			
			input.addTextChangedListener(new TextWatcher() {
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	
		            if (input.getText().length() > 0) {
		                button.setEnabled(true);
		            } else {
		                button.setEnabled(false);
		            }
		        }
		        @Override
		        public void afterTextChanged(Editable s) {}
		    });
		        
		}
	}

	/**
	 * The order is cleared only through OK. Dismissing the dialog any other way leaves the
	 * session's order in place until the next refreshPage or server update.
	 */
	private void passengerCancelTripAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.passenger_cancel));

		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.passenger_cancel_msg));
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						clearDisplay();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	private Boolean isScheduledJob(String msg) {

		Boolean isSchedule = false;

		try {
			JSONObject jsonObj = new JSONObject(msg);
			JSONObject data = jsonObj.optJSONObject("data");
			if (data != null) {
				isSchedule = data.optBoolean("isScheduledJob", false);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isSchedule;
	}

	/**
	 * Returns 0 on devices with a permanent menu key or a hardware back key. Otherwise it looks up
	 * the framework's navigation-bar dimension by name, and returns 0 when the lookup gives no id.
	 */
	public int getNavBarHeight(Context c) {
		int result = 0;
		boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		if (hasMenuKey || hasBackKey) {
			// do nothing
		} else {
			// navigation bar available
			Resources resources = getResources();

			int orientation = getResources().getConfiguration().orientation;

			int resourceId = 0;

			// Tablets in landscape use navigation_bar_height_landscape, while phones in landscape
			// use navigation_bar_width, since there the bar sits at the side.
			if (isTablet(c)) {
				resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
						: "navigation_bar_height_landscape", "dimen", "android");
			} else {
				resourceId = resources
						.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
								: "navigation_bar_width", "dimen", "android");
			}

			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}

		}
		return result;
	}

	/**
	 * A large or xlarge screen-layout size class counts as a tablet.
	 */
	private boolean isTablet(Context c) {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	
	/**
	 * Logging out the user
	 */
	public void logoutUser() {
		// Removes the device's push registrations first, then posts the logout. onLogoutSuccess
		// runs for every outcome shown: a 200, any other success status, and both failure
		// overloads, so the local session is ended even when the server call fails.
		MyLog.d("logout", "111");
		
		gcmRemoveAllChannels();
		
		RequestParams params = new RequestParams();

		params.put("userName", session.getUserName());
		params.put("session", session.getSession());

		MyLog.d("logout userName:", session.getUserName());
		MyLog.d("logout session:", session.getSession());

		PriravexRestClient.post("api/logout", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if (statusCode == 200) {

							MyLog.d("logout", "222");
							session.onLogoutSuccess(getApplicationContext());

						} else {
							MyLog.d("logout", "333");
							session.onLogoutSuccess(getApplicationContext());
						}
					}

					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {
						MyLog.d("logout", "error:" + errorResponse);
						session.onLogoutSuccess(getApplicationContext());
					}

					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						MyLog.d("logout", "error1:" + responseString);
						session.onLogoutSuccess(getApplicationContext());
					}
				});

	}

	private void onLogoutFailure(JSONObject errorMsg) {

		Toast.makeText(this, errorMsg.toString(), Toast.LENGTH_LONG).show();

	}

	/* GCM section */

	public static String REG_ID;

	/**
	 * Needs both a registration id and a PubNub client. It shows a toast when the id is empty and
	 * only logs when PubNub is not set up.
	 */
	private void gcmRemoveAllChannels() {

		if (TextUtils.isEmpty(REG_ID)) {
			Toast.makeText(
					getApplicationContext(),
					"GCM Registration id not set. Register to GCM and try again.",
					Toast.LENGTH_LONG).show();
		} else {
			if (pubnub == null) {
				MyLog.d("GCM REMOVE : ", "pubnub not initilized yet");
			} else {
				pubnub.removeAllPushNotificationsFromDeviceWithPushToken()
						.deviceId(REG_ID).pushType(PNPushType.GCM)
						.async(new PNCallback<PNPushRemoveAllChannelsResult>() {
							@Override
							public void onResponse(PNPushRemoveAllChannelsResult result, PNStatus status) {
								MyLog.d("GCM REMOVE ALL : ", String.valueOf(status.isError()));
							}
						});
			}
		}

	} // end gcmRemov

	private void gcmRemoveChannel(String channel) {

		if (pubnub == null) {
			MyLog.d("GCM REMOVE : ", "pubnub not initilized yet");
		} else {

			pubnub.removePushNotificationsFromChannels()
					.deviceId(REG_ID)
					.channels(Arrays.asList(channel))
					.pushType(PNPushType.GCM)
					.async(new PNCallback<PNPushRemoveChannelResult>() {
						@Override
						public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {
						}
					});
		}

	} // end gcmRemove

	/**
	 * Links the stored GCM registration id to the channel, so PubNub sends push notifications for
	 * that channel to this device. The callback ignores the result.
	 */
	private void gcmAddChannel(String channel) {

		if (pubnub == null) {
			MyLog.d("GCM ADD : ", "pubnub not initilized yet");
		} else {
			MyLog.d("GCM ADD REG_ID: ", REG_ID);

			pubnub.addPushNotificationsOnChannels()
					.pushType(PNPushType.GCM)
					.channels(Arrays.asList(channel))
					.deviceId(REG_ID)
					.async(new PNCallback<PNPushAddChannelResult>() {
						@Override
						public void onResponse(PNPushAddChannelResult result, PNStatus status) {
						}
					});
		}

	} // end gcmAddChanel

	private void gcmUnregister() {

	} // end gcm Unreg

	/**
	 * Reuses the registration id stored in the session when there is one. Otherwise registration
	 * runs in the background, so the "successfully registered" log line runs before it completes
	 * and may print an empty id. It returns null only when the sender id is empty.
	 */
	private String gcmRegister() {

		gcm = GoogleCloudMessaging.getInstance(this);

		if (TextUtils.isEmpty(SENDER_ID)) {
			Toast.makeText(getApplicationContext(), "GCM Sender ID not set.",
					Toast.LENGTH_LONG).show();

			return null;
		} else {

			// Check if regid already presents
			REG_ID = session.getGCMRegId();

			if (TextUtils.isEmpty(REG_ID)) {

				registerInBackground();

				Log.d("RegisterActivity",
						"registerGCM - successfully registered with GCM server - regId: "
								+ REG_ID);
			} else {

				Log.d("RegisterActivity", "RegId already available. RegId: "
						+ REG_ID);
			}

			return REG_ID;
		}

	} // end gcmRegister

	/**
	 * gcm.register blocks, so it runs in doInBackground. A new id is saved to the session and the
	 * session channel is added for push from that same background thread. An IOException is only
	 * logged, and the empty stored id makes the next gcmRegister try again.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {

					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}

					REG_ID = gcm.register(SENDER_ID);

					Log.d("RegisterActivity",
							"registerInBackground - regId: " + REG_ID);

					msg = "Device registered, registration ID=" + REG_ID;

					// Save the regid - no need to register again.
					session.setGCMRegId(REG_ID);
					gcmAddChannel(session.getChannel());

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();

					Log.d("RegisterActivity", "Error: " + msg);
				}

				Log.d("RegisterActivity", "AsyncTask completed: " + msg);

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("RegisterActivity", "Registered with GCM Server. " + msg);
			}
		}.execute(null, null, null);
	}// end register in background

	/**
	 * Runs on every resume and refreshes the stored profile and vehicle data. It acts only on a
	 * reply with code 1 and a data object, and every missing field takes the default given to its
	 * opt call.
	 */
	private void doUserInfo() {

		RequestParams params = new RequestParams();

		params.put("userName", session.getUserName());
		params.put("session", session.getSession());

		Log.d("Vehicle Type update", "start");
		PriravexRestClient.post("api/userInfo", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject rlt) {

						if (rlt != null) {
							Log.d("Vehicle Type update", "1111");
							int code = rlt.optInt("code", -1);
							JSONObject data = rlt.optJSONObject("data");

							if (code == 1 && data != null) {
								Log.d("Vehicle Type update", "2222");

								String email = data.optString("userEmail", "");
								int organizationId = data.optInt(
										"organizationId", 0);
								String organizationName = data.optString(
										"organizationName", "");
								String organizationPhoto = data.optString(
										"organizationPhoto", "");
								int userId = data.optInt("userId", 0);
								String userRole = data.optString("userRole", "");
								String fname = data.optString("firstName", "");
								String lname = data.optString("lastName", "");
								int status = data.optInt("status", 0);
								String userPhoto = data.optString("photo", "");
								String userPhone = data.optString("phone", "");
								String vehiclePhone = data.optString("vehiclePhone", "");
								String userPhoneType = data.optString("phoneType", "");
								
								String licenseNum = data.optString(
										"driverLicenseNumber", "");
								String plan = data.optString("plan", "");
								String channel = data.optString("channel", "");
								int vehicleId = data.optInt("vehicleId", 0);
								int vehicleType = data.optInt("vehicleType", 0);

								// get vehicle info

								String make = data.optString("make", "");
								String model = data.optString("model", "");
								String year = data.optString("year", "");
								String licensePlate = data.optString(
										"licensePlate", "");
								// doors and maxPassengers default to 2 and currentPassengers to 0
								// when the reply leaves them out.
								int doors = data.optInt("doors", 2);
								int maxPassengers = data.optInt(
										"maxPassengers", 2);
								int currentPassengers = data.optInt(
										"currentPassengers", 0);
								String vehiclePhoto = data.optString(
										"vehiclePhoto", "");

								String vehicleTypeName = data.optString(
										"vehicleTypeName", "");

								Log.d("Vehicle Type update", "New type: "
										+ vehicleType);

								JSONArray jobQueue = data
										.optJSONArray("jobQueue");

								// A missing job queue is stored as an empty string rather than
								// "[]".
								String jobQueueStr = "";

								if (jobQueue != null) {

									jobQueueStr = jobQueue.toString();

								}

								session.updateLoginSession(email,
										organizationId, organizationName,
										organizationPhoto, userId, userRole,
										fname, lname, userPhoto, userPhone, vehiclePhone, userPhoneType,
										licenseNum, plan, channel, vehicleId,
										vehicleType, vehiclePhoto,
										vehicleTypeName, jobQueueStr,
										maxPassengers, currentPassengers);

								session.saveVehicleInfo(make, model, year,
										licensePlate);

							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (throwable != null) {
							throwable.printStackTrace();
						}

						Log.d("Vehicle Type update", "failure");
					}
				});
	}

	/**
	 * Uploads one final position with status 2 before going off duty, and only when a fix is
	 * known. Without one, nothing is sent and no exception is thrown.
	 */
	private void doOffDuty() throws JSONException {
		MyLog.d("DRIVER", "doOffDuty");
		if (mCurrentLocation != null) {
			MyLog.d("DRIVER", "doOffDuty  11");
			// upload current location before off duty
			JSONObject data = new JSONObject();

			// The coordinate array is longitude first, then latitude.
			JSONArray loc = new JSONArray();

			loc.put(mCurrentLocation.getLongitude());
			loc.put(mCurrentLocation.getLatitude());

			data.put("loc", loc);
			data.put("organizationId", session.getOrganizationId());
			data.put("userId", session.getUserId());
			data.put("driverName", session.getName());
			data.put("channel", session.getChannel());
			data.put("status", 2);
			data.put("session", session.getSession());
			data.put("time", mCurrentLocation.getTime());
			data.put("alt", mCurrentLocation.getAltitude());
			data.put("spd", mCurrentLocation.getSpeed());
			data.put("acc", mCurrentLocation.getAccuracy());
			data.put("pro", mCurrentLocation.getProvider());

			PriravexRestClient.postJson("api/pos", data,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject rlt) {

							// mCurrentLocation is read when the response arrives, so the log shows
							// the fix at that moment.
							MyLog.d("DRIVER",
									"successfully uploaded position: "
											+ mCurrentLocation
											+ rlt.toString());

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {

							MyLog.d("DRIVER",
									"failed to upload location: "
											+ throwable.getMessage());

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {

							super.onFailure(statusCode, headers,
									responseString, throwable);

							Log.d("Failed: ", "" + statusCode);
							Log.d("Error : ", "" + throwable);
						}
					});
		}
	}

	// *************** timer ********************

	int passedSeconds;
	/**
	 * Counts the waiting time at the pickup; created in reScheduleTimer and cancelled on the
	 * start-trip acknowledgement and in clearDisplay.
	 */
	Timer timer;
	TimerTask timerTask;

	/**
	 * Created on the main thread, so the label can be updated from the Timer thread's messages.
	 * Only minutes and seconds are shown and minutes wrap at 60. For example, 125 seconds shows
	 * "(Waiting 02 : 05)", and 3725 seconds also shows "02 : 05".
	 */
	private Handler updateLabel = new Handler() {
		public void handleMessage(Message msg) {
			int s = passedSeconds % 60;
			int m = (passedSeconds / 60) % 60;
			int h = passedSeconds / (60 * 60);
			mBtnAction.setText(String.format("%s (Waiting %02d : %02d)",
					getResources().getString(R.string.startTrip), m, s));
		}
	};

	/**
	 * Starts a fresh Timer whose task runs at once and then every 1000 ms. Because the counter is
	 * increased before the message is sent, the first label shows 00 : 01 after passedSeconds was
	 * set to 0.
	 */
	public void reScheduleTimer() {

		timer = new Timer();
		timerTask = new myTimerTask();

		timer.schedule(timerTask, 0l, 1000l);
	}

	/**
	 * Each run adds one second and asks updateLabel to redraw the button on the main thread.
	 */
	private class myTimerTask extends TimerTask {
		@Override
		public void run() {

			passedSeconds++;
			updateLabel.sendEmptyMessage(0);
		}
	}

}
