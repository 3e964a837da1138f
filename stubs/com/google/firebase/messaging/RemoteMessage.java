/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging receives messages
 * through the Google Play services app, which no machine here has). A message is built from the
 * delivered intent's extras (a Bundle):
 *   "from"              -> getFrom()
 *   "notification_body" -> getNotification().getBody() (no such key: getNotification() is null)
 *   every other key     -> getData(), values as text.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_NOTIFICATION_BODY = "notification_body";

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    public RemoteMessage(Bundle extras) {
        mFrom = extras.getString(KEY_FROM);
        String body = extras.getString(KEY_NOTIFICATION_BODY);
        mNotification = body != null ? new Notification(body) : null;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!KEY_FROM.equals(key) && !KEY_NOTIFICATION_BODY.equals(key) && value != null) {
                mData.put(key, String.valueOf(value));
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
