/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging receives
 * messages through the Google Play services app, which no machine here has). A delivery is an
 * intent started at the service (startService, action com.google.firebase.MESSAGING_EVENT or
 * none) whose extras are the message (keys: see RemoteMessage). onStartCommand turns them into a
 * RemoteMessage and calls onMessageReceived at once, on the thread that runs onStartCommand (the
 * main thread; the real service uses a worker thread), then stops the service when no other
 * delivery is pending.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            onMessageReceived(new RemoteMessage(extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
