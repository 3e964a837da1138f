/*
 * Checks the fare summary screen: the driver rates the passenger, a receipt email is sent, and the
 * main screen opens with CLEAR_TOP. summary() reuses FareTest's fare intent, retargeted to
 * FareSummaryViewActivity. The email field shows only when the passenger has no email on file, and
 * a known email is kept on the server.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SummaryTest extends DriverTestBase {

	/**
	 * Builds the summary from the same extras as the fare screen for the given order and
	 * passenger.
	 */
	FareSummaryViewActivity summary(int orderNo, int passengerId) throws Exception {
		Intent i = FareTest.fareIntent(this, orderNo, passengerId).setClass(app, FareSummaryViewActivity.class);
		return Robolectric.buildActivity(FareSummaryViewActivity.class, i).setup().get();
	}

	@Test
	public void theRatingAndReceiptEmailAreSentAndTheMainScreenFollows() throws Exception {
		signIn("alice@standin.test", "alice123");
		FareSummaryViewActivity s = summary(6003, 202);  // Eli gave no email
		assertEquals("$8.00", text(s, R.id.txt_base_amount));
		assertEquals(View.VISIBLE, s.findViewById(R.id.txt_email).getVisibility());
		// Thumbs up is stored on the server as the string "true".
		click(s, R.id.driver_thumb_up);
		((EditText) s.findViewById(R.id.txt_email)).setText("eli@standin.test");
		click(s, R.id.btn_submit);
		MainActivity main = next(MainActivity.class);
		// CLEAR_TOP makes the main screen replace the fare screens above it.
		assertTrue((main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		JSONObject job = api("getJobByDriver", "orderNo=6003");
		assertEquals("true", job.getString("driverRatePassenger"));
		assertEquals("eli@standin.test", job.getString("receiptEmail"));
	}

	@Test
	public void aKnownEmailIsKeptAndTheFieldHidden() throws Exception {
		signIn("alice@standin.test", "alice123");
		FareSummaryViewActivity s = summary(5003, 201);
		// With a known email the field is hidden, so the address typed below is ignored and the
		// stored one kept.
		assertEquals(View.GONE, s.findViewById(R.id.txt_email).getVisibility());
		click(s, R.id.driver_thumb_down);
		((EditText) s.findViewById(R.id.txt_email)).setText("other@standin.test");
		click(s, R.id.btn_submit);
		next(MainActivity.class);
		JSONObject job = api("getJobByDriver", "orderNo=5003");
		assertEquals("false", job.getString("driverRatePassenger"));
		assertEquals("dana@standin.test", job.getString("receiptEmail"));
	}
}
