/*
 * Shows the driver's current job, rebuilt each time the screen resumes from a JSON message stored
 * in SessionManager. onResume empties the dependents list and parses the stored message, using its
 * "data" object when present. messageHandler then fills the text views and feeds the job's
 * dependents to MyListAdapter through populateListView. The call button dials the passenger. The
 * cancel button opens CancelTripActivity for a result, and onActivityResult then reports the
 * chosen reason to the server, resets the job fields in the session, returns RESULT_OK and
 * finishes.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravex.driver.model.Job;
import com.priravex.driver.model.JobStatus;
import com.priravex.driver.model.OnJSONResponseCallback;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailActivity extends ListActivity implements android.view.View.OnClickListener{
	
	/* this is added to return cancel order reason */
    public static final String RETURN_REASON = "jobDetail";
    /**
     * Request code that onActivityResult matches to recognise the CancelTripActivity result.
     */
    public final static int REQUEST_CODE = 1001;
    private SessionManager sessionMgr;
    private static final String LOGTAG = "JobDetailActivity";
    
    private TextView mTxtPassengerName;
    private TextView mTxtIdentifier;
    private TextView mTxtPickupAddr;
    private TextView mTxtDropoffAddr;
    private TextView mTxtPickupTime;
    private TextView mTxtPassengerNumber;
	private Button mBtnCall;
	private Button mBtnCancel;
	private String mPassengerPhone;
	private String mPassengerLocalPhone;
	private String mPassengerCountryPhoneCode;
	
	private String mIdentifier;
	/**
	 * Set only by messageHandler, and cancelJob calls updateServer on it, so a job must have been
	 * loaded before a cancel result arrives.
	 */
	private Job mJob;
	
    private MyListAdapter adapter;
    private boolean moreJobs = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_detail);
		setCustomActionBar();

        sessionMgr = new SessionManager(getApplicationContext());

		mTxtPassengerName = (TextView) findViewById(R.id.txtPassengerName);
		mTxtIdentifier = (TextView) findViewById(R.id.txt_identifier);
		mTxtPickupAddr = (TextView) findViewById(R.id.txt_pickup_address);
		mTxtDropoffAddr = (TextView) findViewById(R.id.txt_dropoff_address);
		mTxtPickupTime = (TextView) findViewById(R.id.txt_pickup_time);
		mTxtPassengerNumber = (TextView)findViewById(R.id.txt_passenger_num);

        mBtnCall = (Button) findViewById(R.id.btnCall);
        mBtnCall.setOnClickListener(this);
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(this);
        
        // Starts empty; rows are appended later by populateListView.
        adapter = new MyListAdapter(this, new ArrayList <JSONObject>());
        
        setListAdapter(adapter);

	}

	@Override
    public void onResume() {
        super.onResume();
        // populateListView appends with addAll, so without this clear every resume would add the
        // dependents again.
        adapter.clear();
        moreJobs = true;
        
        String msg = sessionMgr.getMessage();
        // A job is shown only when an order number is stored and the message has more than one
        // character; after clearJob sets order 0 and message "", the views are left untouched.
        if(sessionMgr.getOrderNo() != 0 && msg.length() > 1){
    		try {
    			// optJSONObject returns null when "data" is missing or not an object, in which
    			// case the whole message is taken as the job itself.
    			JSONObject data = new JSONObject(msg).optJSONObject("data");
    			if(data != null){
    				messageHandler(data);
    			}else{
    				JSONObject job = new JSONObject(msg);
    				if (job != null){
    					messageHandler(job);
    				}
    			}
    		} catch (JSONException e) {
    			// On malformed JSON the stack trace is printed and no job is loaded.
    			e.printStackTrace();
    		}
        }
	}

    /**
     * Resets the stored job so the next onResume finds order 0 and shows nothing; the status flag
     * becomes 0 while the driver's shift is on and 2 otherwise.
     */
    private void clearJob(){
        sessionMgr.setOrderNo(0);
        sessionMgr.setMessage("");
        sessionMgr.setOrderStatus(0);
        if(sessionMgr.getShift())
        	sessionMgr.setStatusFlag(0);
        else
        	sessionMgr.setStatusFlag(2);
        sessionMgr.setArrivePickupTime(0);
        sessionMgr.setPickupLon(0);
        sessionMgr.setPickupLat(0);
    }
    
	/**
	 * Reasons other than 0 and 1 send nothing and keep the session job.
	 */
	private void cancelJob(int cancelReason) {
		/**
		 * cancel reason
		 * <p>0: cancel job <br/>
		 *    1: no show</p>
		 * */	
		if(cancelReason == 0){
			// The callback ignores the server's answer, and clearJob runs right after the request
			// is issued rather than after it completes.
			mJob.updateServer(JobStatus.DRIVER_CANCEL, sessionMgr.getSession(), new OnJSONResponseCallback(){

				@Override
				public void onJSONResponse(boolean success, JSONObject response) {
				}
				
			});	
			clearJob();
		}else if(cancelReason == 1){
			mJob.updateServer(JobStatus.NO_SHOW, sessionMgr.getSession(), new OnJSONResponseCallback(){

				@Override
				public void onJSONResponse(boolean success, JSONObject response) {
					
				}
				
			});
			clearJob();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnCall:
			callPassenger();
			break;
		case R.id.btnCancel:

            // Started for a result so the chosen reason comes back through onActivityResult.
            Intent intent = new Intent(getApplicationContext(), CancelTripActivity.class);
            startActivityForResult(intent, REQUEST_CODE);
			break;
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
			MyLog.d("JobDetail", "cancel order clicked ");
			// A missing extra defaults to 0, which cancelJob treats as a driver cancel.
			int cancelReason = data.getIntExtra(CancelTripActivity.CANCEL_REASON, 0);
			cancelJob(cancelReason);
			Intent intent = new Intent();
			intent.putExtra(RETURN_REASON, 0);
			setResult(Activity.RESULT_OK, intent);
			// it's time to terminate current job detail activity
			finish();
		}
	}
    
    private void callPassenger() {
		if(mPassengerPhone != null)
		{
			// The local number is used when the driver's and passenger's country phone codes
			// match; otherwise the full number is used. Example: same code but an empty local
			// number still falls back to mPassengerPhone.
			String phoneToCall = mPassengerLocalPhone;
			
			if(!sessionMgr.getCountryPhoneCode().equals(mPassengerCountryPhoneCode)){
				phoneToCall = mPassengerPhone;
			}
			
			if(phoneToCall == null || phoneToCall.isEmpty()){
				phoneToCall = mPassengerPhone;
			}
			
			// ACTION_CALL dials directly instead of opening the dialer, which on Android requires
			// the CALL_PHONE permission.
			Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
			String phoneNo = "tel:"+phoneToCall;
			Uri phoneUri = Uri.parse(phoneNo);   
			phoneCallIntent.setData(phoneUri);
			startActivity(phoneCallIntent);
		}
	}

    private void messageHandler(JSONObject obj)
    {
    	mJob = new Job(obj);
    	mIdentifier = MyTool.getIdentifier(mJob);
    	
    	mTxtPassengerName.setText(mJob.getPassengerName());
    	mPassengerPhone = mJob.getPassengerPhone();  
    	mPassengerLocalPhone = mJob.getPassengerLocalPhone();
    	mPassengerCountryPhoneCode = mJob.getPassengerCountryPhoneCode();
    	    	
    	mTxtIdentifier.setText(mIdentifier);
    	mTxtPickupAddr.setText(mJob.getPickupAddr());
        // The "allpro" flavor shows only the note line and never sets the drop-off address.
        if(BuildConfig.FLAVOR.equals("allpro")){
        	mTxtPassengerNumber.setText(getResources().getString(R.string.note1)+mJob.getInfo());
        }
        else{
        	mTxtDropoffAddr.setText(mJob.getDestAddr());
            // For vehicle types 32 to 36, the line shows the note, then the recipient name and the
            // recipient phone, each added only when longer than one character.
            if(mJob.getVehicleType() == 32 || mJob.getVehicleType() == 33 ||mJob.getVehicleType() == 34 || mJob.getVehicleType() == 35 ||mJob.getVehicleType() ==36 ){
            	String note = getResources().getString(R.string.note1)+mJob.getInfo();
            	if(mJob.getRecipientName() != null && mJob.getRecipientName().length() > 1 )
            		note = note + getResources().getString(R.string.recipient)+mJob.getRecipientName();
            	if(mJob.getRecipientPhone() != null && mJob.getRecipientPhone().length() > 1 )
            		note = note + getResources().getString(R.string.recipient_phone)+ mJob.getRecipientPhone() ;
            	mTxtPassengerNumber.setText(note);
            }else{
            	// Other types show the passenger count, and the note only when it is longer than
            	// one character; e.g. count 2 and info "Wheelchair" yields the label + "2.
            	// Note:Wheelchair".
            	if(mJob.getInfo() != null && mJob.getInfo().length() > 1){
            		mTxtPassengerNumber.setText(getResources().getString(R.string.label_passenger_number)+String.valueOf(mJob.getPassengerNumber())+". Note:"+mJob.getInfo());
            	}else{
            		mTxtPassengerNumber.setText(getResources().getString(R.string.label_passenger_number)+String.valueOf(mJob.getPassengerNumber()));	
            	}
            }
        }
        	
    	String pickupTime = mJob.getPickupTime();
		DateTimeFormatter parser = ISODateTimeFormat.dateTime();
		// The pickup time must be in full ISO 8601 date-time form; parseDateTime throws
		// IllegalArgumentException otherwise, and nothing here catches it. The parsed value is in
		// the default time zone.
		DateTime dt = parser.parseDateTime(pickupTime);
		// Shows 12-hour time with AM/PM, then the month without padding, a two-digit day and the
		// short weekday name.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a M/dd E");
		String timeDisplay = dt.toString(fmt);
		
		mTxtPickupTime.setText(timeDisplay);
		
		// get all the dependents
		JSONArray dependents = mJob.getDependents();
		
		if(dependents != null){
			populateListView(dependents);
		}
		
    }
    
    private void populateListView(JSONArray dependents) {
        
		// An entry that is not an object is logged and its array slot is left null.
		JSONObject[] orders = new JSONObject[dependents.length()];
        for (int n = 0; n < dependents.length(); n++)
        {
        	JSONObject object;
			try {
				object = dependents.getJSONObject(n);
	            orders[n] = object;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        // Appends to whatever the adapter already holds.
        adapter.addAll(orders);
        
        adapter.notifyDataSetChanged();
	}

	private class MyListAdapter extends ArrayAdapter<JSONObject> {
		private final Context context;

		public MyListAdapter(Context context, List<JSONObject> values) {
			super(context, R.layout.dependent_item_view, values);
			this.context = context;
		}
		
		/**
		 * optString turns missing keys into empty strings, so a dependent with no last name shows
		 * as "first ".
		 */
		public void populateDependentItemView(View rowView, JSONObject jsonObj){
			String firstName = jsonObj.optString("firstName");
			String lastName = jsonObj.optString("lastName");
			String height = jsonObj.optString("height");
			String birthDate = jsonObj.optString("birthDate");
			String phone = jsonObj.optString("phone");
			final String photo = jsonObj.optString("photo");
			String medicalInfo = jsonObj.optString("medicalInfo");
			
			TextView txtName = (TextView)rowView.findViewById(R.id.txt_name);
			txtName.setText(firstName + " " + lastName);
			
			TextView txtHeight = (TextView)rowView.findViewById(R.id.txt_height);
			txtHeight.setText(height);

			TextView txtBirthDate = (TextView)rowView.findViewById(R.id.txt_birthDate);
			txtBirthDate.setText(birthDate);

			TextView txtPhone =(TextView)rowView.findViewById(R.id.txt_phone);
			txtPhone.setText(phone);

			TextView txtMedicalInfo = (TextView)rowView.findViewById(R.id.txt_medicalInfo);
			txtMedicalInfo.setText(medicalInfo);
			
			final ImageView photoView = (ImageView)rowView.findViewById(R.id.img_dependent);
			
			// Loading of the dependent's photo is posted to the UI thread, and MyTool.loadImage
			// receives the size as the strings "180" and "180".
			runOnUiThread(new Runnable(){
				public void run(){
					MyTool.loadImage(photo, photoView, "180", "180");
				}
			});

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, ignoring convertView.
			View rowView = inflater.inflate(R.layout.dependent_item_view, parent, false);
			JSONObject jsonObj = getItem(position);
            populateDependentItemView(rowView, jsonObj);
			return rowView;
		}
	}
	
	private void setCustomActionBar() {
		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_trip_detail);
		
		Button backButton = (Button) findViewById(R.id.actionbar_left_button);
    	backButton.setVisibility(View.VISIBLE);
    	backButton.setText(R.string.button_back);
    	Drawable img = getApplicationContext().getResources().getDrawable( R.drawable.back );
    	// setCompoundDrawables draws using the drawable's bounds, so the icon is sized to 60 by 60
    	// first.
    	img.setBounds( 0, 0, 60, 60 );
    	backButton.setCompoundDrawables( img, null, null, null );
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Finishes without calling setResult, so the caller gets RESULT_CANCELED rather
				// than the cancel reason.
				JobDetailActivity.this.finish();
			}
		});
        
	}
}
