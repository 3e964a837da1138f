/*
 * Shows the fare breakdown for an order paid in cash, taken from Intent extras, and when the cash
 * button is pressed reports the payment with a PUT to api/jobPaymentType/<orderNo>. On status 200
 * it forwards the fare extras to FareSummaryViewActivity and closes; on failure it shows a toast
 * and stays, so the driver can press again. The back button instead returns to FareViewActivity
 * with the same extras but the total reduced by the toll. getIntentInfo fills every field before
 * the amounts are displayed, and sessionManager must exist before cashPaymentReceived reads the
 * session.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class CashViewActivity extends Activity implements View.OnClickListener {
    Button mBtnCash;
    int mOrderNo;
    /**
     * Boxed from getBooleanExtra, so these are never null once getIntentInfo has run.
     */
    Boolean mIsDispatch;
    Boolean mIsPrepaid;
    Boolean mIsFlatRate;
    Boolean mHasCreditCard;
    int mPassengerId;
    String mPassengerUUID;
    String mPassengerEmail;
    /**
     * Amounts are kept as received; this class never recomputes the total from its parts.
     */
    double mBaseAmount;
    double mTipAmount;
    double mTipPercentage;
    double mPromotionAmount;
    double mTollAmount;
    double mTotalAmount;
    double mDriverCashBucket;
    SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cashview);
		setCustomActionBar();

        TextView baseAmount = (TextView) findViewById(R.id.txt_base_amount);
        TextView tipAmount = (TextView) findViewById(R.id.txt_tip_amount);
        TextView promoAmount = (TextView) findViewById(R.id.txt_promotion_amount);

        TextView tollAmount = (TextView) findViewById(R.id.txt_toll_amount);
        TextView totalAmount = (TextView) findViewById(R.id.txt_total_amount);
		
		mBtnCash = (Button) findViewById(R.id.btnCash);
		mBtnCash.setOnClickListener(this);

		// Get the info
		Intent intent = getIntent();
		// Must run before the amounts are formatted, since unset fields would display as 0.00.
		getIntentInfo(intent);
		sessionManager = new SessionManager(getApplicationContext());

		// "%.2f" uses the default locale, so 12.5 shows as "12.50" or "12,50" depending on the
		// device.
		baseAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mBaseAmount));
		tipAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTipAmount));
		promoAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mPromotionAmount));
		tollAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTollAmount));
		totalAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTotalAmount));
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCash:
			cashPaymentReceived();
			break;

		default:
			break;
		}
	}

    /**
     * Missing extras give 0, 0.0, false or null with no check; mHasCreditCard read here is
     * forwarded only on the back path, not to the summary screen.
     */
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
	 * Sends passenger id, session token, the fixed type "Cash", toll and tip percentage; base,
	 * promotion and total amounts are not sent.
	 */
	private void cashPaymentReceived() {
		RequestParams params = new RequestParams();
		params.put("userId", mPassengerId);
		params.put("session", sessionManager.getSession());
		params.put("paymentType", "Cash");
		params.put("tollAmount", mTollAmount);
		params.put("tipPercentage", mTipPercentage);

		String api = "api/jobPaymentType/" + mOrderNo;

		PriravexRestClient.put(api, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Only 200 advances; any other status that reaches onSuccess leaves the
						// screen as is with no message.
						if (statusCode == 200) {
			                Intent intent = new Intent(getApplicationContext(),
			                        FareSummaryViewActivity.class);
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
			                intent.putExtra("passengerId", mPassengerId);
			                intent.putExtra("passengerUUID", mPassengerUUID);
			                intent.putExtra("passengerEmail", mPassengerEmail);
			                intent.putExtra("driverCashBucket", mDriverCashBucket);
			                // finish only marks this screen as finishing, so the following start
			                // still runs and this screen is left off the back stack.
			                finish();
			                startActivity(intent);
	
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable e, JSONObject errorResponse) {
						if (e != null) {
							e.printStackTrace();
						}
						// The button stays enabled and a retry simply reissues the same request.
						Toast.makeText(
								getApplicationContext(),
                                "Network failure. Please click cash received button again",
							    Toast.LENGTH_LONG).show();
					}
				});

	}

	private void setCustomActionBar() {

		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.title_activity_cashview);

		Button backbtn = (Button) findViewById(R.id.actionbar_left_button);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setText(R.string.button_back);
		Drawable img = getApplicationContext().getResources().getDrawable(
				R.drawable.back);
		img.setBounds(0, 0, 60, 60);
		backbtn.setCompoundDrawables(img, null, null, null);
		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        FareViewActivity.class);
                intent.putExtra("orderNo", mOrderNo);
                intent.putExtra("baseAmount", mBaseAmount);
                intent.putExtra("tipAmount", mTipAmount);
                intent.putExtra("tipPercentage", mTipPercentage);
                intent.putExtra("promotionAmount", mPromotionAmount);
                intent.putExtra("tollAmount", mTollAmount);
                // The toll is taken out of the total on the way back, so a total of 27.00 with a
                // toll of 5.00 sends 22.00.
                intent.putExtra("totalAmount", mTotalAmount - mTollAmount);
                intent.putExtra("isDispatch", mIsDispatch);
                intent.putExtra("isPrepaid", mIsPrepaid);
                intent.putExtra("isFlatRate", mIsFlatRate);
                intent.putExtra("hasCreditCard", mHasCreditCard);
				intent.putExtra("passengerId", mPassengerId);
                intent.putExtra("passengerUUID", mPassengerUUID);
                intent.putExtra("passengerEmail", mPassengerEmail);
                intent.putExtra("driverCashBucket", mDriverCashBucket);
                finish();
                startActivity(intent);
			}
		});

	}	


}
