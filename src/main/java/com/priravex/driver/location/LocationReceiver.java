/*
 * Handles fused location broadcasts. From each result with a location, it takes the newest fix and
 * makes two uses of it: it posts the fix with the driver's session data to the server, and it
 * rebroadcasts the position in-process under the action "locationUpdate". Broadcasts with no
 * result or no location are ignored.
 */
package com.priravex.driver.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.LocationResult;
import com.priravex.driver.SessionManager;
import com.priravex.driver.util.AsyncHttpMethod;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationReceiver extends WakefulBroadcastReceiver {
    SessionManager sessionMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new SessionManager is built on each broadcast and kept in a field, because
        // saveLocation reads the order queue from it.
        sessionMgr = new SessionManager(context);
        MyLog.d("LocationReceiver:", "onReceive");
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            // A batch can hold several fixes; only the newest is used, and the rest are dropped.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                MyLog.d("latation:", location.toString() + ", channel:" + sessionMgr.getChannel());
                try {
                    // A JSONException from building the payload is swallowed, so nothing is
                    // posted, but the local broadcast below still goes out.
                    saveLocation(sessionMgr.getOrganizationId(), sessionMgr.getUserId(), sessionMgr.getName(),
                            sessionMgr.getChannel(), sessionMgr.getVehicleId(),
                            sessionMgr.getVehicleType(),
                            sessionMgr.getStatusFlag(),
                            sessionMgr.getSession(), location, sessionMgr.getSeats());
                } catch (JSONException e) {
                }
                // Broadcast the location information locally to whoever listens for it.
                Intent localIntent = new Intent("locationUpdate");
                sendLocationBroadcast(localIntent, context, location);
            }
        }
    }

    /**
     * Listeners read the extras latitude, longitude, speed, time (epoch millis) and bearing.
     */
    private void sendLocationBroadcast(Intent localIntent, Context context, Location location ) {
        localIntent.putExtra("latitude", location.getLatitude());
        localIntent.putExtra("longitude", location.getLongitude());
        localIntent.putExtra("speed", location.getSpeed());
        localIntent.putExtra("time", location.getTime());
        localIntent.putExtra("bearing", location.getBearing());
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Builds the JSON body from the session values and the fix. Its loc array is ordered longitude
     * first: latitude 1.3 and longitude 103.8 give "loc":[103.8,1.3].
     */
    private void saveLocation(int organizationId, int userId,
                              String driverName, String channel,
                              int vehicleId,
                              int vehicleType,
                              int statusFlag,
                              String session,
                              Location location, int seats ) throws JSONException {
        JSONObject paramObj = new JSONObject();
        JSONArray locArray = new JSONArray();
        locArray.put(location.getLongitude());
        locArray.put(location.getLatitude());
        paramObj.put("loc", locArray);
        paramObj.put("organizationId", organizationId);
        paramObj.put("userId", userId);
        paramObj.put("driverName", driverName);
        paramObj.put("channel", channel);
        paramObj.put("vehicleId", vehicleId);
        paramObj.put("vehicleType", vehicleType);
        paramObj.put("session", session);
        paramObj.put("time", location.getTime());
        paramObj.put("alt", location.getAltitude());
        paramObj.put("spd", location.getSpeed());
        paramObj.put("acc", location.getAccuracy());
        paramObj.put("pro", location.getProvider());
        paramObj.put("status", statusFlag);
        paramObj.put("seats", seats);
        // For shuttles, the stored order queue is parsed as a JSON array; a parse failure throws
        // out of this method before any request is made.
        if (MyTool.isShuttle(vehicleType)) {
            JSONArray jsonArray = new JSONArray(sessionMgr.getOrderNoQueue());
            paramObj.put("jobQueue", jsonArray);
        }
        // AsyncHttpMethod takes its parameters as [method, path, body], and shuttles post to
        // /api/pos1 instead of /api/pos.
        String[] posParamArray = new String[3];
        posParamArray[0] = "POST";
        if (MyTool.isShuttle(vehicleType))
            posParamArray[1] = "/api/pos1";
        else
            posParamArray[1] = "/api/pos";
        posParamArray[2] = paramObj.toString();
        // The server's reply is ignored.
        AsyncHttpMethod locationToServer = new AsyncHttpMethod(new AsyncHttpMethod.TaskListener() {
            @Override
            public void onFinished(String result) {
            }
        });
        locationToServer.execute(posParamArray);
    }
}
