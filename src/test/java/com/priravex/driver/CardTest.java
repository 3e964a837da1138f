/*
 * Robolectric tests of card payment against the server that DriverTestBase starts for each test.
 * Each test opens the fare or card entry screen, fills or taps it as a driver would, then checks
 * the next screen, the toast and the job the server records, read through api("getJobByDriver").
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CardTest extends DriverTestBase {
	/**
	 * The order matches type()'s arguments and the messages array below, so index k names the same
	 * field in each.
	 */
	static final int[] FIELDS = {R.id.etxt_card_holder, R.id.etxt_card_number, R.id.etxt_card_expires, R.id.etxt_card_cvv};

	/** Card entry as the fare screen opens it for Eli's trip 6003 (no card on file). */
	EditCreditCardActivity cardEntry() throws Exception {
		// FareTest's fare intent for order 6003 is reused with only its target class changed.
		Intent i = FareTest.fareIntent(this, 6003, 202).setClass(app, EditCreditCardActivity.class);
		return Robolectric.buildActivity(EditCreditCardActivity.class, i).setup().get();
	}

	static EditText field(Activity a, int id) {
		return a.findViewById(id);
	}

	static void type(Activity a, String holder, String number, String expires, String cvv) {
		String[] v = {holder, number, expires, cvv};
		for (int i = 0; i < v.length; i++) field(a, FIELDS[i]).setText(v[i]);
	}

	@Test
	public void theCardOnFileIsCharged() throws Exception {
		signIn("alice@standin.test", "alice123");
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, FareTest.fareIntent(this, 5003, 201)).setup().get();
		click(fare, R.id.btnCreditCard);
		// The button is checked right after the tap, before any reply, so it must be disabled at
		// once.
		assertFalse(fare.findViewById(R.id.btnCreditCard).isEnabled());
		FareSummaryViewActivity summary = next(FareSummaryViewActivity.class);
		assertEquals("$6.80", text(summary, R.id.txt_total_amount));
		// The server must record the same 6.80 that the summary shows.
		JSONObject job = api("getJobByDriver", "orderNo=5003");
		assertEquals("Credit Card", job.getString("paymentType"));
		assertEquals("Visa ending 4242", job.getString("card"));
		assertEquals(6.8, job.getDouble("paidAmount"), 0.001);
	}

	@Test
	public void aDeclinedChargeLeadsToCardEntry() throws Exception {
		signIn("alice@standin.test", "alice123");
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, FareTest.fareIntent(this, 6003, 202)).setup().get();
		click(fare, R.id.btnCreditCard);
		next(EditCreditCardActivity.class);
		// Compared by its end, so any text before the server's message does not matter.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("The passenger has no card on file"));
		// Without a paymentType, the job was not charged.
		assertFalse(api("getJobByDriver", "orderNo=6003").has("paymentType"));
	}

	@Test
	public void anEnteredCardIsTokenisedAndCharged() throws Exception {
		signIn("alice@standin.test", "alice123");
		EditCreditCardActivity card = cardEntry();
		// This number differs from the accepted one only in its last digit; after the refusal the
		// button is enabled again, and only the number is corrected.
		type(card, "Eli Moss", "4242 4242 4242 4241", "12/40", "123");
		click(card, R.id.btn_credit_card);
		assertTrue("the refused card can be corrected", card.findViewById(R.id.btn_credit_card).isEnabled());
		field(card, R.id.etxt_card_number).setText("4242 4242 4242 4242");
		click(card, R.id.btn_credit_card);
		FareSummaryViewActivity summary = next(FareSummaryViewActivity.class);
		assertEquals("$8.00", text(summary, R.id.txt_total_amount));
		assertEquals("6f1c2a9e-0202-4c1b-9d3e-5a0000000202", summary.getIntent().getStringExtra("passengerUUID"));
		JSONObject job = api("getJobByDriver", "orderNo=6003");
		assertEquals("Credit Card", job.getString("paymentType"));
		// The server records a token beginning "tok_", not the typed number.
		assertTrue(job.getString("card").startsWith("tok_"));
	}

	@Test
	public void aScannedCardFillsTheFields() throws Exception {
		// No sign-in and no intent: scanning only starts card.io and fills the fields, with no
		// request to the server.
		EditCreditCardActivity card = Robolectric.buildActivity(EditCreditCardActivity.class).setup().get();
		clickText(card, "Scan Card");
		Intent scan = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
		assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
		Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
				new CreditCard("4111111111111111", 3, 2031, "737", "10001", "Eli Moss"));
		shadowOf(card).receiveResult(scan, Activity.RESULT_OK, result);
		assertEquals("4111111111111111", text(card, R.id.etxt_card_number));
		assertEquals("03/31", text(card, R.id.etxt_card_expires));
		assertEquals("737", text(card, R.id.etxt_card_cvv));
		assertEquals("10001", text(card, R.id.etxt_card_zip));
	}

	@Test
	public void theFirstWrongFieldIsMarkedAndNothingIsSent() throws Exception {
		signIn("alice@standin.test", "alice123");
		int[] messages = {R.string.msg_input_card_holder, R.string.msg_invalid_number, R.string.msg_invalid_expires, R.string.msg_invalid_CVV};
		// Only the first wrong field is marked: in cases 0 to 3 the CVV "12" is also wrong but
		// must have no error, and case 4 shows it marked once the other fields pass.
		String[][] cases = {  // the fields, and which is wrong
				{"  ", "4242424242424241", "1240", "12", "0"},
				{"Eli Moss", "4242424242424241", "1240", "12", "1"},
				{"Eli Moss", "4242424242424242", "1240", "12", "2"},  // no slash
				{"Eli Moss", "4242424242424242", "12/4-", "12", "2"},
				{"Eli Moss", "4242424242424242", "12/40", "12", "3"}};
		for (String[] c : cases) {
			EditCreditCardActivity card = cardEntry();
			type(card, c[0], c[1], c[2], c[3]);
			click(card, R.id.btn_credit_card);
			for (int k = 0; k < FIELDS.length; k++) {
				CharSequence error = field(card, FIELDS[k]).getError();
				// The message, such as "2/3", names the case and field; the expected error is set
				// only at the wrong index and null everywhere else.
				assertEquals(c[4] + "/" + k, k == Integer.parseInt(c[4]) ? card.getString(messages[k]) : null, error == null ? null : error.toString());
			}
		}
		// The wait gives any request or started activity time to appear; none may.
		settle(500);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(api("getJobByDriver", "orderNo=6003").has("paymentType"));
	}

	@Test
	public void theExpiryFieldAddsAndTakesTheSlash() throws Exception {
		EditCreditCardActivity card = Robolectric.buildActivity(EditCreditCardActivity.class).setup().get();
		EditText expires = field(card, R.id.etxt_card_expires);
		expires.getText().append("0");
		assertEquals("0", expires.getText().toString());
		expires.getText().append("8");
		assertEquals("08/", expires.getText().toString());
		expires.getText().append("2");
		// Deleting the "2" leaves "08/", and the field then drops the slash as well, giving "08".
		expires.getText().delete(3, 4);  // backspace
		assertEquals("08", expires.getText().toString());
	}
}
