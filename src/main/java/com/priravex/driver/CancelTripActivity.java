/*
 * Shows three choices and returns the chosen one to the caller as an int extra under
 * CANCEL_REASON, always with RESULT_OK: 0 for cannot make it, 1 for passenger no-show, 2 for do
 * not cancel. The caller must start it for a result and read the extra, because the result code
 * alone does not tell a cancel from a decline.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CancelTripActivity extends Activity implements View.OnClickListener{
    private Button canNotMake;
    private Button passengerNoShow;
    private Button doNotCancelTrip;
    public static final String CANCEL_REASON = "cancelReason";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_trip);
		canNotMake = (Button) findViewById(R.id.can_not_make_it);
		passengerNoShow = (Button) findViewById(R.id.passenger_no_show);
		doNotCancelTrip = (Button) findViewById(R.id.do_not_cancel_trip);
		canNotMake.setOnClickListener(this);
		passengerNoShow.setOnClickListener(this);
		doNotCancelTrip.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.can_not_make_it) {
			Intent intent = new Intent();
			intent.putExtra(CANCEL_REASON, 0);
			setResult(RESULT_OK, intent);
			finish();
		}else if (v.getId() == R.id.passenger_no_show) {
			Intent intent = new Intent();
			intent.putExtra(CANCEL_REASON, 1);
			setResult(RESULT_OK, intent);
			finish();
		}else if (v.getId() == R.id.do_not_cancel_trip) {
			Intent intent = new Intent();
			// Declining still returns RESULT_OK; only the system back key yields RESULT_CANCELED
			// with no data intent.
			intent.putExtra(CANCEL_REASON, 2);
			setResult(RESULT_OK, intent);
			finish();
		}

	}

}
