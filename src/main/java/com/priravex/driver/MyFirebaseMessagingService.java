/*
 * Receives Firebase Cloud Messaging pushes and acts on driver job events. onMessageReceived parses
 * the "body" entry of the data payload as JSON and hands it to onDispatchJob. That method only
 * logs messages keyed "aps", "pn_apns" or "pn_gcm". For any other message it builds a Job from
 * "data" and branches on "code": it changes the order state kept in SessionManager, opens
 * IncomingJobActivity or NotificationActivity, or rebroadcasts unhandled codes inside the app.
 * mSessionMgr is created in onCreate, which Android runs before delivering any message.
 */
package com.priravex.driver;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priravex.driver.model.Job;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static final int NOTIFICATION_ID = 1;

    /**
     * Holds the driver's shift, login and current-order state that the dispatch rules read and
     * clear; set once in onCreate.
     */
    private SessionManager mSessionMgr;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MyApp", "Calling OnCreate()");
        mSessionMgr = new SessionManager(getApplicationContext());
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            try {
                // Only the "body" entry of the data map is read. Text that fails to parse throws
                // JSONException, which the empty catch swallows, so that message is dropped
                // without any dispatch.
                JSONObject jsonObj = new JSONObject(remoteMessage.getData().get("body").toString());
                onDispatchJob(jsonObj);
            } catch (JSONException e) {
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged; it never reaches onDispatchJob.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Hands the whole message JSON, not just the job, to IncomingJobActivity as a string extra.
     * NEW_TASK is needed because the launch comes from a Service context, and SINGLE_TOP makes an
     * instance already on top receive the intent instead of stacking a second copy.
     */
    public void displayAndUpdateJob(JSONObject obj) {
        Intent intent = new Intent(this, IncomingJobActivity.class);

        intent.putExtra(Constants.JOB_JSON_STRING, obj.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens NotificationActivity with the text and button label to show. The flags are the same as
     * in displayAndUpdateJob, for the same reasons.
     */
    public void notifyActivity(String msg, String buttonTitle) {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra(Constants.NOTIFICATION_STRING, msg);
        intent.putExtra(Constants.NOTIFICATION_BUTTON_TITLE, buttonTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Broadcasts the event with action "com.priravex.driver". setPackage limits delivery to
     * receivers in this app. The receiver reads the order number and code from the extras, and the
     * raw JSON is attached only when obj is non-null.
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
     * Routes one message by its keys, checked in order: "aps", then "pn_apns", then "pn_gcm". A
     * message with any of these is only logged. Only a message with none of them reaches the
     * code-based handling below.
     */
    private void onDispatchJob(JSONObject obj) {
        if (obj != null) {
            MyLog.d("driverApp onDispatchJob:", obj.toString());

            // optString gives "" for a missing key, so the length test below is what decides
            // whether "aps" is present.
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
                        // optInt returns 0 when "code" is missing or not numeric, so such a
                        // message is compared against the constants as code 0.
                        int msgCode = obj.optInt("code");
                        // When "data" is absent or is not an object, for example the plain string
                        // sent with the kick-off code, an empty Job is used so the getters below
                        // still have a receiver.
                        Job job = obj.optJSONObject("data") != null ? new Job(obj.optJSONObject("data")) : new Job();
                        boolean isShuttleMode = MyTool.isShuttle(job.getVehicleType());

                        if (isShuttleMode == true) {

                            // code 4: job cancelled by the passenger
                            if (msgCode == Constants.MSG_PASSENGER_CANCEL) {
                                // Order state is cleared only when the cancelled order is the
                                // current one. The driver info refresh and the on-screen notice
                                // happen for every shuttle cancel.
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
                                // For a shuttle job, any other message about the order that is
                                // already current is ignored. A repeated new-job message for that
                                // order therefore never reopens the incoming screen.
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

                            // The checks run in a fixed order: on shift, then logged in (a user id
                            // of 0 counts as logged out), then no ongoing message, then the
                            // current-job test.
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

                                    // The job is shown if it is scheduled, is a shuttle, or the
                                    // driver has no order (0) or no session message. For example,
                                    // nOrderNo 57 with an empty message is shown. nOrderNo 57 with
                                    // a non-empty message, not scheduled and not a shuttle, is
                                    // dropped.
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
                            // Here "data" is read as text naming the other device, and falls back
                            // to "Unknown Device" when the key is missing.
                            String msg = "Your driver account is logged in with another device " + data + ". If this is not your device, please reset your driver password.";
                            notifyActivity(msg, getResources().getString(R.string.ok));
                            // The notice is started before logout, so the driver sees why the
                            // session ended.
                            mSessionMgr.onLogoutSuccess(getApplicationContext(), msg);
                        } else if (msgCode == Constants.GPS_RESET) {
                            // code 22: restart GPS
                            notifyActivity(getResources().getString(R.string.msg_networking_lost), getResources().getString(R.string.msg_networking_button_title));
                            // The fallback text is what onRestartGPS receives when the message
                            // carries no "data".
                            String data = obj.optString("data", "GPS lost, restart");

                            mSessionMgr.onRestartGPS(getApplicationContext(), data);

                        } else if (msgCode == Constants.MSG_PASSENGER_CANCEL) {
                            // Unlike the shuttle branch, this clears the session job without
                            // checking the order number. A shuttle cancel ends in the block above.
                            mSessionMgr.setOrderNo(0);
                            mSessionMgr.setMessage("");
                            mSessionMgr.setOrderStatus(0);

                            int orderNo = job.getOrderNo();

                            String msg = getString(R.string.passenger_cancel) + "\nOrder No:" + orderNo;
                            notifyActivity(msg, getResources().getString(R.string.ok));
                        } else {
                            int orderNo = job.getOrderNo();
                            // Every remaining code, including unknown ones, goes to in-app
                            // receivers with the full JSON so screens can react to it.
                            notifyMessage(orderNo, msgCode, obj);

                            Log.i("PUBNUB info", obj.toString());
                        }
                    }
                }

            }
        }
    }

}
