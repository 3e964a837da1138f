/*
 * Shows the fare breakdown handed over after a card charge, lets the driver rate the passenger
 * with a thumb up or down, and sends the rating and a passenger email to the server before going
 * to MainActivity. Fare values arrive as intent extras and are only displayed. An email field
 * appears only when the intent gave no usable email. The back key is swallowed, so leaving runs
 * through submit, and success and failure replies both lead to MainActivity; onStop clears the
 * order state kept in the session.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONObject;

public class FareSummaryViewActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "FareSummaryViewActivity";

    SessionManager sessionManager;
    int mOrderNo;
    int mPassengerId;
    double mBaseAmount;
    double mTipAmount;
    double mTipPercentage;
    double mPromotionAmount;
    double mTollAmount;
    double mTotalAmount;
    Boolean mIsDispatch;
    Boolean mIsPrepaid;
    Boolean mIsFlatRate;
    double mDriverCashBucket;
    Button mBtnSubmit;
    EditText mEmail;
    String mEmailText;
    TextView mLabelEmail;
    String mPassengerEmail;
    String mPassengerUUID;
    /**
     * Null until a thumb is tapped; each tap overwrites it and swaps both icons so that only the
     * chosen one is colored.
     */
    Boolean mDriverRatePassenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fare_summary);
        setCustomActionBar();

        TextView baseAmountTextView = (TextView)findViewById(R.id.txt_base_amount);
        TextView tipAmountTextView = (TextView)findViewById(R.id.txt_tip_amount);
        TextView promotionAmountTextView = (TextView)findViewById(R.id.txt_promotion_amount);
        TextView tollAmountTextView = (TextView)findViewById(R.id.txt_toll_amount);
        TextView totalAmountTextView = (TextView)findViewById(R.id.txt_total_amount);
        mLabelEmail = (TextView)findViewById(R.id.label_email);
        mEmail = (EditText)findViewById(R.id.txt_email);

        mBtnSubmit = (Button)findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);


        Intent intent = getIntent();
        getIntentInfo(intent);

        loadEmail();

        final ImageView driverThumbUp = (ImageView) findViewById(R.id.driver_thumb_up);
        final ImageView driverThumbDown = (ImageView) findViewById(R.id.driver_thumb_down);
        driverThumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDriverRatePassenger = true;
                driverThumbUp.setImageResource(R.drawable.thumb_up_green);
                driverThumbDown.setImageResource(R.drawable.thumb_down);
            }
        });
        driverThumbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDriverRatePassenger = false;
                driverThumbUp.setImageResource(R.drawable.thumb_up);
                driverThumbDown.setImageResource(R.drawable.thumb_down_red);
            }
        });


        sessionManager = new SessionManager(getApplicationContext());

        // "%.2f" always prints two decimals after the currency symbol, so 7.5 shows as "7.50".
        baseAmountTextView.setText(getString(R.string.currency_symbol) + String.format("%.2f", mBaseAmount));
        tipAmountTextView.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTipAmount));
        promotionAmountTextView.setText(getString(R.string.currency_symbol) + String.format("%.2f", mPromotionAmount));
        tollAmountTextView.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTollAmount));
        totalAmountTextView.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTotalAmount));



    }

    /**
     * Left empty so the back key does nothing; the screen leaves through the submit request.
     */
    @Override
    public void onBackPressed() {
        //disable back pressed

    }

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
        mIsPrepaid= intent.getBooleanExtra("isPrepaid", false);
        mIsFlatRate = intent.getBooleanExtra("isFlatRate", false);
        mPassengerEmail = intent.getStringExtra("passengerEmail");
        mPassengerUUID = intent.getStringExtra("passengerUUID");
        mDriverCashBucket = intent.getDoubleExtra("driverCashBucket", 0.0);

    }

    @Override
    public void onClick(View v) {
        MyLog.d("click:", "111");
        int id = v.getId();
        if (id == R.id.btn_submit) {
            MyLog.d("click:", "2222");
            rateEmailPassenger();
        }
    }

    /**
     * Called from onCreate, already on the UI thread, so the Runnable runs at once. An intent
     * email shorter than 2 characters shows the field for the driver to type one; otherwise the
     * known email goes into mEmailText and the field is hidden.
     */
    private void loadEmail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            MyLog.d("passengerEmail is:", mPassengerEmail);
                if (mPassengerEmail.length() < 2) {
                    mLabelEmail.setVisibility(View.VISIBLE);
                    mEmail.setVisibility(View.VISIBLE);
                } else {
                    mEmailText = mPassengerEmail;
                    mLabelEmail.setVisibility(View.GONE);
                    mEmail.setVisibility(View.GONE);
                }
            }
        });
    }

    private void rateEmailPassenger() {

        MyLog.d("rateEmailPassenger:", "(" + mPassengerEmail + ")");

        String email = mEmail.getText().toString();
        MyLog.d("rateEmailPassenger:", email);
        RequestParams params = new RequestParams();
        params.put("driverRatePassenger", mDriverRatePassenger);
        params.put("session", sessionManager.getSession());
        if (mPassengerEmail.length() > 3) {
            params.put("passengerEmail", mPassengerEmail);
        } else if (email.length() > 3) {
            params.put("passengerEmail", email);
        }


        // The order number travels in the path of a PUT request, with the rating and session in
        // the parameters.
        String url = "api/driverRateEmailPassenger/" + mOrderNo;
        MyLog.d("rateEmailPassenger:", url);
        PriravexRestClient.put(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.d("rateEmailPassenger:", "onSuccess");
                // Both replies open MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the
                // activities above an existing MainActivity in the task, this screen among them.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (e != null) {
                    e.printStackTrace();
                }
                MyLog.d("rateEmailPassenger:", "onFailure");
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPostProcessResponse(instance, response);
            }

        });
    }

    private void setCustomActionBar() {
        TextView actionBarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionBarTitle.setText(R.string.title_activity_fare_summary);
    }

    /**
     * Runs on every stop, not only after submit, so leaving the app from this screen also sets the
     * message flag to false and the status flag and order number to 0.
     */
    @Override
    protected void onStop() {
        super.onStop();
        sessionManager.setHasOngoingMessage(false);
        sessionManager.setStatusFlag(0);
        sessionManager.setOrderNo(0);
    }
}
