/*
 * Keeps the driver's login profile, vehicle, current job, fare amounts and app branding values in
 * one private SharedPreferences file, and offers typed getters and setters over it. Each setter
 * writes through the instance's single editor and flushes straight away, mostly with apply() and
 * in two places with commit(). Sign-in stores the profile through a createLoginSession overload.
 * updateDriverInfo later refreshes it from the server through updateLoginSession and
 * saveVehicleInfo. onLogoutSuccess wipes everything but the email, stops the PubNub and location
 * services and returns to LoginActivity; several getters also derive values from stored text or
 * bit patterns rather than returning them as written.
 */
package com.priravex.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.priravex.driver.location.BackgroundLocationService;
import com.priravex.driver.model.Job;
import com.priravex.driver.util.AsyncHttpMethod;
import com.priravex.driver.util.MyLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no cached copies of the stored values: every getter goes back to pref on each call, so a
 * value written through another instance is seen once it has been applied.
 */
public class SessionManager {
    // Shared Preferences
    SharedPreferences pref;
    /**
     * Created once and reused for the life of the object, so puts stay pending until the next
     * apply or commit. A put without a flush would be written by whichever method flushes next.
     */
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "Priravex";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String IS_QUIT = "IsQuit";
    public static final String KEY_PARTNER = "partner";
    public static final String KEY_NAME = "userName";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_organizationId = "organizationId";
    public static final String KEY_organizationName = "organizationName";
    public static final String KEY_organizationPhoto = "organizationPhoto";
    public static final String KEY_userId = "userId";
    public static final String KEY_userRole = "userRole";
    public static final String KEY_firstName = "firstName";
    public static final String KEY_lastName = "lastName";
    public static final String KEY_phone = "phone";
    public static final String KEY_localPhone = "localPhone";
    public static final String KEY_countryPhoneCode = "countryPhoneCode";
    public static final String KEY_vehiclePhone = "vehiclePhone";
    public static final String KEY_phoneType = "phoneType";
    public static final String KEY_driverLicenseNumber = "driverLicenseNumber";
    public static final String KEY_plan = "plan";
    public static final String KEY_channel = "channel";
    public static final String KEY_session = "session";
    public static final String KEY_photo = "photo";
    public static final String KEY_vehicleId = "vehicleId";
    private static final String KEY_vehicleType = "vehicleType";
    private static final String KEY_vehiclePhoto = "vehiclePhoto";
    private static final String KEY_vehicleTypeName = "vehicleTypeName";
    private static final String KEY_vehicleInfo = "vehicleInfo";
    public static final String KEY_orderQueue = "orderQueue";
    public static final String KEY_maxPassengers = "maxPassengers";
    public static final String KEY_currentPassengers = "currentPassengers";
    public static final String KEY_seats = "seats";
    public static final String KEY_orderStatus = "orderStatus";
    public static final String KEY_orderNo = "orderNO";
    public static final String KEY_currentOrderNo = "currentOrderNO";
    public static final String KEY_pickupLat = "pickupLat";
    public static final String KEY_pickupLon = "pickupLon";
    public static final String KEY_pickupAddr = "pickupAddr";
    public static final String KEY_dropoffLat = "dropoffLat";
    public static final String KEY_dropoffLon = "dropoffLon";
    public static final String KEY_dropoffAddr = "dropoffAddr";
    public static final String KEY_shift = "onShift";
    private static final String STATUS_FLAG = "status";
    public static final String KEY_driverCashBucket = "driverCashBucket";
    public static final String KEY_txtStatus = "txtStatus";
    public static final String KEY_txtDetail = "txtDetail";
    public static final String KEY_arrivePickupTime = "arrivePickupTime";
    private static final String KEY_baseAmount = "baseAmount";
    private static final String KEY_tipAmount = "tipAmount";
    private static final String KEY_promotionAmount = "promotionAmount";
    private static final String KEY_totalAmount = "totalAmount";
    private static final String KEY_passengerId = "passengerId";
    private static final String KEY_passengerEmail = "passengerEmail";
    private static final String MESSAGE = "message";
    private static final String BTN_VISIBLE = "btnVisible";
    private static final String KEY_hasOngoingMessage = "hasOngoingMessage";
    private static final String KEY_GCMRegId = "gcmRegId";

