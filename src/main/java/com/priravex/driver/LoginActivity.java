/*
 * Signs a driver in and hands over to MainActivity. onCreate fills the email field from the
 * session, shows any "msg" notice and wires the button to doLogin. doLogin checks the fields,
 * locks the button and posts the form. The reply handler sends a reply with code 1 and a "data"
 * object to onLoginSuccess; every other reply and every HTTP failure goes to onLoginFailure, which
 * unlocks the button. onLoginSuccess writes the login, the vehicle and, when present, the partner
 * settings to the session, then replaces the task with MainActivity.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs the driver in with email and password through "api/login", stores the profile, vehicle and
 * partner settings of the reply in the session, then opens MainActivity. SessionManager starts it
 * when nobody is logged in and after logout, with the notice to show in the "msg" extra.
 */
public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";

	private SessionManager session;
	private EditText mEmail, mPassword;
	private Button mBtnLogin;
	private TextView mTxtMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		session = new SessionManager(getApplicationContext());

		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_login);

		mEmail = (EditText) findViewById(R.id.edt_email);
		mPassword = (EditText) findViewById(R.id.edt_password);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mTxtMsg = (TextView) findViewById(R.id.txt_login_msg);

		// logout keeps the email
		mEmail.setText(session.getEmail());

		// The notice is set only when the extra is non-empty, so a plain start keeps the layout's
		// text.
		String msg = getIntent().getStringExtra("msg");
		if (msg != null && msg.length() > 0) {
			mTxtMsg.setText(msg);
		}

		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// MainActivity reads this when it sends a logged-out driver here.
		session.setIsQuit();
		// finishAffinity closes this and every activity below it in the task, so back cannot
		// return to a screen that needs a login.
		finishAffinity();
	}

	private void doLogin() {
		// Only the email is trimmed; the password goes exactly as typed, so its leading or
		// trailing spaces count.
		final String email = mEmail.getText().toString().trim();
		String password = mPassword.getText().toString();

		// Checked after trimming, so an email of only spaces counts as empty and nothing is sent.
		if (email.length() == 0 || password.length() == 0) {
			mTxtMsg.setText(R.string.msg_login_empty);
			return;
		}

		RequestParams params = new RequestParams();
		// the driver's user name is the email
		params.put("userName", email);
		params.put("password", password);
		// shown to the driver's other device, which this login logs out
		params.put("device", Build.MANUFACTURER + " " + Build.MODEL);

		// The button stays disabled until a reply arrives, so a second tap cannot send a second
		// login; onLoginFailure enables it again and success finishes the activity.
		mBtnLogin.setEnabled(false);
		mTxtMsg.setText(R.string.msg_login_wait);
		MyLog.d(TAG, "login " + email);

		PriravexRestClient.post("api/login", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject rlt) {
						// A missing "code" becomes -1, so a reply without it, with any code but 1,
						// or without a "data" object is a failure; the reply's "msg" is shown,
						// else the generic message.
						int code = rlt.optInt("code", -1);
						JSONObject data = rlt.optJSONObject("data");
						if (code == 1 && data != null) {
							onLoginSuccess(email, data);
						} else {
							onLoginFailure(rlt.optString("msg",
									getString(R.string.msg_login_failed)));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A failure reply with a JSON body supplies its "msg"; with no parsed body
						// the generic message is used.
						MyLog.d(TAG, "login failed: " + statusCode + " " + errorResponse);
						String msg = getString(R.string.msg_login_failed);
						if (errorResponse != null) {
							msg = errorResponse.optString("msg", msg);
						}
						onLoginFailure(msg);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Reached when the body is not JSON, such as an HTML error page; only the
						// generic message can be shown.
						MyLog.d(TAG, "login failed: " + statusCode + " " + responseString);
						onLoginFailure(getString(R.string.msg_login_failed));
					}
				});
	}

	private void onLoginFailure(String msg) {
		mBtnLogin.setEnabled(true);
		mTxtMsg.setText(msg);
	}

	private void onLoginSuccess(String loginEmail, JSONObject data) {
		// Each name falls back on the one before: a reply without userEmail or userName for a
		// login as "a@b" stores "a@b" as both.
		String email = data.optString("userEmail", loginEmail);
		String name = data.optString("userName", email);

		JSONArray jobQueue = data.optJSONArray("jobQueue");
		// The job queue is kept as the array's JSON text, or an empty string when the reply has
		// none.
		String orderQueue = "";
		if (jobQueue != null) {
			orderQueue = jobQueue.toString();
		}

		JSONObject partner = data.optJSONObject("partner");
		// Without a partner object or its "name", the partner name already in the session is kept.
		String partnerName = session.getPartner();
		if (partner != null) {
			partnerName = partner.optString("name", partnerName);
		}

		// Missing numbers are stored as 0, except maxPassengers, which defaults to 2; missing
		// strings as "".
		session.createLoginSession(partnerName, name, email,
				data.optInt("organizationId", 0),
				data.optString("organizationName", ""),
				data.optString("organizationPhoto", ""),
				data.optInt("userId", 0),
				data.optString("userRole", ""),
				data.optString("firstName", ""),
				data.optString("lastName", ""),
				data.optString("photo", ""),
				data.optString("phone", ""),
				data.optString("localPhone", ""),
				data.optString("countryPhoneCode", ""),
				data.optString("vehiclePhone", ""),
				data.optString("phoneType", ""),
				data.optString("driverLicenseNumber", ""),
				data.optString("plan", ""),
				data.optString("channel", ""),
				data.optString("session", ""),
				data.optInt("vehicleId", 0),
				data.optInt("vehicleType", 0),
				data.optString("vehiclePhoto", ""),
				data.optString("vehicleTypeName", ""),
				orderQueue,
				data.optInt("maxPassengers", 2),
				data.optInt("currentPassengers", 0));

		session.saveVehicleInfo(data.optString("make", ""),
				data.optString("model", ""), data.optString("year", ""),
				data.optString("licensePlate", ""));

		// The partner settings are overwritten only when the reply carries a partner object;
		// otherwise the stored ones remain.
		if (partner != null) {
			session.savePartner(partner.optString("driverAppName", ""),
					partner.optString("driverAppTitle", ""),
					partner.optString("contactUrl", ""),
					partner.optString("termsUrl", ""),
					partner.optString("privacyUrl", ""),
					partner.optString("facebookUrl", ""),
					partner.optString("twitterUrl", ""),
					partner.optString("stripeTestKey", ""),
					partner.optString("stripeLiveKey", ""),
					partner.optString("tripsUrl", ""),
					partner.optString("driverSignupUrl", ""),
					partner.optString("forgotPasswordUrl", ""),
					partner.optString("copyright", ""));
		}

		MyLog.d(TAG, "logged in, channel " + session.getChannel());

		// NEW_TASK with CLEAR_TASK starts MainActivity in an emptied task, so no earlier screen
		// stays beneath it; finish ends this one.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
}
