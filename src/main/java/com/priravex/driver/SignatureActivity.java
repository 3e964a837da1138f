/*
 * Collects a passenger's signature for a credit card payment and reports it to the server.
 * onCreate reads the order and fare extras, shows the base, toll and promotion amounts, and lets
 * the driver pick a tip of 0, 10, 15 or 20 percent, which is kept in mTipPercentage. Pressing done
 * turns the pad into a PNG and uploads it to Cloudinary on a background task. The returned url is
 * then sent with the tip and toll to the order's payment endpoint. On a code 1 reply, the fare
 * fields are refreshed from the response and passed, with the other intent values, to
 * EditCreditCardActivity.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudinary.Cloudinary;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class SignatureActivity extends Activity {
	private static final String LOGTAG = "SignatureActivity";
	/**
	 * Progress dialog shown while the signature uploads; it is set in uploadBitmap, then dismissed
	 * and cleared in onPostExecute.
	 */
	Dialog dialog;

	/**
	 * Order and fare state filled by getIntentInfo; the amounts may later be replaced by the
	 * server reply in payOrderWithSignature, and all of them are forwarded to the next screen.
	 */
	int mOrderNo;
	int mPassengerId;
	Boolean mIsDispatch;
	Boolean mIsPrepaid;
	Boolean mIsFlatRate;
	Boolean mHasCreditCard;
	String mPassengerEmail;
	String mPassengerUUID;
	double mBaseAmount;
	double mTipAmount;
	/**
	 * Tip percent from 0 to 20, set by the segment listener and sent with the payment request.
	 */
	double mTipPercentage;
	double mPromotionAmount;
	double mTollAmount;
	double mTotalAmount;
	double mDriverCashBucket;

	SignaturePad mSignaturePad;
	TextView mBaseAmountText;
	TextView mTipAmountText;
	TextView mTollAmountText;
	TextView mPromotionAmountText;
	SegmentView mTipSegment;

	SessionManager mSessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		mTipSegment = (SegmentView) findViewById(R.id.segment_view);

		mSessionManager = new SessionManager(getApplicationContext());

		//Set default tip % to 0
		TextView defaultTip = (TextView) mTipSegment.findViewWithTag(0);
		// findViewWithTag(0) finds the segment whose tag equals Integer 0, the first option;
		// selecting it matches mTipPercentage being reset to 0 in bindFareInfo.
		defaultTip.setSelected(true);

		this.setCustomActionBar();
		this.setSegmentClickListener();

		Intent intent = getIntent();
		// The extras must be read before bindFareInfo, which formats the amounts they supply.
		getIntentInfo(intent);

		bindFareInfo();

		//Make links clickable
		TextView linkTerms = (TextView) findViewById(R.id.txtTerms);
		linkTerms.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml turns the anchor markup in the termsLink string into spans, and the
		// LinkMovementMethod set just above makes those spans respond to taps.
		linkTerms.setText(Html.fromHtml(this.getResources().getString(R.string.termsLink)));

	}

	/**
	 * Writes the amounts with two decimals, so a base of 12.5 shows as "$ 12.50". The tip
	 * percentage read from the intent is reset to 0 to match the default segment, and the tip
	 * shows "$ 0" until a segment is tapped.
	 */
	private void bindFareInfo() {
		mBaseAmountText = (TextView) findViewById(R.id.text_base_amount);
		mTipAmountText = (TextView) findViewById(R.id.text_tip_amount);
		mTollAmountText = (TextView) findViewById(R.id.text_toll_amount);
		mPromotionAmountText = (TextView) findViewById(R.id.text_promotion_amount);

		mBaseAmountText.setText(String.format("$ %.2f", mBaseAmount));
		mTipPercentage = 0;
		mTipAmountText.setText("$ 0");
		mTollAmountText.setText(String.format("$ %.2f", mTollAmount));
		mPromotionAmountText.setText(String.format("$ %.2f", mPromotionAmount));
	}

	//Read the order, passenger and fare details passed in the intent.
	private void getIntentInfo(Intent intent) {
		mOrderNo = intent.getIntExtra("orderNo", 0);
		mPassengerId = intent.getIntExtra("passengerId", 0);
		mBaseAmount = intent.getDoubleExtra("baseAmount", 0.0);
		mTipAmount = intent.getDoubleExtra("tipAmount", 0.0);
		mTipPercentage = intent.getDoubleExtra("tipPercentage", 0.0);
		mPromotionAmount = intent.getDoubleExtra("promotionAmount", 0.0);
		mTollAmount = intent.getDoubleExtra("tollAmount", 0.0);
		mTotalAmount = intent.getDoubleExtra("totalAmount", 0.0);
		mIsDispatch = intent.getBooleanExtra("isDispatch", false);
		mIsPrepaid = intent.getBooleanExtra("isPrepaid", false);
		mIsFlatRate = intent.getBooleanExtra("isFlatRate", false);
		mHasCreditCard = intent.getBooleanExtra("hasCreditCard", false);
		mPassengerEmail = intent.getStringExtra("passengerEmail");
		mPassengerUUID = intent.getStringExtra("passengerUUID");
		mDriverCashBucket = intent.getDoubleExtra("driverCashBucket", 0.0);

	}

	/**
	 * Fills the shared action bar layout with this screen's title and a back button that closes
	 * the activity.
	 */
	private void setCustomActionBar() {
		// This is custom action bar
		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_signature);

		Button button = (Button) findViewById(R.id.actionbar_left_button);
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.button_back);
		Drawable img = getApplicationContext().getResources().getDrawable(
				R.drawable.back);
		if (img != null) {
			// setCompoundDrawables draws the icon within the drawable's own bounds, so without
			// this 60 by 60 box the icon would have zero size.
			img.setBounds(0, 0, 60, 60);
		}
		button.setCompoundDrawables(img, null, null, null);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Click handler bound from the layout; it wipes the pad so the passenger can sign again.
	 */
	public void clearSignature (View view) {
		mSignaturePad.clear();
	}

	/**
	 * Click handler for the done button; passes the pad's current bitmap to uploadBitmap, which
	 * does nothing when the bitmap is null.
	 */
	public void doneSignature (View view) {
		Bitmap bitmap = mSignaturePad.getSignatureBitmap();

		this.uploadBitmap(bitmap);
	}

	//Upload bitmap of simple signature to cloudinary
	private void uploadBitmap(Bitmap bitmap) {

		// Encodes the bitmap as PNG in memory and wraps the bytes in a stream for the upload task;
		// with a null bitmap, no dialog or request is started.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
			byte[] bitmapdata = bos.toByteArray();

			ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);


			AsyncTask<ByteArrayInputStream, Void, JSONObject> uploadTask = new AsyncTask<ByteArrayInputStream, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(ByteArrayInputStream... params) {
					// Runs off the UI thread. It builds a Cloudinary client from the configured
					// url, uploads the stream with no options, and returns the response, or null
					// if the upload throws IOException.
					JSONObject result;
					try {
						String url = getString(R.string.cloudinary_url);
						Cloudinary cloudinary = new Cloudinary(url);
						Map emptyMap = Cloudinary.emptyMap();
						result = cloudinary.uploader().upload(params[0],emptyMap);
					} catch (IOException e) {
						e.printStackTrace();
						result = null;
					}

					return  result;
				}

				@Override
				protected void onPostExecute(JSONObject jsonObject) {
					// Runs on the UI thread after the upload, and the dialog is dismissed in both
					// outcomes.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}

					if (jsonObject != null) {
						MyLog.d(LOGTAG, jsonObject.optString("url", ""));
						// A missing url key yields an empty string, which is still passed on to
						// the payment request.
						String signatureUrl = jsonObject.optString("url", "");
						payOrderWithSignature(signatureUrl);
					} else {
						String msg = getString(R.string.msg_upload_signature_fail);
						MyTool.showAlertForSeconds(SignatureActivity.this, msg);
					}
				}
			};

			// The dialog is assigned before execute, so it already exists when onPostExecute
			// dismisses it.
			dialog = ProgressDialog.show(this, "Uploading", "Uploading signature");
			uploadTask.execute(bs);
		}
	}

	//Pay order with signature url to server, paymentType is credit card here
	private void payOrderWithSignature (String signatureUrl) {
		// Sends the payment as a PUT to the order's endpoint; the tip goes as a percentage, and
		// the tip amount used afterwards is the one the reply returns.
		RequestParams params = new RequestParams();
		params.put("session", mSessionManager.getSession());
		params.put("paymentType", "Credit Card");
		params.put("tipPercentage", mTipPercentage);
		params.put("tollAmount", mTollAmount);
		params.put("signature", signatureUrl);

		String url = "api/jobPaymentType/" + mOrderNo;
		PriravexRestClient.put(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				// Only a 200 status with code 1 moves on; any other reply leaves this screen in
				// place with no message.
				if (statusCode == 200) {
					int code = response.optInt("code", 0);

					if (code == 1) {
						JSONObject data = response.optJSONObject("data");

						Intent intent = new Intent(
								getApplicationContext(), EditCreditCardActivity.class);

						if (data != null) {
							// Server amounts replace the values from the intent, so the next
							// screen gets the reply's figures, and any missing key becomes 0.0.
							mBaseAmount = data.optDouble("baseAmount", 0.0);
							mTotalAmount = data.optDouble("totalAmount",0.0);
							mTollAmount = data.optDouble("tollAmount",0.0);
							mPromotionAmount = data.optDouble("promotionAmount", 0.0);
							mTipAmount = data.optDouble("tipAmount",0.0);

							intent.putExtra("originTotalAmount", data.optDouble("orginTotalAmount", 0.0));
							intent.putExtra("taxAmount", data.optDouble("taxAmount", 0.0));

							// isAfterSignature is set only when the reply carries data; otherwise
							// the intent holds only the local values below.
							intent.putExtra("isAfterSignature", true);
						}

						// Every value this screen received is passed on, so EditCreditCardActivity
						// gets the same extras plus those taken from the reply.
						intent.putExtra("orderNo", mOrderNo);
						intent.putExtra("baseAmount", mBaseAmount);
						intent.putExtra("tipAmount", mTipAmount);
						intent.putExtra("tipPercentage", mTipPercentage);
						intent.putExtra("promotionAmount", mPromotionAmount);
						intent.putExtra("tollAmount", mTollAmount);
						intent.putExtra("totalAmount", mTotalAmount);
						intent.putExtra("isDispatch", mIsDispatch);
						intent.putExtra("isPrepaid", mIsPrepaid);
						intent.putExtra("isFlatRate", mIsFlatRate);
						intent.putExtra("hasCreditCard", mHasCreditCard);
						intent.putExtra("passengerId", mPassengerId);
						intent.putExtra("passengerUUID", mPassengerUUID);
						intent.putExtra("passengerEmail", mPassengerEmail);
						intent.putExtra("driverCashBucket", mDriverCashBucket);

						startActivity(intent);
					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				if(e != null) {
					e.printStackTrace();
				}

				// Any transport or HTTP error ends in this toast, and the request is not retried.
				Toast.makeText(getApplicationContext(), "Network failure. Please try again", Toast.LENGTH_LONG).show();
			}

		});
	}

	private void setSegmentClickListener() {
		// Maps the tapped segment to a tip percent and shows the resulting amount. For example,
		// position 2 with a base of 40.00 gives 15 * 40.00 / 100 = 6.00, shown as "$ 6.00". Any
		// other position keeps the previous percent, and mTipAmount is not changed here.
		mTipSegment.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
			@Override
			public void onSegmentViewClick(View v, int position) {
				switch (position) {
					case 0:
						mTipPercentage = 0;
						break;
					case 1:
						mTipPercentage = 10;
						break;
					case 2:
						mTipPercentage = 15;
						break;
					case 3:
						mTipPercentage = 20;
						break;
					default:
						break;
				}
				mTipAmountText.setText(String.format("$ %.2f", (mTipPercentage * mBaseAmount / 100.0)));
			}
		});
	}

}
