/*
 * Drives the fare screen and the cash, signature and summary screens that follow it under
 * Robolectric. The tests check how a confirmed toll changes the total and is carried forward, when
 * the cash button shows, and what the server records once cash is taken. fareIntent builds the
 * fare screen's extras from the server's fare reply, so most tests start from real order data.
 * enter and done are the two ways a toll gets confirmed. The last test stops the server to see
 * each payment path fail in place, then starts a new one on the same port.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class FareTest extends DriverTestBase {
	/**
	 * The passenger UUID that the server's fare data gives for order 5003; the summary screen must
	 * still carry it after the round trip through the cash screen.
	 */
	static final String DANA_UUID = "6f1c2a9e-0201-4c1b-9d3e-5a0000000201";

	/** The fare screen's intent at the end of a trip: the extras MainActivity puts from the server's api/fare reply. */
	static Intent fareIntent(DriverTestBase t, int orderNo, int passengerId) throws Exception {
		// Reads the order through the test's api helper, and every caller signs in first.
		// tipPercentage and driverCashBucket fall back to 0 when absent, while the other doubles
		// fall back to NaN.
		JSONObject d = t.api("fare", "orderNo=" + orderNo).getJSONObject("data");
		return new Intent(t.app, FareViewActivity.class).putExtra("passengerId", passengerId).putExtra("orderNo", orderNo)
				.putExtra("passengerUUID", d.optString("passengerUUID")).putExtra("tipPercentage", d.optDouble("tipPercentage", 0))
				.putExtra("baseAmount", d.optDouble("baseAmount")).putExtra("tipAmount", d.optDouble("tipAmount"))
				.putExtra("totalAmount", d.optDouble("totalAmount")).putExtra("promotionAmount", d.optDouble("promotionAmount"))
				.putExtra("isPrepaid", d.optBoolean("isPrepaid")).putExtra("isDispatch", d.optBoolean("isDispatch"))
				.putExtra("hasCreditCard", d.optBoolean("hasCreditCard")).putExtra("driverCashBucket", d.optDouble("driverCashBucket", 0))
				.putExtra("passengerEmail", d.optString("passengerEmail"));
	}

	/**
	 * Confirms the field with an Enter key press, only its ACTION_DOWN half, after replacing the
	 * text.
	 */
	static void enter(EditText field, String text) {
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Confirms the field the way the soft keyboard's Done key does, by calling its editor action
	 * directly.
	 */
	static void done(EditText field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void aTollThenCashBackAndCashAgainLeadToTheSummary() throws Exception {
		signIn("alice@standin.test", "alice123");
		// Order 5003 starts at $6.80, and done adds a $3 toll, so this screen and every later one
		// show 6.80 + 3 = $9.80.
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, fareIntent(this, 5003, 201)).setup().get();
		assertEquals("$6.80", text(fare, R.id.txt_total_amount));
		done(fare.findViewById(R.id.txt_toll_amount), "3");
		assertEquals("$9.80", text(fare, R.id.txt_total_amount));

		click(fare, R.id.btnCash);
		CashViewActivity cash = next(CashViewActivity.class);
		assertEquals("$3.00", text(cash, R.id.txt_toll_amount));
		assertEquals("$9.80", text(cash, R.id.txt_total_amount));
		click(cash, R.id.actionbar_left_button);  // Back rebuilds the fare screen
		// The rebuilt screen keeps the confirmed toll, so its total stays $9.80 rather than the
		// server's $6.80.
		FareViewActivity again = next(FareViewActivity.class);
		assertEquals("$9.80", text(again, R.id.txt_total_amount));
		click(again, R.id.btnCash);
		cash = next(CashViewActivity.class);
		assertEquals("$9.80", text(cash, R.id.txt_total_amount));
		// Taking cash on the cash screen records the payment with the server and moves on to the
		// summary.
		click(cash, R.id.btnCash);
		FareSummaryViewActivity summary = next(FareSummaryViewActivity.class);
		assertEquals("$9.80", text(summary, R.id.txt_total_amount));
		assertEquals(DANA_UUID, summary.getIntent().getStringExtra("passengerUUID"));

		// The server's view of the job confirms the payment type and an amount that includes the
		// toll.
		JSONObject job = api("getJobByDriver", "orderNo=5003");
		assertEquals("Cash", job.getString("paymentType"));
		assertEquals(9.8, job.getDouble("paidAmount"), 0.001);
		// the company's 20% of the cash comes off her bucket of 12.50
		assertEquals(10.54, api("fare", "orderNo=5003").getJSONObject("data").getDouble("driverCashBucket"), 0.001);
	}

	@Test
	public void onlyAConfirmedTollCountsAndEnterOnNothingKeepsIt() throws Exception {
		// Built from extras alone with no server call: a total of 18 and a handed-in toll of 1,
		// shown as 1.00.
		Intent i = new Intent(app, FareViewActivity.class).putExtra("totalAmount", 18.0).putExtra("tollAmount", 1.0);
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, i).setup().get();
		EditText toll = fare.findViewById(R.id.txt_toll_amount);
		assertEquals("1.00", toll.getText().toString());
		assertEquals("$19.00", text(fare, R.id.txt_total_amount));  // a toll handed in is in the total
		// Text that is not a number confirms as no toll, so the total drops back to the bare
		// $18.00.
		done(toll, "abc");
		assertEquals("$18.00", text(fare, R.id.txt_total_amount));
		done(toll, "2.5");
		// 2.5 is confirmed, then Enter on an empty field leaves it in place: 18 + 2.5 = $20.50.
		enter(toll, "");
		assertEquals("$20.50", text(fare, R.id.txt_total_amount));
		toll.setText("7");  // typed, never confirmed
		click(fare, R.id.btnCash);
		// The cash screen's intent carries the last confirmed toll of 2.5 and the total built on
		// it, not the typed 7.
		Intent cash = shadowOf(app).getNextStartedActivity();
		assertEquals(2.5, cash.getDoubleExtra("tollAmount", 0), 0);
		assertEquals(20.5, cash.getDoubleExtra("totalAmount", 0), 0.001);
	}

	@Test
	public void theCashButtonFollowsTheDriversCashBucket() throws Exception {
		signIn("bob@standin.test", "bob123");
		// A bucket of -15 hides the cash button, while -10, handed in with no other extras, shows
		// it, so the cut-off lies somewhere between the two.
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, fareIntent(this, 6001, 201)).setup().get();
		assertEquals(View.INVISIBLE, fare.findViewById(R.id.btnCash).getVisibility());  // his bucket is -15
		Intent i = new Intent(app, FareViewActivity.class).putExtra("driverCashBucket", -10.0);
		fare = Robolectric.buildActivity(FareViewActivity.class, i).setup().get();
		assertEquals(View.VISIBLE, fare.findViewById(R.id.btnCash).getVisibility());
	}

	@Test
	public void withoutTheServerEachPaymentSaysSoAndStays() throws Exception {
		signIn("alice@standin.test", "alice123");
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, fareIntent(this, 5003, 201)).setup().get();
		// Both intents are built while the server still answers, since fareIntent needs it;
		// setClass reuses the fare extras for the cash and signature screens.
		Intent cashIntent = fareIntent(this, 5003, 201).setClass(app, CashViewActivity.class);
		Intent sigIntent = fareIntent(this, 6002, 202).setClass(app, SignatureActivity.class);
		// From here every request fails, and each step checks a toast and that no screen moves on.
		server.stop();

		click(fare, R.id.btnCreditCard);
		// The card button comes back enabled once the request has failed, so that marks the end of
		// the attempt.
		waitFor("the card payment to fail", () -> fare.findViewById(R.id.btnCreditCard).isEnabled());
		assertEquals("Payment fail, please try again", ShadowToast.getTextOfLatestToast());
		SignatureActivity sig = Robolectric.buildActivity(SignatureActivity.class, sigIntent).setup().get();
		// Finishing the signature starts its upload, which fails with the app's own upload-failure
		// string.
		clickText(sig, "Done");
		waitFor("the upload to fail", () -> sig.getString(R.string.msg_upload_signature_fail).equals(ShadowToast.getTextOfLatestToast()));
		CashViewActivity cash = Robolectric.buildActivity(CashViewActivity.class, cashIntent).setup().get();
		click(cash, R.id.btnCash);
		waitFor("the cash payment to fail", () -> "Network failure. Please click cash received button again".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(app).getNextStartedActivity());  // no screen moved on

		server = StandInServer.start(port());  // for stopServer
	}
}
