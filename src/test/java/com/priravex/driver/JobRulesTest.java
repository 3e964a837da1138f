/*
 * Checks which job offers reach the screen under the dispatch rules, how a Job fills gaps the
 * server leaves, that a failed status update reports failure, and that an unknown status code
 * means no order. shown publishes offers on the driver's channel and reads back, in publish order,
 * which offer screens the app started. The rules test changes the session between calls to shown,
 * so each batch is judged against the state set just before it.
 */
package com.priravex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.priravex.driver.model.Job;
import com.priravex.driver.model.JobStatus;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JobRulesTest extends DriverTestBase {

	/** Offers these orders on Alice's channel; gives the orders whose offer screen the app opened. */
	private List<Integer> shown(int... orders) throws Exception {
		for (int orderNo : orders) {
			publish("driver-101", "{\"code\":2,\"data\":{\"orderNo\":" + orderNo + "}}");
		}
		// a code that the service only hands on: once it is handed on, the offers before it are handled
		publish("driver-101", "{\"code\":99,\"data\":{\"orderNo\":0}}");
		waitFor("the messages", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("code", 0) == 99));
		// Cleared so that the next call's wait is not satisfied by this call's marker.
		shadowOf(app).clearBroadcastIntents();
		List<Integer> shown = new ArrayList<>();
		// Drains every started activity, keeps only offer screens, and reads the order number out
		// of the job JSON each was given.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent().getClassName().equals(IncomingJobActivity.class.getName())) {
				shown.add(new JSONObject(i.getStringExtra("JOB_JSON_STRING")).getJSONObject("data").getInt("orderNo"));
			}
		}
		Collections.reverse(shown);  // Robolectric hands the latest first
		return shown;
	}

	@Test
	public void offersFollowTheDispatchRules() throws Exception {
		onDuty("alice@standin.test", "alice123");
		// Off shift no offer shows, and on shift an offer already on screen blocks the next.
		session.setShift(false);
		assertEquals(Arrays.asList(), shown(6001));
		session.setShift(true);
		session.setHasOngoingMessage(true);  // an offer on screen
		assertEquals(Arrays.asList(), shown(6001));
		session.setHasOngoingMessage(false);

		session.setOrderNo(5003);  // busy with her order: only scheduled (5004) and shuttle (6004) jobs come
		// Holds the current order's JSON the way the main screen stores it.
		session.setMessage("{\"orderNo\":5003}");
		assertEquals(Arrays.asList(5004, 6004), shown(6001, 5004, 6004));
		session.setCurrentOrderNo(6004);  // a shuttle job she is on is not offered again
		assertEquals(Arrays.asList(), shown(6004));

		// After logout no offer shows.
		session.onLogoutSuccess(app);
		assertEquals(Arrays.asList(), shown(6001));
	}

	@Test
	public void jobsFallBackWhereTheServerLeavesFieldsOut() throws Exception {
		// An empty object gives the defaults: order -1, one passenger and the no-destination text.
		Job bare = new Job(new JSONObject("{}"));
		assertEquals(-1, bare.getOrderNo());
		assertEquals(1, bare.getPassengerNumber());
		assertEquals("Ask passenger", bare.getDestAddr());  // the GPS button knows it has no destination

		// Without dispatch fields, pickup and drop-off come from the plain location strings, and
		// the display pickup is the same string.
		Job place = new Job(new JSONObject("{\"passengerLocation\":\"Bryant Park\",\"dropoffLocation\":\"JFK\"}"));
		assertEquals("Bryant Park", place.getPickupAddr());
		assertEquals("Bryant Park", place.getDisplayPickupAddr());
		assertEquals("JFK", place.getDestAddr());

		// A dispatch job joins street, city and state for the full pickup but displays only city
		// and state.
		Job dispatch = new Job(new JSONObject("{\"isDispatch\":true,\"pickupAddress\":\"30 Rockefeller Plaza\",\"pickupCity\":\"New York\","
				+ "\"pickupState\":\"NY\",\"isPrepaid\":true,\"passengerLoc\":[-73.9787,40.7587]}"));
		assertEquals("30 Rockefeller Plaza, New York, NY", dispatch.getPickupAddr());
		assertEquals("New York, NY", dispatch.getDisplayPickupAddr());
		assertTrue(dispatch.getIsPrepaid());
		assertArrayEquals(new double[]{-73.9787, 40.7587}, dispatch.getPickupLoc(), 0);  // longitude first, as the maps read it

		// A location array of the wrong length, or a null one, falls back to 0, 0 instead of
		// throwing.
		assertArrayEquals(new double[]{0, 0}, new Job(new JSONObject("{\"passengerLoc\":[-73.9]}")).getPickupLoc(), 0);
		assertArrayEquals(new double[]{0, 0}, new Job(new JSONObject("{\"passengerLoc\":null}")).getPickupLoc(), 0);
	}

	@Test
	public void aStatusUpdateAnsweredWithAnErrorPageFails() throws Exception {
		signIn("alice@standin.test", "alice123");
		Job job = new Job(api("getJobByDriver", "orderNo=5003"));
		// Every request now gets an HTML 502 page, so the callback must report false.
		replyToAll(502, "text/html", "<html><body>Bad Gateway</body></html>");
		// A one-slot array lets the callback hand its result out of the lambda; null means no
		// answer yet.
		Boolean[] outcome = new Boolean[1];
		job.updateServer(JobStatus.STARTED, session.getSession(), (ok, response) -> outcome[0] = ok);
		waitFor("the outcome", () -> outcome[0] != null);
		assertFalse(outcome[0]);
	}

	@Test
	public void anUnknownStatusCodeMeansNoOrder() {
		// An unlisted code such as 13 falls back to NO_ORDER.
		assertSame(JobStatus.NO_ORDER, JobStatus.fromCode(13));
	}
}
