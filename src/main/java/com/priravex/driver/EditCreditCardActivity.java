/*
 * Collects card details, typed or scanned, for a finished order, turns them into a Stripe token
 * and asks the server to charge that token, then hands the fare data on to the fare summary
 * screen. Fare and passenger values arrive as intent extras in onCreate, are held in fields, and
 * are copied unchanged into the next intent after a successful charge. The submit button is
 * disabled on each tap. It is re-enabled when validation fails, when no Stripe client exists, on a
 * token error, on a server code of -4 and on a network failure. Card scanning fills the same
 * fields as manual entry, so createCard checks both alike.
 */
package com.priravex.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.driver.util.MyLog;
import com.priravex.driver.util.MyTool;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import cz.msebera.android.httpclient.Header;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONObject;

public class EditCreditCardActivity extends Activity implements View.OnClickListener {

    EditText cardHolderEditText;
    EditText cardNumberEditText;
    EditText cardExpiresEditText;
    EditText cardCVVEditText;
    EditText cardZipEditText;
    Button mBtnCreditCard;
    SessionManager sessionManager;
    /**
     * Rebuilt by initStripe on every save; if construction throws on the first attempt it stays
     * null, which saveCredit checks before asking for a token.
     */
    Stripe stripe;

    /**
     * Fare and passenger values from the launching intent; nothing here changes them, and only
     * mOrderNo and mTollAmount are sent to the server, the rest being forwarded to the summary
     * screen.
     */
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
    String mPassengerEmail;
    String mPassengerUUID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_creditcard);
        setCustomActionBar();

        cardHolderEditText = (EditText)findViewById(R.id.etxt_card_holder);
        cardNumberEditText = (EditText)findViewById(R.id.etxt_card_number);
        cardExpiresEditText = (EditText)findViewById(R.id.etxt_card_expires);
        cardCVVEditText = (EditText)findViewById(R.id.etxt_card_cvv);
        cardZipEditText = (EditText)findViewById(R.id.etxt_card_zip);
        mBtnCreditCard = (Button)findViewById(R.id.btn_credit_card);

        mBtnCreditCard.setOnClickListener(this);

        Intent intent = getIntent();
        getIntentInfo(intent);
        // Must exist before the first tap, because initStripe and creditcardPayment read keys,
        // session and partner from it.
        sessionManager = new SessionManager(getApplicationContext());

        setCardExpiresTextChangedListener();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_credit_card) {
            // Disabled first so a second tap cannot start another token request and charge while
            // one is in flight; the failure paths below turn it back on.
            mBtnCreditCard.setEnabled(false);

            saveCredit();
        }
    }

    /**
     * Missing numeric extras default to 0 and missing flags to false; the two strings are null
     * when absent and are passed on as they are.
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
        mPassengerEmail = intent.getStringExtra("passengerEmail");
        mPassengerUUID = intent.getStringExtra("passengerUUID");
        mDriverCashBucket = intent.getDoubleExtra("driverCashBucket", 0.0);
    }

    /**
     * Works in three stages: createCard validates the input and returns null after marking the bad
     * field, initStripe picks a key and builds the client, and createToken answers asynchronously,
     * with only onSuccess moving on to creditcardPayment.
     */
    private void saveCredit() {
        Card card = createCard();

        if (card != null) {
            final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_saving));
            initStripe();
            if (stripe != null) {
                stripe.createToken(
                        card,
                        new TokenCallback() {
                            @Override
                            public void onSuccess(Token token) {
                                // The progress dialog covers tokenization only; the server charge
                                // that follows runs with the button still disabled but no dialog
                                // shown.
                                dialog.dismiss();

                                String tokenId = token.getId();
                                // Charge the card on the server with the Stripe token
                                creditcardPayment(tokenId);
                            }

                            @Override
                            public void onError(Exception error) {
                                dialog.dismiss();
                                mBtnCreditCard.setEnabled(true);
                                MyTool.showAlertForSeconds(getApplicationContext(), error.getLocalizedMessage());
                            }
                        }
                );
            } else {
                // The dialog is already showing here, so it has to be closed; initStripe has
                // already shown the key error.
                dialog.dismiss();
                mBtnCreditCard.setEnabled(true);
            }
        } else {
            mBtnCreditCard.setEnabled(true);
        }
    }

    /**
     * Chooses live or test mode from PriravexRestClient.getIsProduction(), preferring the key
     * stored in the session and falling back to the bundled string resource when the stored key is
     * shorter than two characters.
     */
    private void initStripe() {
        String publishableKey;

        String stripeTestKey = sessionManager.getStripeTestKey();
        String stripeLiveKey = sessionManager.getStripeLiveKey();

        if (PriravexRestClient.getIsProduction()) {
            if (stripeLiveKey.length() > 1) {
                publishableKey = stripeLiveKey;
            } else {
                publishableKey = getString(R.string.stripe_live_key);
            }
        } else {
            if (stripeTestKey.length() > 1) {
                publishableKey = stripeTestKey;
            } else {
                publishableKey = getString(R.string.stripe_test_key);
            }
        }
        MyLog.d("publishableKey: ", publishableKey);
        try {
            // If the constructor throws AuthenticationException the error is shown and stripe
            // keeps its earlier value.
            stripe = new Stripe(publishableKey);
        } catch (AuthenticationException e) {
            MyTool.showAlertForSeconds(getApplicationContext(), e.getLocalizedMessage());
            e.printStackTrace();
        }

    }


    /**
     * Formats the expiry as MM/YY while typing: when the trimmed length grows to 2 a slash is
     * appended, so typing "0" then "8" gives "08/"; when a deletion brings it down to 3, index 2
     * is removed, so backspacing "08/2" gives "08/" and then "08".
     */
    private void setCardExpiresTextChangedListener() {

        cardExpiresEditText.addTextChangedListener(new TextWatcher() {
            // Trimmed length captured in beforeTextChanged, compared in afterTextChanged to tell
            // typing from deleting.
            int oldLength = 0;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldLength = TextUtils.getTrimmedLength(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                int newLength = TextUtils.getTrimmedLength(s);
                // The append and delete re-enter this watcher, but neither branch matches again:
                // appending moves the length up from 2 to 3, and deleting moves it down from 3 to
                // 2.
                if (newLength == 2 && newLength > oldLength) {
                    s.append("/");
                } else if (newLength == 3 && newLength < oldLength) {
                    s.delete(2, 3);
                }
            }
        });
    }

    /**
     * Builds the Card before validating so Stripe's own validators can run; the checks go in a
     * fixed order and stop at the first failure, putting focus and an error on that field and
     * returning null. The zip and the country "US" go in as the last two constructor arguments and
     * neither is checked here.
     */
    private Card createCard() {
        String cardName = cardHolderEditText.getText().toString().trim();
        String cardNumber = cardNumberEditText.getText().toString().trim();
        String cardExpires = cardExpiresEditText.getText().toString().trim();
        // If the text has no slash, or does not split into exactly two parts, month and year both
        // stay 0; a part that is not a number stays 0. For example, "08/27" gives month 8 and year
        // 27.
        Integer expMonth = getExpYearAndMonth(cardExpires)[0];
        Integer expYear = getExpYearAndMonth(cardExpires)[1];
        String cvc = cardCVVEditText.getText().toString().trim();
        String zipCode = cardZipEditText.getText().toString().trim();
        Card card = new Card(cardNumber, expMonth, expYear, cvc, cardName, null, null, null, null, zipCode, "US");

        // Re-reads the raw holder field; a trimmed length of 0 is the same test as cardName being
        // empty.
        if (TextUtils.getTrimmedLength(cardHolderEditText.getText().toString()) == 0) {
            cardHolderEditText.requestFocus();
            cardHolderEditText.setError(getString(R.string.msg_input_card_holder));
            card = null;
        } else if (!card.validateNumber()) {
            cardNumberEditText.requestFocus();
            cardNumberEditText.setError(getString(R.string.msg_invalid_number));
            card = null;
        } else if (!card.validateExpiryDate()) {
            cardExpiresEditText.requestFocus();
            cardExpiresEditText.setError(getString(R.string.msg_invalid_expires));
            card = null;
        } else if (!card.validateCVC()) {
            cardCVVEditText.requestFocus();
            cardCVVEditText.setError(getString(R.string.msg_invalid_CVV));
            card = null;
        }

        return card;
    }


    private Integer[] getExpYearAndMonth(String cardExpires) {
        Integer[] expYearAndMonth = {0 , 0};

        // "MM/YY" -> {month, year}
        if (cardExpires.contains("/") == true) {
            // split drops trailing empty parts, so "08/" yields a single part and both values stay
            // 0, which the expiry check then rejects.
            String[] strings = cardExpires.split("/");
            if (strings.length == 2) {
                try {
                    expYearAndMonth[0] = Integer.parseInt(strings[0]);
                    expYearAndMonth[1] = Integer.parseInt(strings[1]);
                } catch (NumberFormatException e) {
                    // A part that is not a number leaves a date that fails validation.
                }
            }
        }
        return expYearAndMonth;
    }

    /**
     * Posts the order number, session, toll amount, Stripe token id and partner to
     * api/passenger/charge1; of the fare values only the toll goes to the server.
     */
    private void creditcardPayment(String token) {

        RequestParams params = new RequestParams();
        params.put("orderNo", Integer.toString(mOrderNo));
        params.put("session", sessionManager.getSession());

        params.put("tollAmount", Double.valueOf(mTollAmount));
        params.put("token", token);
        params.put("partner", sessionManager.getPartner());
        String url = "api/passenger/charge1";
        PriravexRestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    // A 200 reply can still report a refused charge: code -4, with the reason
                    // under msg.message, shows a long toast and re-enables the button, while any
                    // other code or a null body is treated as success.
                    if (response != null && response.optInt("code") == -4) {
                        String msgString = "";
                        JSONObject msg = response.optJSONObject("msg");
                        if (msg != null) {
                            msgString = msg.optString("message");
                        }
                        msgString = "Credit Card Charge FAIL! Please fix the error or try a different credit card. Error Message: " + msgString;
                        Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG).show();
                        mBtnCreditCard.setEnabled(true);
                    } else {

                        // Copies all fourteen values read in getIntentInfo, so the summary screen
                        // receives the same fare data this screen was given.
                        Intent intent = new Intent(getApplicationContext(), FareSummaryViewActivity.class);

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

                        // finish() takes this screen off the back stack, so it is not shown again
                        // when the summary closes.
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
                Toast.makeText(getApplicationContext(), "Payment fail, please try again", Toast.LENGTH_LONG).show();
                mBtnCreditCard.setEnabled(true);
            }
        });

    }

    /**
     * Sets the title and a visible back button whose 60 by 60 icon bounds are set by hand because
     * setCompoundDrawables uses the bounds as given; the button simply finishes this screen.
     */
    private void setCustomActionBar() {

        TextView actionBarTitle = (TextView) findViewById(R.id.actionbarTitle);
        actionBarTitle.setText(R.string.title_activity_credit_card);

        Button actionBarBackBtn = (Button) findViewById(R.id.actionbar_left_button);
        actionBarBackBtn.setVisibility(View.VISIBLE);
        actionBarBackBtn.setText(R.string.button_back);

        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.back);
        img.setBounds(0, 0, 60, 60);
        actionBarBackBtn.setCompoundDrawables(img, null, null, null);

        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //-------------- card IO ---------------------------------------
    private static final int MY_SCAN_REQUEST_CODE = 10000; // arbitrary int


    /**
     * Opens the card.io scanner requiring an expiry, not asking for CVV or postal code, and with
     * the scanner's own manual entry turned off; the result comes back in onActivityResult.
     */
    public void scanCreditCard(View view) {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

        // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes, or with no data, are ignored and the fields keep their
        // text.
        if (requestCode == MY_SCAN_REQUEST_CODE && data != null) {

            if (data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                cardNumberEditText.setText(scanResult.cardNumber);

                if (scanResult.isExpiryValid()) {

                    // Rebuilds the MM/YY form that getExpYearAndMonth parses: month 3 and year
                    // 2027 become "03/27". The expiry watcher then sees length 5 and changes
                    // nothing.
                    String month = String.valueOf(scanResult.expiryMonth);
                    if (scanResult.expiryMonth < 10) {
                        month = "0" + month;
                    }
                    String year = String.valueOf(scanResult.expiryYear - 2000);
                    String expiryDate = month + "/" + year;

                    cardExpiresEditText.setText(expiryDate);
                }

                // CVV and postal code are not required by the scan, so either may be null; the
                // fields then keep whatever was typed.
                if (scanResult.cvv != null) {
                    cardCVVEditText.setText(scanResult.cvv);
                }

                if (scanResult.postalCode != null) {
                    cardZipEditText.setText(scanResult.postalCode);
                }

            }
        }

    }

}
