/*
 * Tests the incoming job offer: its countdown, the insistent alert, closing by itself, accept,
 * decline and the failure cases. offer() puts Alice on duty, publishes a code 2 message on her
 * channel and returns the offer screen, keeping the main screen in main for later checks. idleFor
 * moves the main looper's clock forward, so timers fire without real waiting. The server's copy of
 * the job is read back through getJobByDriver after each action.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class OfferTest extends DriverTestBase {
	/**
	 * Set by offer(), so it holds a screen only in tests that call offer first.
	 */
	private MainActivity main;

	/** The dispatcher offers an order on Alice's channel. */
	private IncomingJobActivity offer(String data) throws Exception {
		main = onDuty("alice@standin.test", "alice123");
		publish("driver-101", "{\"code\":2,\"data\":" + data + "}");
		return next(IncomingJobActivity.class);
	}

	private void idleFor(int seconds) {
		// Advances the looper's clock by the given seconds and runs each task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void theOfferCountsDownWithAnAlertAndClosesByItself() throws Exception {
		IncomingJobActivity offer = offer("{\"orderNo\":6001}");
		assertEquals("200 Central Park W, New York, NY", text(offer, R.id.txt_pickup_address));
		assertEquals("SEDAN", text(offer, R.id.txt_identifier));
		int left = Integer.parseInt(text(offer, R.id.text_onbar));
		// At least 24 rather than an exact count, since some time may pass before the text is
		// read.
		assertTrue(left >= 24);
		// The session marks an offer as pending while the screen is open.
		assertTrue(session.getHasOngoingMessage());
		NotificationManager alerts = app.getSystemService(NotificationManager.class);
		Notification alert = shadowOf(alerts).getNotification(IncomingJobActivity.NOTIFICATION_ID);
		// FLAG_INSISTENT repeats the alert sound until the notification is cancelled.
		assertTrue((alert.flags & Notification.FLAG_INSISTENT) != 0);

		idleFor(5);
		// Five seconds later the count is five lower, e.g. 25 becomes 20.
		assertEquals(String.valueOf(left - 5), text(offer, R.id.text_onbar));
		idleFor(5);
		// At 10 s in total the alert is gone but the offer is still open.
		assertNull("the alert stops after 10 s", shadowOf(alerts).getNotification(IncomingJobActivity.NOTIFICATION_ID));
		assertFalse(offer.isFinishing());
		idleFor(15);
		// At 25 s in total the offer closes and clears the pending flag.
		assertTrue(offer.isFinishing());
		assertFalse(session.getHasOngoingMessage());
	}

	@Test
	public void acceptIsAcknowledgedAndTheJobShowsOnTheMainScreen() throws Exception {
		IncomingJobActivity offer = offer("{\"orderNo\":6001}");
		click(offer, R.id.accept_button);
		assertTrue(offer.isFinishing());
		waitFor("the job on the main screen", () -> text(main, R.id.actionbarTitle).equals("Order# 6001"));
		assertEquals("Dana Park", text(main, R.id.txtPassengerName));
		assertEquals("Start Job", text(main, R.id.btnAction));  // 11 stores the job as accepted (2)
		assertTrue(text(main, R.id.txtLocation).contains("200 Central Park W, New York, NY"));
		assertEquals(6001, session.getOrderNo());
		JSONObject held = api("getJobByDriver", "orderNo=6001");
		// The server now holds the job for driver 101 in status 2.
		assertEquals(101, held.getInt("driverId"));
		assertEquals(2, held.getInt("orderStatus"));

		click(main, R.id.btnAction);
		waitFor("Arrive", () -> text(main, R.id.btnAction).equals("Arrive"));
		// Start Job moves the server status to 6 and the button to Arrive.
		assertEquals(6, api("getJobByDriver", "orderNo=6001").getInt("orderStatus"));
	}

	@Test
	public void anAcceptThatCannotBeSentIsReported() throws Exception {
		IncomingJobActivity offer = offer("{\"orderNo\":6001}");
		// With the server stopped, the accept request cannot be sent.
		server.stop();
		click(offer, R.id.accept_button);
		waitFor("the report", () -> ShadowToast.showedToast("Networking error"));
	}

	@Test
	public void anUnreadableOfferClosesAndLeavesNoOfferPending() {
		// The extra is not JSON, so the screen finishes during create and leaves no offer pending.
		Intent unreadable = new Intent(app, IncomingJobActivity.class).putExtra("JOB_JSON_STRING", "Order 6001");
		IncomingJobActivity offer = Robolectric.buildActivity(IncomingJobActivity.class, unreadable).create().get();
		assertTrue(offer.isFinishing());
		assertFalse(session.getHasOngoingMessage());
	}

	@Test
	public void declineHandsTheAssignedOrderBack() throws Exception {
		// This offer is already assigned to driver 101 with status 1.
		IncomingJobActivity offer = offer("{\"orderNo\":6001,\"driverId\":101,\"orderStatus\":1}");
		assertEquals(101, api("getJobByDriver", "orderNo=6001").getInt("driverId"));
		click(offer, R.id.reject_button);
		assertTrue(offer.isFinishing());
		assertFalse(session.getHasOngoingMessage());
		// optInt counts an absent driverId as 0, so the wait ends once the assignment is gone.
		waitFor("the order back with the dispatcher", () -> query("getJobByDriver", "orderNo=6001").optInt("driverId") == 0);
		assertEquals(0, api("getJobByDriver", "orderNo=6001").getInt("orderStatus"));
		assertEquals(0, session.getOrderNo());
	}
}
