/*
 * Checks the signature step after card payment: the passenger signs, may pick a tip, and Done
 * uploads the signature and tip and opens card entry with the total. stroke synthesizes a touch
 * gesture and sign waits for the pad to be laid out before drawing on it. Server state is then
 * read back through getJobByDriver.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SignatureTest extends DriverTestBase {

	/**
	 * Takes x,y pairs: the first is DOWN, the last UP, the rest MOVE, 20 ms apart. Five points
	 * give DOWN, MOVE, MOVE, MOVE, UP at t, t+20 … t+80.
	 */
	static void stroke(View pad, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0);
			pad.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The passenger signs on the pad. */
	private SignatureActivity sign(SignatureActivity sig) {
		SignaturePad pad = sig.findViewById(R.id.signature_pad);
		// The pad can take no stroke until it has a size.
		waitFor("the pad's size", () -> pad.getWidth() > 0 && pad.getHeight() > 0);
		stroke(pad, 20, 20, 40, 35, 60, 25, 80, 40, 100, 30);
		assertFalse(pad.isEmpty());
		return sig;
	}

	@Test
	public void aSignedDispatchTripUploadsTheSignatureAndGoesOnToCardEntry() throws Exception {
		signIn("alice@standin.test", "alice123");
		FareViewActivity fare = Robolectric.buildActivity(FareViewActivity.class, FareTest.fareIntent(this, 6002, 202)).setup().get();
		click(fare, R.id.btnCreditCard);
		SignatureActivity sig = sign(next(SignatureActivity.class));
		assertEquals("$ 0", text(sig, R.id.text_tip_amount));
		// Segment tag 2 is 15%, so 15% of $8.00 shows as $1.20.
		sig.findViewById(R.id.segment_view).findViewWithTag(2).performClick();  // 15%
		assertEquals("$ 1.20", text(sig, R.id.text_tip_amount));
		clickText(sig, "Done");
		EditCreditCardActivity card = next(EditCreditCardActivity.class);
		Intent i = card.getIntent();
		assertTrue(i.getBooleanExtra("isAfterSignature", false));
		// The total is 8.00 + 1.20 = 9.20.
		assertEquals(9.2, i.getDoubleExtra("totalAmount", 0), 0.001);  // 8.00 and 15%
		assertEquals("6f1c2a9e-0202-4c1b-9d3e-5a0000000202", i.getStringExtra("passengerUUID"));

		JSONObject job = api("getJobByDriver", "orderNo=6002");
		assertEquals("Credit Card", job.getString("paymentType"));
		assertEquals(15, job.getInt("tipPercentage"));
		// The job's signature field is a URL whose fetch must return a non-empty PNG.
		HttpURLConnection c = (HttpURLConnection) new URL(job.getString("signature")).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		try (InputStream in = c.getInputStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void aTipHandedInIsNotSentUntilASegmentIsTapped() throws Exception {
		signIn("alice@standin.test", "alice123");
		// A 10% tip handed in is neither shown nor sent: the server still records 0 because no
		// segment was tapped.
		Intent i = FareTest.fareIntent(this, 6002, 202).setClass(app, SignatureActivity.class).putExtra("tipPercentage", 10.0);
		SignatureActivity sig = sign(Robolectric.buildActivity(SignatureActivity.class, i).setup().get());
		assertEquals("$ 0", text(sig, R.id.text_tip_amount));
		clickText(sig, "Done");
		next(EditCreditCardActivity.class);
		assertEquals(0, api("getJobByDriver", "orderNo=6002").getInt("tipPercentage"));
	}
}
