/*
 * Holds one hailed job taken from a server JSON object. fromJSONObject fills each field, using -1
 * or "" for missing keys, and reads userLoc as a two-element array.
 */
package com.priravex.driver.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EHailJob {
    private int orderNo;
    private int orderStatus;
    private String userName;
    private String userPhone;
    private String userLocation;
    /**
     * Starts as [0, 0], and an element keeps 0 if parsing does not reach it.
     */
    private double[] userLoc = new double[2];
    private String orderTime;

    public EHailJob() {
    }

    public static EHailJob fromJSONObject(JSONObject jObj) {
        EHailJob job = new EHailJob();
        job.orderNo = jObj.optInt("orderNo", -1);
        job.orderStatus = jObj.optInt("orderStatus", -1);
        job.userName = jObj.optString("userName", "");
        job.userPhone = jObj.optString("userPhone", "");
        job.userLocation = jObj.optString("userLocation", "");
        job.orderTime = jObj.optString("orderTime", "");
        try {
            // If userLoc is missing or too short, the exception is printed and parsing goes on;
            // for [1.5] the first element is set before the second read throws, giving [1.5, 0].
            job.userLoc[0] = jObj.getJSONArray("userLoc").getDouble(0);
            job.userLoc[1] = jObj.getJSONArray("userLoc").getDouble(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return job;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserLocation() {
        return userLocation;
    }

    /**
     * Returns the internal array itself, so a caller writing to it changes this job.
     */
    public double[] getUserLoc() {
        return userLoc;
    }

    public String getOrderTime() {
        return orderTime;
    }
}