    private static final String KEY_driverAppName = "driverAppName";
    private static final String KEY_driverAppTitle = "driverAppTitle";
    private static final String KEY_contactUrl = "contactUrl";
    private static final String KEY_termsUrl = "termsUrl";
    private static final String KEY_privacyUrl = "privacyUrl";
    private static final String KEY_facebookUrl = "facebookUrl";
    private static final String KEY_twitterUrl = "twitterUrl";
    private static final String KEY_stripeTestKey = "stripeTestKey";
    private static final String KEY_stripeLiveKey = "stripeLiveKey";
    private static final String KEY_tripsUrl = "tripsUrl";
    private static final String KEY_driverSignupUrl = "driverSignupUrl";
    private static final String KEY_forgotPasswordUrl = "forgotPasswordUrl";
    private static final String KEY_copyright = "copyright";
    
    // Constructor
    public SessionManager(Context context) {
        this._context = context;
        // Every instance reads and writes the same private "Priravex" file, though each holds its
        // own editor.
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * Marks the user as logged in and stores only name and email. Every other profile key keeps
     * whatever value the file already holds.
     */
    public void createLoginSession(String name, String email){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        
        // Storing name in pref
        editor.putString(KEY_NAME, name);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // commit changes
        editor.apply();
    }

    /**
     * Stores the full sign-in profile in one batch. vehicleTypeName must not be null, because its
     * length is read. Unlike updateLoginSession, this also writes partner, userName, localPhone,
     * countryPhoneCode and session.
     */
    public void createLoginSession(String partner, String name, String email, int organizationId, String organizationName, String organizationPhoto, int userId, String userRole, String firstName, String lastName, String photo, String phone,
                                   String localPhone, String countryPhoneCode, String vehiclePhone, String phoneType, String driverLicenseNumber, String plan, String channel, String session, int vehicleId, int vehicleType, String vehiclePhoto, String vehicleTypeName, String orderQueue, int maxPassengers, int currentPassengers){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing user detail
        editor.putString(KEY_PARTNER, partner);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_EMAIL, email);
        editor.putInt(KEY_organizationId, organizationId);
        editor.putString(KEY_organizationName,organizationName);
        editor.putString(KEY_organizationPhoto,organizationPhoto);
        editor.putInt(KEY_userId, userId);
        editor.putString(KEY_userRole, userRole);
        editor.putString(KEY_firstName, firstName);
        editor.putString(KEY_lastName, lastName);
        editor.putString(KEY_photo, photo);
        editor.putString(KEY_phone, phone);
        editor.putString(KEY_localPhone, localPhone);
        editor.putString(KEY_countryPhoneCode, countryPhoneCode);
        editor.putString(KEY_vehiclePhone, vehiclePhone);
        editor.putString(KEY_phoneType, phoneType);
        editor.putString(KEY_driverLicenseNumber, driverLicenseNumber);
        editor.putString(KEY_plan, plan);
        editor.putString(KEY_channel, channel);
        editor.putString(KEY_session, session);
        editor.putInt(KEY_vehicleId, vehicleId);
        editor.putInt(KEY_vehicleType, vehicleType);
        editor.putString(KEY_vehiclePhoto, vehiclePhoto);
        editor.putString(KEY_orderQueue, orderQueue);
        editor.putInt(KEY_maxPassengers, maxPassengers);
        editor.putInt(KEY_currentPassengers, currentPassengers);

        // An empty name from the caller is replaced by the text Job.getCarTypeValue returns for
        // the numeric type, so getVehicleTypeName and getVehicleName still have something to show.
        if(vehicleTypeName.length()==0){
            vehicleTypeName = new Job().getCarTypeValue(vehicleType);
        }
        editor.putString(KEY_vehicleTypeName, vehicleTypeName);

        MyLog.d("createLoginSession channel:", channel);

        // commit changes
        editor.apply();
    }

