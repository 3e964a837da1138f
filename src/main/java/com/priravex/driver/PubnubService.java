/*
 * Keeps a PubNub subscription to the driver's channel alive and runs each incoming message through
 * the same code-based job handling as the push path. onCreate builds the SessionManager, takes a
 * partial wake lock and registers a connectivity receiver. onStartCommand builds the PubNub
 * client, attaches the listener and subscribes. onDestroy unsubscribes, destroys the client and
 * releases both the lock and the receiver. The client sits in a static field shared by getPubnub,
 * the connectivity receiver and the listener setup, so it outlives any one service instance within
 * the process. mSessionMgr must be set in onCreate before onStartCommand reads the channel from
 * it.
 */
package com.priravex.driver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNLogVerbosity;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.priravex.driver.model.Job;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PubnubService extends Service {
    /**
     * This is static so getPubnub can hand the client to other classes. It stays null until
     * onStartCommand first runs.
     */
    private static PubNub pubnub;

    /**
     * Read from the session each time the client is rebuilt, so the subscription follows whatever
     * channel the session holds at that start.
     */
    private String channel;
    /**
     * Created in onCreate. Supplies the channel and all the order, shift and login state the
     * dispatch rules read and change.
     */
    private SessionManager mSessionMgr;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives connectivity broadcasts
     * only while the service exists.
     */
    MyBroadcastReceiver myReceiver = new MyBroadcastReceiver();
    /**
     * Held from onCreate until onDestroy. Being non-null is also what gates the whole teardown in
     * onDestroy.
     */
    PowerManager.WakeLock wl = null;


    private void notifyUser(Object message) {
        Log.i("pubnub Received msg : ", (String) message);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky restart delivers a null intent. The client is then built only when the restarted
        // process has none.
        if (intent != null || pubnub == null) {
            channel = mSessionMgr.getChannel();

            PNConfiguration pnConfiguration = new PNConfiguration();
            pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
            pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
            // The origin host comes from a string resource. The publish and subscribe keys set
            // just above pair the client with one PubNub keyset.
            pnConfiguration.setOrigin(getString(R.string.pubnub_origin)).setSecure(false);
            // BODY verbosity makes the SDK log HTTP requests and responses with their bodies.
            pnConfiguration.setLogVerbosity(PNLogVerbosity.BODY);

            // Each non-null start closes the previous client, then builds a new client and a new
            // listener in the static reference.
            if (pubnub != null) {
                pubnub.unsubscribeAll();
                pubnub.destroy();
            }
            pubnub = new PubNub(pnConfiguration);

            // A new listener is created per build. The pubnub parameter of each callback is the
            // client that raised the event, which shadows the static field.
            SubscribeCallback subscribeCallback = new SubscribeCallback() {
                @Override
                public void status(PubNub pubnub, PNStatus status) {
                    // Unexpected disconnects and timeouts trigger a reconnect on the reporting
                    // client. Every other status category is only logged.
                    if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                        pubnub.reconnect();
                    } else if (status.getCategory() == PNStatusCategory.PNTimeoutCategory) {
                        pubnub.reconnect();
                    } else {
                        Log.i("PUBNUB status", status.toString());
                    }
                }

                @Override
                public void message(PubNub pubnub, PNMessageResult message) {
                    Log.e("pubnub message", message.getMessage().toString());

                    try {
                        // The SDK's message object is turned back into text and reparsed with
                        // org.json. Anything that fails to parse is dropped by the empty catch.
                        JSONObject jsonObj = new JSONObject(message.getMessage().toString());
                        onDispatchJob(jsonObj);
                    } catch (JSONException e) {
                    }

                }

                @Override
                public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                }
            };

            // The listener is attached before subscribe runs, so messages from the start of the
            // subscription reach it.
            pubnub.addListener(subscribeCallback);
            // Subscribes to exactly one channel, the one read from the session above.
            pubnub.subscribe().channels(Arrays.asList(channel)).execute();

            Log.i("PUBNUB", "channel : " + channel);
        }

        // START_STICKY asks Android to recreate the service after its process is killed. That
        // restart is the null-intent case handled at the top of this method.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSessionMgr = new SessionManager(getApplicationContext());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running with the screen off, so subscribe callbacks
        // keep arriving.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SubscribeAtBoot");

        if (wl != null) {
            // Acquired with no timeout. It is released only in onDestroy.
            wl.acquire();
            Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
        }

        // Registered at runtime for CONNECTIVITY_ACTION. Each network change then asks the client
        // to reconnect.
        registerReceiver(myReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // wl is non-null only after onCreate, and it is set to null at the end here. A second
        // onDestroy call therefore skips the unregister and release, which would otherwise throw
        // on an already unregistered receiver or an already released lock.
        if (wl != null) {
            unregisterReceiver(myReceiver);
            if (pubnub != null) {
                pubnub.unsubscribeAll();
                pubnub.destroy();
            }
            wl.release();
            Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
            wl = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service runs only as a started service.
        return null;
    }

    /**
     * Returns the client built by the latest rebuilding onStartCommand, or null before any build
     * in this process.
     */
    public static PubNub getPubnub() {
        return pubnub;
    }

    // Reconnects PubNub whenever connectivity changes
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // There is no client until onStartCommand has built one. It runs on any connectivity
            // change, including loss of the network.
            if (pubnub != null) {
                pubnub.reconnect();
            }
        }

    }

    /**
     * Sends the whole message JSON to IncomingJobActivity. NEW_TASK is required because the launch
     * comes from a Service, and SINGLE_TOP routes the intent to an instance already on top.
     */
    public void displayAndUpdateJob(JSONObject obj) {
        Intent intent = new Intent(this, IncomingJobActivity.class);

        intent.putExtra(Constants.JOB_JSON_STRING, obj.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows a message with one button in NotificationActivity, started from the service context
     * with the same flags as above.
     */
    public void notifyActivity(String msg, String buttonTitle) {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra(Constants.NOTIFICATION_STRING, msg);
        intent.putExtra(Constants.NOTIFICATION_BUTTON_TITLE, buttonTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Broadcasts the order number, the code and, when present, the JSON under action
     * "com.priravex.driver", limited by setPackage to this app's receivers.
     */
    public void notifyMessage(int orderNo, int messageType, JSONObject obj) {
        Intent i = new Intent("com.priravex.driver");
        i.setPackage(getPackageName());
        i.putExtra("orderNo", orderNo);
        i.putExtra("code", messageType);

        if (obj != null) {
            i.putExtra(Constants.JOB_JSON_STRING, obj.toString());

        }

        sendBroadcast(i);
    }

    /**
     * Only messages with no "aps", "pn_apns" or "pn_gcm" key get past the logging branches to the
     * code handling.
     */
    private void onDispatchJob(JSONObject obj) {
        if (obj != null) {
            MyLog.d("driverApp onDispatchJob:", obj.toString());

            String aps = obj.optString("aps");

            if (aps != null && aps.length() > 0) {
                MyLog.d("driverApp receive push notification:", aps);

            } else {

                JSONObject pn_apns = obj.optJSONObject("pn_apns");

                if (pn_apns != null) {
                    MyLog.d("driverApp receive ios push notification:", pn_apns.toString());

                } else {

                    JSONObject pn_gcm = obj.optJSONObject("pn_gcm");

                    if (pn_gcm != null) {
                        MyLog.d("driverApp receive GCM push notification:", pn_gcm.toString());

                    } else {
                        // A missing or non-numeric "code" reads as 0.
                        int msgCode = obj.optInt("code");
                        // A non-object or missing "data" yields an empty Job, so the getters below
                        // still work.
                        Job job = obj.optJSONObject("data") != null ? new Job(obj.optJSONObject("data")) : new Job();
                        boolean isShuttleMode = MyTool.isShuttle(job.getVehicleType());

                        if (isShuttleMode == true) {

                            // code 4: job cancelled by the passenger
                            if (msgCode == Constants.MSG_PASSENGER_CANCEL) {
                                // Only a cancel for the current order clears session order state.
                                // The info refresh and the notice run for any shuttle cancel,
                                // which ends handling here.
                                if (mSessionMgr.getCurrentOrderNo() == job.getOrderNo()) {
                                    mSessionMgr.setCurrentOrderNo(0);
                                    mSessionMgr.setOrderNo(0);
                                    mSessionMgr.setMessage("");
                                    mSessionMgr.setOrderStatus(0);
                                }

                                mSessionMgr.updateDriverInfo(mSessionMgr.getUserName(), mSessionMgr.getSession());
                                String msg = getString(R.string.passenger_cancel) + "\nOrder No:" + job.getOrderNo();
                                notifyActivity(msg, getResources().getString(R.string.ok));
                                return;

                            } else {
                                // Other shuttle messages about the current order are dropped, so
                                // repeats of an accepted shuttle job do not reopen the incoming
                                // screen.
                                if (mSessionMgr.getCurrentOrderNo() == job.getOrderNo()) {
                                    return;
                                }
                            }
                        }

                        // code 2: new job dispatched
                        if (msgCode == Constants.MSG_NEW_EHAIL) {
                            int orderNo = job.getOrderNo();
                            Boolean isScheduledJob = job.getIsScheduledJob();

                            MyLog.d("driverApp", "a new ehail orderNo:" + orderNo);

                            // The new job is shown only when the driver is on shift, has a
                            // non-zero user id and has no ongoing message.
                            if (mSessionMgr.getShift() == false) {
                                MyLog.d("driverApp", "the driver is off shift now, disregard the message!");
                            } else if (mSessionMgr.getUserId() == 0) {
                                MyLog.d("driverApp", "the driver is not logged in");
                            } else {
                                if (mSessionMgr.getHasOngoingMessage()) {
                                    MyLog.d("driverApp", "the driver has ongoing message");
                                } else {
                                    int nOrderNo = mSessionMgr.getOrderNo();
                                    int nCurStatus = mSessionMgr.getOrderStatus();

                                    MyLog.d("driverApp", "driver current job - orderNo:" + nOrderNo + " orderStatus:" + nCurStatus);

                                    String msg = mSessionMgr.getMessage();

                                    MyLog.d("driverApp", "msg=" + msg);

                                    // Example: with a current order 57 and a non-empty session
                                    // message, only a scheduled or shuttle job gets through. With
                                    // order 0 or an empty message, any job does.
                                    if (isScheduledJob == true || isShuttleMode == true || nOrderNo == 0 || msg.equals("")) {
                                        displayAndUpdateJob(obj);
                                    } else {
                                        MyLog.d("driverApp", "the driver is on a job now, disregard the message!");
                                    }
                                }

                            }

                        } else if (msgCode == Constants.KICKOFF_USER) {
                            // code 21: account logged in on another device
                            String data = obj.optString("data", "Unknown Device");
                            String msg = "Your driver account is logged in with another device " + data + ". If this is not your device, please reset your driver password.";
                            notifyActivity(msg, getResources().getString(R.string.ok));
                            // The notice is started first, then the session is logged out with the
                            // same text.
                            mSessionMgr.onLogoutSuccess(getApplicationContext(), msg);
                        } else if (msgCode == Constants.GPS_RESET) {
                            // code 22: restart GPS
                            notifyActivity(getResources().getString(R.string.msg_networking_lost), getResources().getString(R.string.msg_networking_button_title));
                            String data = obj.optString("data", "GPS lost, restart");

                            mSessionMgr.onRestartGPS(getApplicationContext(), data);

                        } else if (msgCode == Constants.MSG_PASSENGER_CANCEL) {
                            // Clears the session's order without comparing order numbers, unlike
                            // the shuttle branch above.
                            mSessionMgr.setOrderNo(0);
                            mSessionMgr.setMessage("");
                            mSessionMgr.setOrderStatus(0);

                            int orderNo = job.getOrderNo();

                            String msg = getString(R.string.passenger_cancel) + "\nOrder No:" + orderNo;
                            notifyActivity(msg, getResources().getString(R.string.ok));
                        } else {
                            int orderNo = job.getOrderNo();
                            // Every other code, including unknown ones, reaches in-app receivers
                            // with the full JSON.
                            notifyMessage(orderNo, msgCode, obj);

                            Log.i("PUBNUB info", obj.toString());
                        }
                    }
                }

            }
        }
    }

}
