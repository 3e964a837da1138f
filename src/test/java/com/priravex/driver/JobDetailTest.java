/*
 * Checks the job detail screen and the cancel flow it starts. It covers what the screen shows for
 * a stored job, the call it places, and how each cancel choice changes the session and the order's
 * status on the server. detail stores a job the way the main screen would before opening it,
 * cancel walks the cancel screen's result back by hand, and held polls the server until an order
 * reaches a status. The second test runs a no-show from the main screen mid-trip and checks that
 * the next offer starts fresh.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class JobDetailTest extends DriverTestBase {

	/** The job is Alice's current one, stored as the main screen stores what the server gives it. */
	private JobDetailActivity detail(int orderNo) throws Exception {
		// The screen reads its job from the session, so the order number and the server's job JSON
		// must both be set before it is built.
		session.setOrderNo(orderNo);
		session.setMessage(api("getJobByDriver", "orderNo=" + orderNo).toString());
		return Robolectric.buildActivity(JobDetailActivity.class).setup().get();
	}

	/** Taps Cancel, then that choice on the cancel screen, whose result goes back to the detail. */
	private void cancel(JobDetailActivity detail, int choice) {
		click(detail, R.id.btnCancel);
		// Robolectric only records the request, so the cancel screen is built from that intent and
		// its result is fed back to the detail screen by hand.
		ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		CancelTripActivity reasons = Robolectric.buildActivity(CancelTripActivity.class, asked.intent).setup().get();
		click(reasons, choice);
		assertTrue(reasons.isFinishing());
		shadowOf(detail).receiveResult(asked.intent, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
		// Every choice, not cancelling included, finishes the detail screen with RESULT_OK; the
		// choice itself shows only in the session and on the server.
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	private void held(int orderNo, int status) {
		// Polls because the status change reaches the server after the screens have already
		// closed.
		waitFor("order " + orderNo + " in status " + status,
				() -> query("getJobByDriver", "orderNo=" + orderNo).optInt("orderStatus") == status);
	}

	@Test
	public void detailShowsTheJobCallsThePassengerAndCancels() throws Exception {
		signIn("alice@standin.test", "alice123");
		JobDetailActivity detail = detail(5003);
		assertEquals("Dana Park", text(detail, R.id.txtPassengerName));
		assertEquals("350 5th Ave, New York, NY", text(detail, R.id.txt_pickup_address));
		assertEquals("1 Penn Plaza, New York, NY", text(detail, R.id.txt_dropoff_address));
		assertEquals(app.getString(R.string.label_passenger_number) + "2. Note:Two bags", text(detail, R.id.txt_passenger_num));
		ListAdapter dependents = detail.getListView().getAdapter();
		assertEquals(1, dependents.getCount());
		TextView name = dependents.getView(0, null, detail.getListView()).findViewById(R.id.txt_name);
		assertEquals("Mia Park", name.getText().toString());

		click(detail, R.id.btnCall);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2125550201", call.getDataString());  // same country: the local number

		// Not cancelling keeps the order in the session and its status at 2; the two cancel
		// reasons clear the session's order and leave 11 and 8.
		cancel(detail, R.id.do_not_cancel_trip);
		assertEquals(5003, session.getOrderNo());
		held(5003, 2);

		// A new detail screen is needed each time because the last one has finished.
		cancel(detail(5003), R.id.can_not_make_it);
		assertEquals(0, session.getOrderNo());
		held(5003, 11);

		cancel(detail(5004), R.id.passenger_no_show);
		assertEquals(0, session.getOrderNo());
		held(5004, 8);
	}

	@Test
	public void aNoShowAtThePickupStopsTheWaitingTime() throws Exception {
		signIn("alice@standin.test", "alice123");
		session.setOrderNo(5003);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		waitFor("the job", () -> text(main, R.id.btnAction).equals("Start Job"));
		subscribed();
		// Walks the job from Start Job through Arrive into the waiting time before the no-show is
		// chosen.
		click(main, R.id.btnAction);
		waitFor("Arrive", () -> text(main, R.id.btnAction).equals("Arrive"));
		click(main, R.id.btnAction);
		waitFor("the waiting time", () -> text(main, R.id.btnAction).contains("Waiting"));

		click(main, R.id.btnDetail);
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, asked.intent).setup().get();
		cancel(detail, R.id.passenger_no_show);
		// The detail screen's result is handed on to the main screen, which then has to leave the
		// waiting time.
		shadowOf(main).receiveResult(asked.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		held(5003, 8);

		publish("driver-101", "{\"code\":2,\"data\":{\"orderNo\":6001}}");
		click(next(IncomingJobActivity.class), R.id.accept_button);
		waitFor("the next job", () -> text(main, R.id.actionbarTitle).equals("Order# 6001"));
		// Gives the main screen time to update; the button must read Start Job for the new order,
		// not a waiting label from the cancelled one.
		settle(1500);
		assertEquals("Start Job", text(main, R.id.btnAction));
	}
}