    /**
     * Refreshes the profile without touching IS_LOGIN, partner, userName, localPhone,
     * countryPhoneCode or session, so those keep their sign-in values. The same vehicleTypeName
     * rule applies as at login: it must not be null, and an empty value falls back to the type
     * lookup.
     */
    public void updateLoginSession(String email, int organizationId, String organizationName, String organizationPhoto, int userId, String userRole, String firstName, String lastName, String photo, String phone,
                                   String vehiclePhone, String phoneType, String driverLicenseNumber, String plan, String channel, int vehicleId, int vehicleType, String vehiclePhoto, String vehicleTypeName, String orderQueue, int maxPassengers, int currentPassengers){
        // Storing user detail

        editor.putString(KEY_EMAIL, email);
        editor.putInt(KEY_organizationId, organizationId);
        editor.putString(KEY_organizationName,organizationName);
        editor.putString(KEY_organizationPhoto,organizationPhoto);
        editor.putInt(KEY_userId, userId);
        editor.putString(KEY_userRole, userRole);
        editor.putString(KEY_firstName, firstName);
        editor.putString(KEY_lastName, lastName);
        editor.putString(KEY_photo, photo);
        editor.putString(KEY_phone, phone);
        editor.putString(KEY_vehiclePhone, vehiclePhone);
        editor.putString(KEY_phoneType, phoneType);
        editor.putString(KEY_driverLicenseNumber, driverLicenseNumber);
        editor.putString(KEY_plan, plan);
        editor.putString(KEY_channel, channel);
        editor.putInt(KEY_vehicleId, vehicleId);
        editor.putInt(KEY_vehicleType, vehicleType);
        editor.putString(KEY_vehiclePhoto, vehiclePhoto);
        editor.putString(KEY_orderQueue, orderQueue);
        editor.putInt(KEY_maxPassengers, maxPassengers);
        editor.putInt(KEY_currentPassengers, currentPassengers);

        if(vehicleTypeName.length()==0){
            vehicleTypeName = new Job().getCarTypeValue(vehicleType);
        }
        editor.putString(KEY_vehicleTypeName, vehicleTypeName);

        // commit changes
        editor.apply();
    }

    /**
     * Opens LoginActivity without clearing any stored data. FLAG_ACTIVITY_NEW_TASK lets the call
     * work from a non-Activity context such as a service, and CLEAR_TOP removes activities above
     * an existing LoginActivity.
     */
    public void startLogin(){
        // user is not logged in redirect him to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities from stack
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // set the new task and clear flags
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyLog.d("SessionManager", "Start login activity");

        // Starting Login Activity
        _context.startActivity(i);
    }
    
