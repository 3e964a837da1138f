/*
 * Shows whether the driver's status check passes. onCreate sets up the action bar and session,
 * hides the help text, and posts userId and session to /api/checkStatus through AsyncHttpMethod.
 * When the reply's code is not 1 or cannot be parsed, the status turns red with the not-OK message
 * and the help text appears. A code of 1 leaves the layout's text as it is.
 */
package com.priravex.driver;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priravex.driver.util.AsyncHttpMethod;
import com.priravex.driver.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusActivity extends Activity {

	TextView mTxtStatus;
	TextView mTxtStatusHelp;
	
	SessionManager sessionMgr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		
		setCustomActionBar();
		sessionMgr = new SessionManager(getApplicationContext());
		
		mTxtStatus = (TextView)findViewById(R.id.txtStatus);
		mTxtStatusHelp = (TextView)findViewById(R.id.txtStatusHelp);
		mTxtStatusHelp.setVisibility(View.INVISIBLE);
		
		checkStatus();
	}
	
	private void setCustomActionBar() {
		
		TextView title = (TextView)findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_status);

		Button button = (Button)findViewById(R.id.actionbar_left_button);
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.button_back);   
		Drawable img = getApplicationContext().getResources().getDrawable( R.drawable.back);
		// Bounds are needed because setCompoundDrawables draws the icon at the drawable's own
		// bounds, here 60 by 60.
		img.setBounds(0, 0, 60, 60);
		button.setCompoundDrawables(img, null, null, null);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void checkStatus() {
		
		// The body is built as JSON text and handed to AsyncHttpMethod as a method, path and body
		// array.
		JSONObject params=new JSONObject();
		try {
			params.put("userId", sessionMgr.getUserId() );
			params.put("session", sessionMgr.getSession() );
		} catch (JSONException e) {
		}
		String[] task = {"POST", "/api/checkStatus", params.toString()};
		
        MyLog.d("Button Click", task[2]);

        AsyncHttpMethod asyncHttp = new AsyncHttpMethod(new AsyncHttpMethod.TaskListener() {
			@Override
			public void onFinished(String result) {
				
				// Parse the result; any failure marks the status as not OK
				try {
					JSONObject json = new JSONObject(result);
					// A missing code counts as -1, so it also falls into the not-OK branch.
					int code = json.optInt("code", -1);
					if (code != 1) {
						
						// UI changes are posted with runOnUiThread, so they run on the main thread
						// whichever thread delivers the result.
						runOnUiThread(new Runnable() {
							public void run() {
								 mTxtStatus.setTextColor(Color.RED);
								 mTxtStatus.setText(getResources().getString(R.string.locationNotOK));
								 mTxtStatusHelp.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (JSONException e) {
					// Unparseable replies, including an empty string, get the same not-OK display.
					runOnUiThread(new Runnable() {
						public void run() {
							 mTxtStatus.setTextColor(Color.RED);
							 mTxtStatus.setText(getResources().getString(R.string.locationNotOK));
							 mTxtStatusHelp.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
		
		asyncHttp.execute(task);
		
    }

}
