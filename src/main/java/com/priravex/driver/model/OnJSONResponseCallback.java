/*
 * Single-method callback receiving a success flag and a possibly null JSON body.
 */
package com.priravex.driver.model;

import org.json.JSONObject;

/**
 * Get JSON callback
 */
public interface OnJSONResponseCallback {
    public void onJSONResponse(boolean isSuccess, JSONObject response);
}
