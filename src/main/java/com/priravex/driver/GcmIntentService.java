/*
 * Handles push messages and turns them into a system notification that sounds, vibrates and wakes
 * the screen. onHandleIntent sorts each intent by its push message type and passes a code and text
 * to sendNotification. sendNotification builds the notification and, if PubnubService is not found
 * running, starts it. The wakeful intent is completed at the end of every handled intent.
 */
package com.priravex.driver;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Every notification uses this id, so each new one replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 0;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private static final String TAG = "PubnubGcm";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // An intent with no extras produces no notification but still reaches the completion call
        // below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("1", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED_MESSAGES.equals(messageType)) {
                sendNotification("1", "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                Log.i(TAG, "code: " + extras.getString("code"));
                sendNotification(extras.getString("code"), extras.getString("alert"));
            }
        }

        // Called on every path so the wake lock held for this intent is released even when nothing
        // was shown.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String code, String msg) {
        // A message without text, such as one missing "alert", produces no notification, no wake
        // lock and no service check.
        if(msg != null) {
            String title = getString(R.string.notification_title);

            // Code "2" replaces the default title. All other codes keep the string resource.
            if("2".equals(code)){
                title = "GPS Signal Lost";
            }

            mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // The pending intent wraps an empty Intent, so tapping the notification only dismisses
            // it through auto-cancel.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(), 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.black_car_icon)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setVibrate(new long[]{1000,1000,1000,1000,1000})
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setAutoCancel(true)
                    .build();

            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/raw/chime");

            mNotificationManager.notify(NOTIFICATION_ID, notification);

            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            // The timeout makes the wake lock release itself after 15 seconds, so no release call
            // is needed.
            wl.acquire(15000); // time in milliseconds

            // Each notification doubles as a keep-alive that restarts PubnubService if it is not
            // running.
            if(!isPubnubServiceRunning()) {
                Intent pubnubServiceIntent = new Intent(getApplicationContext(), PubnubService.class);
                getApplicationContext().startService(pubnubServiceIntent);
            }
        }
    }

    private boolean isPubnubServiceRunning() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Passing Integer.MAX_VALUE asks for every running service, and each one is matched by
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PubnubService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