    /**
     * Get stored session data
     * **/
    public HashMap<String, String> getUserDetails(){
        // Missing keys map to null here, unlike getEmail and getUserName, which return an empty
        // string for the same keys.
        HashMap<String, String> user = new HashMap<String, String>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));

        // user email id
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // return user
        return user;
    }
    

    /**
     * False until a createLoginSession overload has run, and false again after onLogoutSuccess
     * clears the file.
     */
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Behaves like the two-argument form, with an empty string passed as the msg extra.
     */
    public void onLogoutSuccess(final Context context) {
        onLogoutSuccess(context,"");
    }

    public void onLogoutSuccess(final Context context, String msg) {
        // The email is read before the wipe so it can be written back. Everything else is removed,
        // including shift, status flag, job data, amounts, branding values and the GCM id.
        String email = getEmail();
        editor.clear();
        editor.apply();

        //do not erase the email
        editor.putString(KEY_EMAIL, email);
        // A second apply is needed because the first one flushed the clear. The editor now holds
        // only the email put, so only that key comes back.
        editor.apply();

        // stop PubNub service
        Intent intentPubnub = new Intent(context, PubnubService.class);
        // The background services are stopped through the context passed in, while the login
        // screen below is started through _context.
        context.stopService(intentPubnub);

        // stop background location service
        Intent intent = new Intent(context, BackgroundLocationService.class);
        context.stopService(intent);

        MyLog.d("logout","333a");

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CLEAR_TASK together with NEW_TASK empties the task, so no activity of the logged-out
        // session remains behind LoginActivity. msg travels to it under the extra name msg.
        i.putExtra("msg",msg);

        // Starting Login Activity
        _context.startActivity(i);
    }

    /**
     * Restart the background location service.
     *
     * */
    public void onRestartGPS(final Context context, String msg) {
        MyLog.d("Restart GPS","111");
        // Stops and then starts BackgroundLocationService. SystemClock.sleep blocks the calling
        // thread for four seconds between the two calls and does not end early on interrupt, so
        // the stop request has that long before startService is sent.
        Intent intent = new Intent(context, BackgroundLocationService.class);
        context.stopService(intent);
        SystemClock.sleep(4000);

        Intent i = new Intent(context, BackgroundLocationService.class);
        context.startService(i);
    }


    //set driver's is on shift
    public void setShift(Boolean v){
        // v must not be null, because it is unboxed. commit() writes synchronously and returns
        // only after the write, unlike the apply() most setters use, so the shift state is on disk
        // once this returns.
        editor.putBoolean(KEY_shift,v);
        editor.commit();
    }

    public boolean getShift(){
        // Defaults to true, so a driver with no stored value, for example right after logout,
        // counts as on shift.
        return pref.getBoolean(KEY_shift, true);
    }

    public void setIsQuit(){
        // Only this method writes IS_QUIT, and it always writes true. The flag goes back to false
        // only when onLogoutSuccess clears the file.
        editor.putBoolean(IS_QUIT, true);
        editor.apply();
    }

    public String getPartner(){
        // Returns the build's partner; the partner stored at login is never read back here.
        return BuildConfig.partner;
    }

    public String getPhone(){
        return pref.getString(KEY_phone, "");
    }

    public String getLocalPhone(){
        return pref.getString(KEY_localPhone, "");
    }

    public String getCountryPhoneCode(){
        return pref.getString(KEY_countryPhoneCode, "");
    }

    /**
     * Reads the userName key written at login, not the first and last names that getName joins.
     */
    public String getUserName(){
        return pref.getString(KEY_NAME, "");
    }

    public boolean getIsQuit(){
        return pref.getBoolean(IS_QUIT, false);
    }

    public void setStatusFlag(int status){
        MyLog.d("Driver", "setStatusFlag-" + status);
        editor.putInt(STATUS_FLAG, status);
        editor.apply();
    }

    public int getStatusFlag() {
        // Reads 0 when no status has been stored or after logout.
        int status = pref.getInt(STATUS_FLAG, 0);
        MyLog.d("Driver", "getStatusFlag-" + status);
        return status;
    }

    public void setPickupAddr(String addr) {
        editor.putString(KEY_pickupAddr, addr);
        editor.apply();
    }

    public String getPickupAddr() {
        return pref.getString(KEY_pickupAddr, "");
    }

    public void setPickupLat(double lat){
        // SharedPreferences has no double type, so the 64 bits are kept unchanged in a long.
        // getPickupLat reverses this exactly: 51.5 stored gives 51.5 back, with no float rounding.
        editor.putLong(KEY_pickupLat, Double.doubleToLongBits(lat));
        editor.apply();
    }

    public double getPickupLat() {
        // A missing key reads as long 0, whose bit pattern decodes to 0.0, so an unset pickup
        // latitude reads as 0.0.
        return  Double.longBitsToDouble(pref.getLong(KEY_pickupLat, 0));
    }

    public void setPickupLon(double lon){
        editor.putLong(KEY_pickupLon, Double.doubleToLongBits(lon));
        editor.apply();
    }

    public double getPickupLon() {
        return  Double.longBitsToDouble(pref.getLong(KEY_pickupLon, 0));
    }

    public void setDropoffAddr(String addr) {
        editor.putString(KEY_dropoffAddr, addr);
        editor.apply();
    }

    public String getDropoffAddr() {
        return pref.getString(KEY_dropoffAddr, "");
    }

    public void setDropoffLat(double lat){
        // Uses the same long-bits encoding as the pickup setters, and an unset value likewise
        // reads back as 0.0.
        editor.putLong(KEY_dropoffLat, Double.doubleToLongBits(lat));
        editor.apply();
    }

    public double getDropoffLat() {
        return  Double.longBitsToDouble(pref.getLong(KEY_dropoffLat, 0));
    }

    public void setDropoffLon(double lon){
        editor.putLong(KEY_dropoffLon, Double.doubleToLongBits(lon));
        editor.apply();
    }

    public double getDropoffLon() {
        return  Double.longBitsToDouble(pref.getLong(KEY_dropoffLon, 0));
    }

    public void setMessage(String message){
        editor.putString(MESSAGE, message);
        editor.apply();
    }

    public String getMessage(){
        return pref.getString(MESSAGE, "");
    }

    public void setBtnVisible(boolean visible){
        editor.putBoolean(BTN_VISIBLE, visible);
        editor.apply();
    }

    public boolean getBtnVisible(){
        return pref.getBoolean(BTN_VISIBLE, false);
    }

    public int getOrganizationId(){
        return pref.getInt(KEY_organizationId, 0);
    }

    public String getOrganizationName(){
        return pref.getString(KEY_organizationName, "");
    }

    public String getName(){
        // Joins with one space even when a part is empty: first name Ana with no last name gives
        // "Ana ", and neither stored gives a single space.
        return pref.getString(KEY_firstName, "")+ " " +pref.getString(KEY_lastName, "");
    }

    public String getFirstName(){
        return pref.getString(KEY_firstName, "");
    }

    public String getLastName() {
        return pref.getString(KEY_lastName, "");
    }

    public String getEmail(){
        return pref.getString(KEY_EMAIL, "");
    }

    public int getUserId(){
        return pref.getInt(KEY_userId, 0);
    }

    public String getChannel(){
        return pref.getString(KEY_channel, "");
    }

    public String getSession(){
        return pref.getString(KEY_session, "");
    }

    public void saveVehicleInfo(String make, String model, String year,String licensePlate){
        // Packs the four values into one string laid out as make model year, plate, for example
        // "Alpha Beta 2015, AB123". getVehicleName and getLicensePlate parse this exact layout
        // back out.
        editor.putString(KEY_vehicleInfo, make+" "+model+" "+year+", "+licensePlate);
        editor.apply();
    }

    public String getVehicleInfo(){
        return pref.getString(KEY_vehicleInfo, "");
    }

    public int getVehicleId(){
        return pref.getInt(KEY_vehicleId, 0);
    }

    public int getVehicleType(){
        return pref.getInt(KEY_vehicleType, 0);
    }


    public void setVehicleType(int vehicleType){
        editor.putInt(KEY_vehicleType, vehicleType);
        editor.apply();
    }

    public String getVehicleTypeName(){
        return pref.getString(KEY_vehicleTypeName, "");
    }

    public String getVehicleName(){
        String vehicleName = getVehicleInfo();
        if(vehicleName.length()>0){
            // Keeps only the first two space-separated words: "Alpha Beta 2015, AB123" gives
            // "Alpha Beta" plus " | " and the type name. A single word is kept whole, and empty
            // info yields " | " followed by the type name.
            String[] arr = vehicleName.split(" ");
            if(arr.length>=2) {
                vehicleName = arr[0] + " " + arr[1];
            }
        }
        return vehicleName + " | " + getVehicleTypeName();
    }

    public String getLicensePlate(){
        String vehicleName = getVehicleInfo();
        if(vehicleName.length()>0){
            // Everything after the first ", " is taken as the plate, so "Alpha Beta 2015, AB123"
            // gives "AB123". If the plate itself contains ", ", only the part before that comma is
            // returned. With no separator at all the result is empty.
            String[] arr = vehicleName.split(", ");
            if(arr.length>1)
                return arr[1];
        }
        return "";
    }
    public void setOrderNo(int orderNo){
        editor.putInt(KEY_orderNo,orderNo);
        // Uses commit(), like setShift, so the order number is written before this returns.
        editor.commit();
    }

    public int getOrderNo(){
        return pref.getInt(KEY_orderNo,0);
    }

    /**
     * Kept under its own key, separate from orderNo. storeJobInfo and setOrderNo never change it.
     */
    public void setCurrentOrderNo(int orderNo){
        editor.putInt(KEY_currentOrderNo,orderNo);
        editor.apply();
    }

    public int getCurrentOrderNo() {
        return pref.getInt(KEY_currentOrderNo, 0);
    }

    public void setOrderQueue(int[] orders) {
        StringBuilder str = new StringBuilder();
        // Writes each number followed by a comma: {12, 34} is stored as "12,34," and an empty
        // array as "". updateDriverInfo and the login methods write this same key in their own
        // formats, for example JSON array text such as [12,34], so getOrderNoQueue may return
        // either form.
        for (int i = 0; i < orders.length; i++) {
            str.append(orders[i]).append(",");
        }
        editor.putString(KEY_orderQueue,str.toString());
        editor.apply();
    }

    public String getOrderNoQueue() {
        return pref.getString(KEY_orderQueue, "");
    }


    public void setMaxPassengers(int maxPassengers){
        editor.putInt(KEY_maxPassengers, maxPassengers);
        editor.apply();
    }

    public int getMaxPassengers() {
        return pref.getInt(KEY_maxPassengers, 0);
    }

    public void setCurrentPassengers(int currentPassengers){
        editor.putInt(KEY_currentPassengers, currentPassengers);
        editor.apply();
    }

    public int getCurrentPassengers() {
        return pref.getInt(KEY_currentPassengers, 0);
    }

    public int getSeats() {
        int maxPassengers =getMaxPassengers();
        int currentPassengers =getCurrentPassengers();
        MyLog.d("maxPassengers ",maxPassengers+" ");
        MyLog.d("currentPassengers ",currentPassengers+" ");
        // Free seats are capacity minus riders, floored at zero. Max 4 with current 1 gives 3, and
        // max 2 with current 3 gives 0 rather than -1. Both counts read 0 when unset, so this
        // returns 0 before login.
        int seats = maxPassengers-currentPassengers;
        if(seats<=0) seats=0;
        return seats;
    }

    public void setOrderStatus(int orderStatus){
        editor.putInt(KEY_orderStatus, orderStatus);
        editor.apply();
    }

    public int getOrderStatus() {
        return pref.getInt(KEY_orderStatus, 0);
    }

    public void setTxtStatus(String txtStatus){
        editor.putString(KEY_txtStatus, txtStatus);
        editor.apply();
    }

    public String getTxtStatus() {
        return pref.getString(KEY_txtStatus, "");
    }

    public void setTxtDetail(String txtDetail){
        editor.putString(KEY_txtDetail, txtDetail);
        editor.apply();
    }

    public String getTxtDetail() {
        return pref.getString(KEY_txtDetail, "");
    }

    public void setArrivePickupTime(int arriveTime){
        editor.putInt(KEY_arrivePickupTime, arriveTime);
        editor.apply();
    }

    public int getArrivePickupTime() {
        return pref.getInt(KEY_arrivePickupTime, 0);
    }

    public String getDriverChannel(){
        // Reads the same channel key as getChannel and returns the same value.
        return pref.getString(KEY_channel,"");
    }

    public float getDriverCashBucket() {
        // Money values are kept as float, so they carry float precision: 0.1 is held as the
        // nearest float, not exactly.
        return pref.getFloat(KEY_driverCashBucket,0);
    }

    public void setDriverCashBucket(float driverCashBucket){
        editor.putFloat(KEY_driverCashBucket, driverCashBucket);
        editor.apply();
    }

    public float getBaseAmount() {
        return pref.getFloat(KEY_baseAmount,0);
    }

    public void setBaseAmount(float baseAmount){
        editor.putFloat(KEY_baseAmount, baseAmount);
        editor.apply();
    }

    public double getTipAmount() {
        // The stored float is widened to double. A tip saved as 0.1f therefore comes back as
        // 0.10000000149011612, not 0.1.
        return pref.getFloat(KEY_tipAmount,0);
    }

    public void setTipAmount(float tipAmount){
        editor.putFloat(KEY_tipAmount, tipAmount);
        editor.apply();
    }

    public float getPromotionAmount() {
        return pref.getFloat(KEY_promotionAmount,0);
    }

    public void setPromotionAmount(float promotionAmount){
        editor.putFloat(KEY_promotionAmount, promotionAmount);
        editor.apply();
    }

    public float getTotalAmount() {
        return pref.getFloat(KEY_totalAmount,0);
    }

    public void setTotalAmount(float totalAmount){
        editor.putFloat(KEY_totalAmount, totalAmount);
        editor.apply();
    }

    public int getPassengerId(){
        return pref.getInt(KEY_passengerId,0);
    }

    public void setPassengerId(int passengerId){
        editor.putInt(KEY_passengerId, passengerId);
        editor.apply();
    }

    public String getPassengerEmail(){
        return pref.getString(KEY_passengerEmail,"");
    }

    public void setPassengerEmail(String passengerEmail){
        editor.putString(KEY_passengerEmail, passengerEmail);
        editor.apply();
    }

    public void setHasOngoingMessage(boolean v){
        editor.putBoolean(KEY_hasOngoingMessage, v);
        editor.apply();
    }

    public boolean getHasOngoingMessage(){
        return pref.getBoolean(KEY_hasOngoingMessage,false);
    }

    public String getGCMRegId(){
        return pref.getString(KEY_GCMRegId,"");
    }

    public void setGCMRegId(String gcmRegId){
        editor.putString(KEY_GCMRegId, gcmRegId);
        editor.apply();
    }

    public String getPublishChannel(){
        return "YOUR_PUBLISH_CHANNEL";
    }

    public void storeJobInfo(int orderNo, int orderStatus, double lon, double lat, int driverArrivalTime, int statusFlag, String jobMsg){
        // Writes all job fields in one batch with a single apply, so readers see the new order
        // number, status and pickup point together. It covers the keys of setOrderNo,
        // setOrderStatus, setPickupLon, setPickupLat, setArrivePickupTime, setStatusFlag and
        // setMessage. Addresses, drop-off and currentOrderNo stay as they were. Note that lon
        // comes before lat in the arguments.
        editor.putInt(KEY_orderNo,orderNo);
        editor.putInt(KEY_orderStatus,orderStatus);
        editor.putLong(KEY_pickupLon, Double.doubleToLongBits(lon));
        editor.putLong(KEY_pickupLat, Double.doubleToLongBits(lat));
        editor.putInt(KEY_arrivePickupTime,driverArrivalTime);
        editor.putInt(STATUS_FLAG, statusFlag);
        editor.putString(MESSAGE, jobMsg);
        editor.apply();
    }

    public void updateDriverInfo(String userName, String session){
        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("userName", userName);
            paramsObject.put("session", session);
        } catch (JSONException e) {
            // If building the request body fails, nothing is sent and the stored data stays
            // unchanged.
            return;
        }

        // AsyncHttpMethod receives method, path and JSON body as a three-element array. The reply
        // arrives later in onFinished, so this method returns before any stored value changes.
        String[] data = {"POST", "/api/userInfo", paramsObject.toString()};
        AsyncHttpMethod getData = new AsyncHttpMethod(new AsyncHttpMethod.TaskListener() {
            @Override
            public void onFinished(String result) {
                // Nothing is stored unless the reply is non-null, parses as JSON, has code 1 and
                // carries a data object. Any other reply leaves the current profile as it is.
                if(result!=null){
                    JSONObject resultJson = null;
                    try {
                        // A reply that is not valid JSON leaves resultJson null, which skips the
                        // update below.
                        resultJson = new JSONObject(result);
                    } catch (JSONException e) {
                    }

                    if(resultJson!=null){
                        int responseCode = resultJson.optInt("code", -1);
                        JSONObject dataJson = resultJson.optJSONObject("data");

                        if(responseCode==1 && dataJson!=null){
                            // get user data from response
                            String email = dataJson.optString("userEmail","");
                            int organizationId = dataJson.optInt("organizationId",0);
                            String organizationName = dataJson.optString("organizationName","");
                            String organizationPhoto = dataJson.optString("organizationPhoto","");
                            int userId = dataJson.optInt("userId",0);
                            String userRole = dataJson.optString("userRole","");
                            String firstName = dataJson.optString("firstName","");
                            String lastName = dataJson.optString("lastName","");
                            String photo = dataJson.optString("photo","");

                            // get vehicle data from response
                            String phone = dataJson.optString("phone","");
                            String vehiclePhone = dataJson.optString("vehiclePhone","");
                            String phoneType = dataJson.optString("phoneType","");
                            String driverLicenseNumber = dataJson.optString("driverLicenseNumber","");
                            String plan = dataJson.optString("plan","");
                            String channel = dataJson.optString("channel","");
                            int vehicleId = dataJson.optInt("vehicleId",0);
                            int vehicleType = dataJson.optInt("vehicleType",0);
                            String make = dataJson.optString("make","");
                            String model = dataJson.optString("model","");
                            String year = dataJson.optString("year","");
                            String licensePlate = dataJson.optString("licensePlate","");
                            // A missing maxPassengers defaults to 2 here, whereas getMaxPassengers
                            // reads 0 when nothing was ever stored.
                            int maxPassengers = dataJson.optInt("maxPassengers",2);
                            int currentPassengers = dataJson.optInt("currentPassengers",0);
                            String vehiclePhoto = dataJson.optString("vehiclePhoto","");
                            String vehicleTypeName = dataJson.optString("vehicleTypeName","");

                            // The queue is saved as the array's JSON text, or as an empty string
                            // when the reply has no jobQueue.
                            JSONArray jobQueue = dataJson.optJSONArray("jobQueue");
                            String strQueue = "";
                            if(jobQueue!=null){
                                strQueue = jobQueue.toString();
                            }

                            // The session and userName sent in the request are not written back,
                            // so the values stored at login stay in place.
                            updateLoginSession(email, organizationId, organizationName, organizationPhoto, userId,
                                    userRole, firstName, lastName, photo, phone, vehiclePhone, phoneType,
                                    driverLicenseNumber, plan, channel, vehicleId, vehicleType, vehiclePhoto, vehicleTypeName, strQueue, maxPassengers, currentPassengers);

                            // The vehicle string is saved with its own apply after the profile
                            // batch, so it lands in a second, separate write.
                            saveVehicleInfo(make, model, year,licensePlate);
                        }
                    }
                }
            }
        });
        getData.execute(data);
    }

    /**
     * Stores the branding and link values in one apply. Logout clears them as well, so until this
     * runs again the getters below return only their defaults.
     */
    public void savePartner(String driverAppName,String driverAppTitle, String contactUrl, String termsUrl, String privacyUrl, String facebookUrl, String twitterUrl,
                            String stripeTestKey, String stripeLiveKey, String tripsUrl, String driverSignupUrl, String forgotPasswordUrl, String copyright){
        editor.putString(KEY_driverAppName, driverAppName);
        editor.putString(KEY_driverAppTitle,driverAppTitle);
        editor.putString(KEY_contactUrl,contactUrl);
        editor.putString(KEY_termsUrl,termsUrl);
        editor.putString(KEY_privacyUrl,privacyUrl);
        editor.putString(KEY_facebookUrl,facebookUrl);
        editor.putString(KEY_twitterUrl,twitterUrl);
        editor.putString(KEY_stripeTestKey,stripeTestKey);
        editor.putString(KEY_stripeLiveKey,stripeLiveKey);
        editor.putString(KEY_tripsUrl,tripsUrl);
        editor.putString(KEY_driverSignupUrl,driverSignupUrl);
        editor.putString(KEY_forgotPasswordUrl,forgotPasswordUrl);
        editor.putString(KEY_copyright,copyright);
        editor.apply();
    }

    public String getDriverAppName(){
        // Defaults to "Driver App" when nothing is stored, as does getDriverAppTitle. The other
        // getters in this group default to an empty string.
        return pref.getString(KEY_driverAppName, "Driver App");
    }

    public String getDriverAppTitle(){
        return pref.getString(KEY_driverAppTitle, "Driver App");
    }

    public String getContactUrl(){
        return pref.getString(KEY_contactUrl, "");
    }

    public String getTermsUrl(){
        return pref.getString(KEY_termsUrl, "");
    }

    public String getPrivacyUrl(){
        return pref.getString(KEY_privacyUrl, "");
    }

    public String getFacebookUrl(){
        return pref.getString(KEY_facebookUrl, "");
    }

    public String getTwitterUrl(){
        return pref.getString(KEY_twitterUrl, "");
    }

    public String getStripeTestKey(){
        return pref.getString(KEY_stripeTestKey, "");
    }

    public String getStripeLiveKey(){
        return pref.getString(KEY_stripeLiveKey, "");
    }

    public String getTripsUrl(){
        return pref.getString(KEY_tripsUrl, "");
    }

    public String getDriverSignupUrl(){
        return pref.getString(KEY_driverSignupUrl, "");
    }

    public String getForgotPasswordUrl(){
        return pref.getString(KEY_forgotPasswordUrl, "");
    }

    public String getCopyright(){
        return pref.getString(KEY_copyright, "");
    }
}
