/*
 * Fetches the logged-in driver's waybill once on creation and fills a read-only screen with
 * driver, vehicle, fare and current-order details. loadWaybill posts the session credentials, and
 * its handler reads the data object. Names, license numbers and plate go to the views, along with
 * the formatted fare, through runOnUiThread. Photos go through showPhotoView, and order number,
 * pickup time, passenger and route fill the order fields. A failed request only shows a toast.
 */
package com.priravex.driver;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class WaybillActivity extends Activity {

	ImageView mDriverImageView;
	ImageView mCarImageView;
	TextView mDriverName;
	TextView mCommercialNo;
	TextView mDriverLicense;
	TextView mLicensePlate;
	TextView mRate;

	TextView mOrderNo;
	TextView mPickupTime;
	TextView mPassengerName;
	TextView mFrom;
	TextView mTo;

	SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill);

		setCustomActionBar();

		mDriverImageView = (ImageView) findViewById(R.id.photo_driver);
		mCarImageView = (ImageView) findViewById(R.id.photo_car);
		mDriverName = (TextView) findViewById(R.id.txt_driver_name);
		mCommercialNo = (TextView) findViewById(R.id.txt_commercial_no);
		mDriverLicense = (TextView) findViewById(R.id.txt_driver_license);
		mLicensePlate = (TextView) findViewById(R.id.txt_license_plate);
		
		mRate  = (TextView) findViewById(R.id.txt_rate);

		mOrderNo = (TextView) findViewById(R.id.txt_order_no);
		mPickupTime = (TextView) findViewById(R.id.txt_pickup_time);
		mPassengerName = (TextView) findViewById(R.id.txt_passenger_name);
		mFrom = (TextView) findViewById(R.id.txt_order_from);
		mTo = (TextView) findViewById(R.id.txt_order_to);

		sessionManager = new SessionManager(getApplicationContext());

		loadWaybill();
	}

	/**
	 * Posts the session's userName and session token to api/waybill; every field update happens
	 * inside the handler.
	 */
	private void loadWaybill() {

		RequestParams params = new RequestParams();
		params.put("userName", sessionManager.getUserName());
		params.put("session", sessionManager.getSession());

		String url = "api/waybill";

		PriravexRestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				// Nothing is shown unless the reply is 200 and contains a data object.
				if (statusCode == 200 && response != null) {

					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						
						final String firstName = data.optString("firstName");
						final String lastName = data.optString("lastName");
						final String commercialLicenseNo = data.optString("commercialLicenseNo");
						final String driverLicenseNumber = data.optString("driverLicenseNumber");
						final String licensePlate = data.optString("licensePlate");
						final String driverPhoto = data.optString("photo");
						final String carPhoto = data.optString("vehiclePhoto");
						
						showPhotoView(driverPhoto, carPhoto);
						
						// A reply without a fare object shows no rate.
						JSONObject fare = data.optJSONObject("fare") != null ? data.optJSONObject("fare") : new JSONObject();
						// optDouble without a fallback gives NaN for an absent key. farePerMile
						// and farePerKm default to 0.0 instead, so the unit choice below can
						// compare them.
						final double baseFare = fare.optDouble("baseFare");
						double farePerMile = fare.optDouble("farePerMile", 0.0); 
						final double farePerMinutes = fare.optDouble("farePerMinute"); 
						final double minFare = fare.optDouble("minFare");
						final double farePerKm = fare.optDouble("farePerKm", 0.0); 
						String fareDisplay;
						if(fare.length() == 0){
							fareDisplay = "";
						}else if(farePerMile == 0 && farePerKm > 0){
							fareDisplay = String.format(getString(R.string.fare_info_km), baseFare, farePerKm, farePerMinutes, minFare);
						}else{
							fareDisplay = String.format(getString(R.string.fare_info), baseFare, farePerMile, farePerMinutes, minFare);
						}
						
						final String rateDisplay = fareDisplay;
						
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
									mDriverName.setText(firstName + " " + lastName);
									mCommercialNo.setText(commercialLicenseNo);
									mDriverLicense.setText(driverLicenseNumber);
									mLicensePlate.setText(licensePlate);
									// The allpro flavor never sets the rate text.
									if(!BuildConfig.FLAVOR.equals("allpro")){
										mRate.setText(rateDisplay);
									}
							}
						});
						

						String orderNo = data.optString("orderNo");

						if (orderNo != null) {

							String pickupTime = data.optString("pickupTime");

							DateTimeFormatter parser = ISODateTimeFormat
									.dateTime();
							// An empty pickupTime skips parsing. Otherwise the value must be an
							// ISO date-time, and it is shown as 24-hour time followed by month,
							// day and two-digit year.
							if (pickupTime.length() > 1) {
								DateTime dt = parser.parseDateTime(pickupTime);
								DateTimeFormatter fmt = DateTimeFormat
										.forPattern("HH:mm MM/dd/yy");
								String timeDisplay = dt.toString(fmt);

								mPickupTime.setText(timeDisplay);
							}

							String passengerName = data
									.optString("passengerName");
							String from = data.optString("from");
							String to = data.optString("to");

							mOrderNo.setText(orderNo);
							mPassengerName.setText(passengerName);
							mFrom.setText(from);
							mTo.setText(to);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				if (e != null) {
					e.printStackTrace();
				}

				// The toast is posted to the UI thread, and any fields already shown are left as
				// they are.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Network failure, please try again",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

		});

	}

	/**
	 * Both images are handed to MyTool on the UI thread, each with the size arguments "180" and
	 * "180" and the flag false.
	 */
	private void showPhotoView(final String driverPhoto, final String carPhoto) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MyTool.loadCloudinaryImage(driverPhoto, mDriverImageView, "180",
						"180", false);
				
				MyTool.loadCloudinaryImage(carPhoto, mCarImageView, "180",
						"180", false);
			}
		});

	}

	private void setCustomActionBar() {

		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_waybill);

		Button backButton = (Button) findViewById(R.id.actionbar_left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.button_back);

		Drawable img = this.getApplicationContext().getResources()
				.getDrawable(R.drawable.back);
		// Bounds are required because setCompoundDrawables draws the drawable at them; here they
		// make a 60 by 60 icon.
		img.setBounds(0, 0, 60, 60);
		backButton.setCompoundDrawables(img, null, null, null);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

}
