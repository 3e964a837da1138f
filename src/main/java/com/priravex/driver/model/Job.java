/*
 * Builds a driver-side job record from one server JSON object, filling missing fields with
 * defaults and composing pickup and drop-off address strings, then exposes the values through
 * getters. updateServer sends a status change for this job's order number as a PUT request and
 * reports the outcome through an OnJSONResponseCallback. The numeric status code sent comes from
 * the JobStatus enum. driverId, passengerPhone, passengerPhoto and destAddr can be replaced after
 * parsing through their setters. driverId is read when updateServer runs, so any replacement must
 * happen before that call.
 */
package com.priravex.driver.model;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.PriravexRestClient;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job {
    private int driverId;
    private int orderNo;
    private int orderStatus;
    private int passengerId;
    private int vehicleType;
    private int passengerNumber;
    private String vehicleName;
    private boolean isDispatch;
    private boolean isScheduledJob;
    private String passengerName;
    private String passengerUserName;
    private String passengerCountryPhoneCode;
    private String passengerPhone;
    private String passengerLocalPhone;
    private String passengerPhoto;
    private String recipientName;
    private String recipientPhone;
    private String pickupAddr;
    private String pickupLandmark;
    private String info;
    private String agencyAccount;
    private String destAddr;
    private boolean isRoundTrip;
    private boolean isPrepaid;
    /**
     * Two-slot array filled from "passengerLoc" in index order 0 then 1; it starts at 0.0, 0.0 and
     * keeps those values when the JSON has no usable pair.
     */
    private double[] pickupLoc = new double[2];
    /**
     * Shorter pickup text, normally "city, state", but the whole passengerLocation string for
     * non-dispatch jobs that have neither street nor city.
     */
    private String displayPickupAddr;

    /**
     * Times are kept as the server's raw strings, empty when absent; nothing here parses them.
     */
    private String orderTime;
    private String pickupTime;
    private String arriveTime;
    private double totalAmount;
    /**
     * Raw array from "dependents", which optJSONArray leaves null when the key is absent or not an
     * array, so callers must check before iterating.
     */
    private JSONArray dependents;

    private int updateServerCode;

    public Job() {
        this.destAddr = "";
    }

    /**
     * Every lookup uses an opt* call, so a missing or unparsable key gives a default instead of an
     * exception. orderNo and orderStatus default to -1, driverId, passengerId and vehicleType to
     * 0, passengerNumber to 1, and strings to "".
     */
    public Job(final JSONObject jObj) {
        this.destAddr = "";
        this.orderNo = jObj.optInt("orderNo", -1);
        this.isDispatch = jObj.optBoolean("isDispatch");
        this.isScheduledJob = jObj.optBoolean("isScheduledJob");
        this.driverId = jObj.optInt("driverId", 0);
        this.passengerId = jObj.optInt("passengerId", 0);
        this.orderStatus = jObj.optInt("orderStatus", -1);
        this.vehicleType = jObj.optInt("vehicleType", 0);
        this.vehicleName = jObj.optString("vehicleName", "");
        this.passengerName = jObj.optString("passengerName", "");
        this.passengerUserName = jObj.optString("passengerUserName", "");
        this.passengerPhone = jObj.optString("passengerPhone", "");
        this.passengerLocalPhone = jObj.optString("passengerLocalPhone", "");
        this.passengerCountryPhoneCode = jObj.optString("passengerCountryPhoneCode", "");
        this.passengerPhoto = jObj.optString("passengerPhoto", "");
        this.info = jObj.optString("info", "");
        this.agencyAccount = jObj.optString("agencyAccount", "");
        this.recipientName = jObj.optString("recipientName", "");
        this.recipientPhone = jObj.optString("recipientPhone", "");
        String addr = jObj.optString("pickupAddress", "");
        String city = jObj.optString("pickupCity", "");
        String state = jObj.optString("pickupState", "");
        String dest = jObj.optString("dropoffAddress", "");
        String destCity = jObj.optString("dropoffCity", "");
        String destState = jObj.optString("dropoffState", "");
        this.dependents = jObj.optJSONArray("dependents");


        // Joined unconditionally, so empty parts leave bare separators: street "12 Main", city "",
        // state "NY" gives "12 Main, , NY". The branches below may replace it.
        this.pickupAddr = addr + ", " + city + ", " + state;
        this.passengerNumber = jObj.optInt("passengerNumber", 1);
        // Dispatch jobs always display city and state and never fall back to passengerLocation,
        // even when every address part is empty, which displays just ", ". isRoundTrip is read
        // only in this branch, so it stays false for non-dispatch jobs.
        if (this.isDispatch) {
            this.isRoundTrip = jObj.optBoolean("isRoundTrip", false);
            // isPrepaid is read again, with the same default, at the end of the constructor, so
            // that later read sets it for every kind of job.
            this.isPrepaid = jObj.optBoolean("isPrepaid", false);
            this.displayPickupAddr = String.format("%s, %s", jObj.optString("pickupCity", ""), jObj.optString("pickupState", ""));
        } else if (addr.length() == 0 && city.length() == 0) {
            this.pickupAddr = jObj.optString("passengerLocation", "");
            this.displayPickupAddr = this.pickupAddr;
        } else {
            this.displayPickupAddr = String.format("%s, %s", jObj.optString("pickupCity", ""), jObj.optString("pickupState", ""));
        }
        // Only the street and city decide, as for pickup. If neither is present, the free-form
        // "dropoffLocation" is used, and "Ask passenger" replaces it when that is empty too, so
        // the constructor never leaves destAddr empty.
        if (dest.length() == 0 && destCity.length() == 0) {
            this.destAddr = jObj.optString("dropoffLocation", "");
            if (this.destAddr.length() == 0) {
                this.destAddr = "Ask passenger";
            }
        } else {
            this.destAddr = dest + ", " + destCity + ", " + destState;
        }


        // A "passengerLoc" that is not an array, or has fewer than two entries, leaves pickupLoc at
        // zeros; a non-numeric entry throws here and is only printed.
        try {
            if (jObj.optJSONArray("passengerLoc") != null) {
                if (jObj.optJSONArray("passengerLoc").length() > 1) {
                    this.pickupLoc[0] = jObj.optJSONArray("passengerLoc").getDouble(0);
                    this.pickupLoc[1] = jObj.optJSONArray("passengerLoc").getDouble(1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.orderTime = jObj.optString("orderTime", "");
        this.pickupTime = jObj.optString("pickupTime", "");
        this.arriveTime = jObj.optString("arriveTime", "");
        this.totalAmount = jObj.optDouble("totalAmount", 0.0);
        // Applies to every job kind and overrides the dispatch-only read above.
        this.isPrepaid = jObj.optBoolean("isPrepaid", false);
    }

    /**
     * Sends driverId, the status code and the session token as request params, with the order
     * number in the path, so a Job parsed without "orderNo" targets a path ending in -1. The
     * callback is not null-checked and is invoked from every response handler below.
     */
    public void updateServer(JobStatus jobStatus, String session, final OnJSONResponseCallback onJSONResponseCallback) {
        RequestParams params = new RequestParams();
        params.put("driverId", Integer.toString(this.driverId));
        params.put("orderStatus", Integer.toString(jobStatus.getCode()));
        params.put("session", session);
        MyLog.d("Update Job", Integer.toString(this.orderNo) + ", " + Integer.toString(this.driverId) + ", " + Integer.toString(jobStatus.getCode()));
        String url;
        // Accepting uses its own endpoint. Every other status, including REJECTED and
        // DRIVER_CANCEL, goes to the generic status endpoint with the same params.
        if (jobStatus == JobStatus.ACCEPTED) {
            url = "api/ehailDriverAccept/" + this.orderNo;
        } else {
            url = "api/jobStatus/" + this.orderNo;
        }
        PriravexRestClient.put(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a JSON object with status 200 counts as success; any other success status
                // still passes the body to the callback, but with isSuccess false.
                if (statusCode == 200) {
                    onJSONResponseCallback.onJSONResponse(true, response);
                } else {
                    onJSONResponseCallback.onJSONResponse(false,response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // The parsed error object is forwarded with isSuccess false, so the callback can
                // read the server's error details.
                if (e != null) e.printStackTrace();
                onJSONResponseCallback.onJSONResponse(false, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                // A non-JSON error body is dropped; the callback gets false and null, so callers
                // must handle a null response.
                onJSONResponseCallback.onJSONResponse(false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A JSON array reply is treated as failure even on success, and its content is not
                // passed on.
                onJSONResponseCallback.onJSONResponse(false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                onJSONResponseCallback.onJSONResponse(false, null);
            }
        });
    }


    /**
     * Replaces the id parsed from JSON. updateServer reads this field when it runs, so set it
     * first when the JSON had no driverId and the field is still 0.
     */
    public void setDriverId(int userId) {
        this.driverId = userId;
    }

    public int getDriverId() {
        return this.driverId;
    }

    public int getOrderNo() {
        return this.orderNo;
    }

    /**
     * Boxes a primitive field, so the result is never null.
     */
    public Boolean getIsDispatch() {
        return this.isDispatch;
    }

    public Boolean getIsScheduledJob() {
        return this.isScheduledJob;
    }

    public int getOrderStatus() {
        return this.orderStatus;
    }

    public int getPassengerId(){
        return this.passengerId;
    }
    /**
     * A non-empty server-supplied name wins; otherwise vehicleType is mapped through
     * getCarTypeValue, e.g. name "" with type 2 gives "Wheelchair".
     */
    public String getVehicleName() {
        return this.vehicleName.length() > 0 ? this.vehicleName : getCarTypeValue(this.vehicleType);
    }

    public int getVehicleType() {
        return this.vehicleType;
    }

    /**
     * Fixed lookup from type code to label that reads no instance state. Several codes share a
     * label (3 and 10 both give "Eco Car", 1 and 40 both give "SUV"). Any code without a case,
     * such as 19, 20 or a negative number, falls to the default "Car", the same label as code 8.
     */
    public String getCarTypeValue(int carType) {
        String value;
        switch (carType) {
            case 0:
                value = "Black Car";
                break;
            case 1:
                value = "SUV";
                break;
            case 2:
                value = "Wheelchair";
                break;
            case 3:
                value = "Eco Car";
                break;
            case 4:
                value = "Taxi Car";
                break;
            case 5:
                value = "Taxi Van";
                break;
            case 6:
                value = "Taxi Wheelchair";
                break;
            case 7:
                value = "Executive SUV";
                break;
            case 8:
                value = "Car";
                break;
            case 9:
                value = "Minivan";
                break;
            case 10:
                value = "Eco Car";
                break;
            case 11:
                value = "Eco Plus";
                break;
            case 12:
                value = "Lux Car";
                break;
            case 13:
                value = "Lux Plus";
                break;
            case 14:
                value = "Shuttle";
                break;
            case 15:
                value = "Luxury Car";
                break;
            case 16:
                value = "Transit Connect";
                break;
            case 17:
                value = "E Series Van";
                break;
            case 18:
                value = "Ambulent Van" ;
                break;
            case 21:
                value = "Driver For Hire";
                break;
            case 22:
                value = "SEDAN";
                break;
            case 23:
                value = "VAN";
                break;
            case 24:
                value = "LIMO";
                break;
            case 25:
                value = "SUV HRLY";
                break;
            case 26:
                value = "SEDAN HRLY";
                break;
            case 27:
                value = "VAN HRLY";
                break;
            case 28:
                value = "LIMO 8";
                break;
            case 29:
                value = "LIMO 10";
                break;
            case 30:
                value = "Airport Service";
                break;
            case 31:
                value = "Personal Driver";
                break;
            case 32:
                value = "Delivery Service";
                break;
            case 33:
                value = "Delivery Bike";
                break;
            case 34:
                value = "Delivery Car";
                break;
            case 35:
                value = "Delivery Van";
                break;
            case 36:
                value = "Delivery Truck";
                break;
            case 37:
                value = "GoXL";
                break;
            case 38:
                value = "VIP";
                break;
            case 39:
                value = "Black";
                break;
            case 40:
                value = "SUV";
                break;
            case 41:
                value = "Tesla";
                break;
            case 42:
                value = "Sprinter";
                break;
            case 43:
                value = "Luxury";
                break;
            case 44:
                value = "Party Bus";
                break;
            case 45:
                value = "Move it";
                break;
            case 46:
                value = "Gas Delivery";
                break;
            case 47:
                value = "Bliz Car";
                break;
            case 48:
                value = "Home Health";
                break;
            case 49:
                value = "Nursing Assistant";
                break;
            case 50:
                value = "Sitter";
                break;
            case 51:
                value = "Water Taxi";
                break;
            case 52:
                value = "Land Taxi";
                break;
            case 53:
                value = "Swoop";
                break;
            case 54:
                value = "Regular";
                break;
            case 55:
                value = "Pickup Truck";
                break;
            case 56:
                value = "Cargo Van";
                break;
            case 57:
                value = "Cube Van";
                break;
            case 58:
                value = "Small";
                break;
            case 59:
                value = "Medium";
                break;
            case 60:
                value = "Large";
                break;
            case 61:
                value = "Ute";
                break;
            case 62:
                value = "5 Ton Truck";
                break;
            case 63:
                value = "8 Ton Truck";
                break;
            case 64:
                value = "Car Pool";
                break;
            case 65:
                value = "Street Ride";
                break;
            case 66:
                value = "Central Park Ride 1";
                break;
            case 67:
                value = "Central Park Ride 2";
                break;
            case 68:
                value = "Air Conditioning";
                break;
            case 69:
                value = "Electrical";
                break;
            case 70:
                value = "Plumbing";
                break;
            case 71:
                value = "Other";
                break;
            case 72:
                value = "Towing";
                break;
            case 73:
                value = "Jumpstart";
                break;
            case 74:
                value = "Flat Tire";
                break;
            case 75:
                value = "City Limits";
                break;
            case 76:
                value = "Out of City";
                break;
            case 77:
                value = "Club" ;
                break;
            case 78:
                value = "Shuddle Reg" ;
                break;
            case 79:
                value = "Shuddle XL" ;
                break;
            case 80:
                value = "Vehicle" ;
                break;
            case 81:
                value = "Eco Shuttle" ;
                break;
            default:
                value = "Car";
                break;
        }
        return value;
    }

    public String getPassengerName() {
        return this.passengerName;
    }

    public String getPassengerUserName(){
        return this.passengerUserName;
    }

    public String getPassengerPhone() {
        return this.passengerPhone;
    }

    public String getPassengerLocalPhone() {
        return this.passengerLocalPhone;
    }

    public String getPassengerCountryPhoneCode(){
        return this.passengerCountryPhoneCode;
    }

    public String getRecipientName() {
        return this.recipientName;
    }

    public String getRecipientPhone() {
        return this.recipientPhone;
    }

    public void setPassengerPhone(String input) {
        this.passengerPhone = input;
    }

    public String getPassengerPhoto() {
        return this.passengerPhoto;
    }

    public void setPassengerPhoto(String passengerPhoto) {
        this.passengerPhoto = passengerPhoto;
    }

    /**
     * Full pickup text, as opposed to the city-and-state form from getDisplayPickupAddr. For
     * non-dispatch jobs with no street or city, both getters return the same passengerLocation
     * string.
     */
    public String getPickupAddr() {
        return this.pickupAddr;
    }

    public String getDisplayPickupAddr() {
        return this.displayPickupAddr;
    }

    public String getPickupLandmark() {
        return this.pickupLandmark;
    }

    public String getInfo() {
        return this.info;
    }

    public String getAgencyAccount() {
        return this.agencyAccount;
    }

    /**
     * After JSON parsing this is never empty, but setDestAddr can store any value, including null.
     */
    public String getDestAddr() {
        return this.destAddr;
    }

    public void setDestAddr(String input) {
        this.destAddr = input;
    }

    public boolean getIsRoundTrip() {
        return this.isRoundTrip;
    }

    public int getPassengerNumber() {
        return this.passengerNumber;
    }

    /**
     * Returns the internal array itself, so a caller writing to it changes this Job's location.
     */
    public double[] getPickupLoc() {
        return this.pickupLoc;
    }

    public String getOrderTime() {
        return this.orderTime;
    }

    public String getPickupTime() {
        return this.pickupTime;
    }

    public String getArriveTime() {
        return this.arriveTime;
    }

    public double getTotalAmount() {
        return this.totalAmount;
    }

    public boolean getIsPrepaid() {
        return this.isPrepaid;
    }
    /**
     * May be null; see the dependents field.
     */
    public JSONArray getDependents() { return this.dependents; }
}
