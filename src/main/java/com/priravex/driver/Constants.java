/*
 * Shared constants for the driver app: two channel identifiers (regular and QA), a log tag, a
 * prebook interval, integer message codes and string keys for passing data. The driver job codes
 * from 10 to 20 come in request/acknowledge pairs, each acknowledgement one above its request,
 * except reject, which has only a request code.
 */
package com.priravex.driver;

public class Constants {
	public final static String DRIVER_CHANNEL = "a4c5d2c9-dba0-4e7b-8223-fb4f44824e13";
	public final static String DRIVER_CHANNEL_QA = "65932db4-c873-4902-b540-1fa48cb6246c";
	public static final String LOGTAG = "DRIVER";
	
	public final static int PREBOOK_INTERVAL = 1200000;//1000*60*20

    /**
     * Codes 1 and 5 to 9 are not assigned here; every value in this class is distinct, so a switch
     * on them can tell each apart.
     */
    public static final int MSG_ERROR = 0;
    public static final int MSG_NEW_EHAIL = 2;
    public static final int MSG_JOB_TAKEN = 3;
    public static final int MSG_PASSENGER_CANCEL = 4;    
    public static final int MSG_SWITCH_JOB = 100;
    
    public final static int MSG_DRIVER_ACCEPT_INIT = 10;
    public final static int MSG_DRIVER_ACCEPT_ACK = 11;    
    public final static int MSG_DRIVER_REJECT_INIT = 12;
    public final static int MSG_DRIVER_ARRIVE_PICKUP_INIT = 13;    
    public final static int MSG_DRIVER_ARRIVE_PICKUP_ACK = 14;
    public final static int MSG_DRIVER_START_JOB_INIT = 15;
    public final static int MSG_DRIVER_START_JOB_ACK = 16;    
    public final static int MSG_DRIVER_END_JOB_INIT = 17;    
    public final static int MSG_DRIVER_END_JOB_ACK = 18;
    public final static int MSG_DRIVER_CANCEL_JOB_INIT = 19;
    public final static int MSG_DRIVER_CANCEL_JOB_ACK = 20;

    public final static int KICKOFF_USER = 21;
    public final static int GPS_RESET = 22;
    
    /**
     * Each key's value equals its constant name.
     */
    public final static String JOB_JSON_STRING = "JOB_JSON_STRING";
    public final static String NOTIFICATION_STRING = "NOTIFICATION_STRING";
    public final static String NOTIFICATION_BUTTON_TITLE = "NOTIFICATION_BUTTON_TITLE";
}
