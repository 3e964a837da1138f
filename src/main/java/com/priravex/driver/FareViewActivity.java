/*
 * Shows the fare breakdown for a finished order and lets the driver add a toll, then pay by cash
 * or credit card. All fare data arrives as intent extras in getIntentInfo. The displayed total is
 * always the original total plus mTollAmount, and both toll input paths (the enter key and the
 * keyboard Done action) update that field. Each payment path copies the same extras, with the
 * toll-adjusted total, into the intent for the next screen. The credit-card path either opens a
 * local card or signature screen or posts a charge request and routes on its reply.
 */
package com.priravex.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the two payment buttons and its own key listener for the toll
 * field.
 */
public class FareViewActivity extends Activity implements View.OnClickListener, View.OnKeyListener {
    SessionManager sessionManager;
    int mOrderNo;
    int mPassengerId;
    String mPassengerUUID;
    String mPassengerEmail;
    double mBaseAmount;
    double mTipAmount;
    double mTipPercentage;
    double mPromotionAmount;
    /**
     * Starts at zero and is replaced by the incoming "tollAmount" extra, then by whatever the
     * driver types; it is kept apart from mOriginTotalAmount so the total can be recomputed as the
     * toll changes.
     */
    double mTollAmount = 0;
    /**
     * The total received from the caller, excluding toll; it is never changed here.
     */
    double mOriginTotalAmount;
    /**
     * Only written just before a payment intent is built, as mOriginTotalAmount + mTollAmount.
     */
    double mTotalAmount;
    Boolean mIsDispatch;
    Boolean mIsPrepaid;
    Boolean mIsFlatRate;
    Boolean mHasCreditCard;
    /**
     * Compared against a threshold in loadFares to decide whether cash is offered.
     */
    double mDriverCashBucket;
    Button mBtnCash;
    Button mBtnCreditCard;
    EditText mToll;
    TextView mTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fareview);
        setCustomActionBar();

        TextView baseAmount = (TextView) findViewById(R.id.txt_base_amount);
        TextView tipAmount = (TextView) findViewById(R.id.txt_tip_amount);
        TextView promoAmount = (TextView) findViewById(R.id.txt_promotion_amount);

        mTotal = (TextView)findViewById(R.id.txt_total_amount);
        mBtnCash = (Button) findViewById(R.id.btnCash);
        mBtnCreditCard = (Button) findViewById(R.id.btnCreditCard);
        mToll = (EditText)findViewById(R.id.txt_toll_amount);
        mToll.setOnEditorActionListener(new DoneOnEditorActionListener());
        mToll.setOnKeyListener(this);

        Intent intent = getIntent();
        // Extras must be read before loadFares, because the cash-button decision depends on
        // mDriverCashBucket.
        getIntentInfo(intent);
        loadFares();

        // Runs after loadFares, so for these flavors the cash button ends up hidden whatever the
        // cash bucket is. It also means the click listener is attached only when the button may be
        // shown.
        if(BuildConfig.FLAVOR.equals("kalybr") || BuildConfig.FLAVOR.equals("rbp") || BuildConfig.FLAVOR.equals("tride")
                || BuildConfig.FLAVOR.equals("bliz")  || BuildConfig.FLAVOR.equals("steady")) {
            mBtnCash.setVisibility(View.INVISIBLE);
        } else {
            mBtnCash.setOnClickListener(this);
        }

        if(BuildConfig.FLAVOR.equals("tfs")) {
            mBtnCreditCard.setVisibility(View.INVISIBLE);
        } else {
            mBtnCreditCard.setOnClickListener(this);
        }

        sessionManager = new SessionManager(getApplicationContext());

        baseAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mBaseAmount));
        tipAmount.setText(getString(R.string.currency_symbol) + String.format("%.2f", mTipAmount));
        // Unlike the other amounts, the promotion is shown unformatted, so 2.5 displays as "2.5"
        // rather than "2.50".
        promoAmount.setText(getString(R.string.currency_symbol) + mPromotionAmount);
        // The initial total already includes any toll passed in, e.g. 25.00 + 3.50 shows 28.50.
        mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", mOriginTotalAmount + mTollAmount));

        // A zero toll leaves the field empty so the driver types into a blank box instead of
        // editing "0.00".
        if(mTollAmount == 0) {
            mToll.setText("");
        } else {
            mToll.setText(String.format("%.2f", mTollAmount));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCash) {
            cashPayment();
        } else if (v.getId() == R.id.btnCreditCard) {
            // Disabled first so repeated taps cannot fire a second charge. creditcardPayment
            // re-enables it on the local-screen branch, and the failure handler re-enables it.
            mBtnCreditCard.setEnabled(false);
            creditcardPayment();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Any event on the "enter" key
        if ((keyCode == KeyEvent.KEYCODE_ENTER))
        {
            String tmp = mToll.getText().toString().trim();
            if (tmp.length() > 0) {
                try {
                    mTollAmount = Double.parseDouble(tmp);
                    // Example: original total 25.00 and typed "3.5" gives 28.50 on screen.
                    Double total = mOriginTotalAmount + mTollAmount;
                    mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", total));
                } catch(NumberFormatException nfe) {
                    mTollAmount = 0;
                }
            }
            handled = true;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void getIntentInfo(Intent intent) {
        // Missing numeric extras default to 0. A passengerId of 0 is later treated like a
        // passenger without a stored card.
        mOrderNo = intent.getIntExtra("orderNo", 0);
        mPassengerId = intent.getIntExtra("passengerId", 0);
        mBaseAmount = intent.getDoubleExtra("baseAmount", 0);
        mTipAmount = intent.getDoubleExtra("tipAmount", 0);
        mTipPercentage = intent.getDoubleExtra("tipPercentage", 0);
        mPromotionAmount = intent.getDoubleExtra("promotionAmount", 0);
        mOriginTotalAmount = intent.getDoubleExtra("totalAmount", 0);
        mIsDispatch = intent.getBooleanExtra("isDispatch", false);
        mIsPrepaid = intent.getBooleanExtra("isPrepaid", false);
        mIsFlatRate = intent.getBooleanExtra("isFlatRate", false);
        mHasCreditCard = intent.getBooleanExtra("hasCreditCard", false);
        // These two strings are null when the extras are absent and are forwarded as is.
        mPassengerEmail = intent.getStringExtra("passengerEmail");
        mPassengerUUID = intent.getStringExtra("passengerUUID");
        mDriverCashBucket = intent.getDoubleExtra("driverCashBucket", 0);
        mTollAmount = intent.getDoubleExtra("tollAmount", 0);
    }

    private void loadFares() {
        // Cash is offered only while the driver's cash bucket is at or above -10. For example, -5
        // shows the button and -12 hides it.
        float cashBucketThreshold = -10;
        if(BuildConfig.FLAVOR.equals("kalybr") || BuildConfig.FLAVOR.equals("armada") ||
                BuildConfig.FLAVOR.equals("rbp") || BuildConfig.FLAVOR.equals("tride")) {
            mBtnCash.setVisibility(View.INVISIBLE);
        } else {
            if (mDriverCashBucket >= cashBucketThreshold) {
                mBtnCash.setVisibility(View.VISIBLE);
            } else {
                mBtnCash.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the cash screen's intent from the current fields and finishes this activity before
     * starting it, so this screen is not left on the back stack.
     */
    private void cashPayment() {
        Intent intent = new Intent(getApplicationContext(), CashViewActivity.class);
        intent.putExtra("orderNo", mOrderNo);
        intent.putExtra("baseAmount", mBaseAmount);
        intent.putExtra("tipAmount", mTipAmount);
        intent.putExtra("tipPercentage", mTipPercentage);
        intent.putExtra("promotionAmount", mPromotionAmount);
        intent.putExtra("tollAmount", mTollAmount);
        // Recomputed here so that a toll entered after the screen opened is included in the
        // forwarded total.
        mTotalAmount = mOriginTotalAmount + mTollAmount;
        intent.putExtra("totalAmount", mTotalAmount);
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

    /**
     * Chooses between collecting card details locally and charging the stored card on the server.
     */
    private void creditcardPayment() {
        MyLog.d("creditcardPayment", Integer.toString(mPassengerId));
        // A local screen is needed when the order is a dispatch, or has no passenger id, and no
        // card is on file. Dispatch orders go to the signature screen and the others go to card
        // entry. This activity is not finished on this branch, so it stays underneath the new
        // screen.
        if((mIsDispatch || mPassengerId == 0) && !mHasCreditCard) {
            MyLog.d("creditcardPayment", "333");
            // Re-enabled because no request is sent on this branch and the driver may come back
            // here.
            mBtnCreditCard.setEnabled(true);
            Intent intent = new Intent(getApplicationContext(), EditCreditCardActivity.class);
            if(mIsDispatch) {
                intent = new Intent(getApplicationContext(), SignatureActivity.class);
            }
            intent.putExtra("orderNo", mOrderNo );
            intent.putExtra("baseAmount", mBaseAmount);
            intent.putExtra("tipAmount", mTipAmount);
            intent.putExtra("tipPercentage", mTipPercentage);
            intent.putExtra("promotionAmount", mPromotionAmount);
            intent.putExtra("tollAmount", mTollAmount);
            mTotalAmount = mOriginTotalAmount + mTollAmount;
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
        } else {
            MyLog.d("creditcardPayment", "111");
            RequestParams params = new RequestParams();
            params.put("userId", Integer.toString(mPassengerId));
            params.put("orderNo", Integer.toString(mOrderNo));
            params.put("session", sessionManager.getSession());
            // The toll goes to the server separately, so the server works out the charged amount
            // itself.
            params.put("tollAmount", Double.valueOf(mTollAmount));
            params.put("partner", sessionManager.getPartner());

            String url = "api/passenger/charge";

            // The reply may arrive off the main thread, which is why the toasts below are posted
            // with runOnUiThread.
            PriravexRestClient.post(url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        // A reply code of -4 means the stored card was declined. The driver is
                        // sent to card entry with the server's message, or an empty string when
                        // "msg" is missing. Any other 200 reply counts as success and opens the
                        // summary screen.
                        if (response != null && response.optInt("code") == -4) {
                            MyLog.d("creditcardPayment", "2222");
                            JSONObject msg = response.optJSONObject("msg");
                            String message = msg != null ? msg.optString("message") : "";
                            String displayMsg = "Credit Card Charge FAIL! Please ask passenger for credit card and try again. Error message: " + message;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), displayMsg, Toast.LENGTH_LONG).show();
                                }
                            });
                            //take CC Information
                            Intent intent = new Intent(getApplicationContext(), EditCreditCardActivity.class);
                            intent.putExtra("orderNo", mOrderNo);
                            intent.putExtra("baseAmount", mBaseAmount);
                            intent.putExtra("tipAmount", mTipAmount);
                            intent.putExtra("tipPercentage", mTipPercentage);
                            intent.putExtra("promotionAmount", mPromotionAmount);
                            intent.putExtra("tollAmount", mTollAmount);
                            mTotalAmount = mOriginTotalAmount + mTollAmount;
                            intent.putExtra("totalAmount", mTotalAmount);
                            intent.putExtra("isDispatch", mIsDispatch);
                            intent.putExtra("isPrepaid", mIsPrepaid);
                            intent.putExtra("isFlatRate", mIsFlatRate);
                            intent.putExtra("passengerId", mPassengerId);
                            intent.putExtra("passengerUUID", mPassengerUUID);
                            intent.putExtra("passengerEmail", mPassengerEmail);
                            intent.putExtra("driverCashBucket", mDriverCashBucket);
                            finish();
                            startActivity(intent);
                        } else {
                            MyLog.d("creditcardPayment", "222b");
                            final Intent intent = new Intent(getApplicationContext(), FareSummaryViewActivity.class);
                            intent.putExtra("orderNo", mOrderNo);
                            intent.putExtra("baseAmount", mBaseAmount);
                            intent.putExtra("tipAmount", mTipAmount);
                            intent.putExtra("tipPercentage", mTipPercentage);
                            intent.putExtra("promotionAmount", mPromotionAmount);
                            intent.putExtra("tollAmount", mTollAmount);
                            mTotalAmount = mOriginTotalAmount + mTollAmount;
                            intent.putExtra("totalAmount", mTotalAmount);
                            intent.putExtra("isDispatch", mIsDispatch);
                            intent.putExtra("isPrepaid", mIsPrepaid);
                            intent.putExtra("isFlatRate", mIsFlatRate);
                            intent.putExtra("passengerId", mPassengerId);
                            intent.putExtra("passengerUUID", mPassengerUUID);
                            intent.putExtra("passengerEmail", mPassengerEmail);
                            intent.putExtra("driverCashBucket", mDriverCashBucket);
                            finish();
                            startActivity(intent);

                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Payment fail, please try again", Toast.LENGTH_SHORT).show();
                            mBtnCreditCard.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

    private void setCustomActionBar() {
        TextView actionbarTitleTV = (TextView) findViewById(R.id.actionbarTitle);
        actionbarTitleTV.setText(R.string.title_activity_fareview);
    }

    /**
     * Handles the soft keyboard's Done action on the toll field. Unlike onKey, it also resets the
     * toll to 0 and redraws the total when the text is empty or does not parse, so the screen
     * always matches the stored toll.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before parsing so that it closes even when the input is
                // rejected.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String tmp = mToll.getText().toString().trim();
                if (tmp.length() > 0) {
                    try {
                        mTollAmount = Double.parseDouble(tmp);
                        Double total = mOriginTotalAmount + mTollAmount;
                        mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", total));
                    } catch (NumberFormatException nfe) {
                        mTollAmount = 0;
                        Double total = mOriginTotalAmount + mTollAmount;
                        mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", total));
                    }
                } else {
                    mTollAmount = 0;
                    Double total = mOriginTotalAmount + mTollAmount;
                    mTotal.setText(getString(R.string.currency_symbol) + String.format("%.2f", total));
                }
                handled = true;
            }
            return handled;
        }
    }
}
