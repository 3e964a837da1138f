package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TripsTest extends DriverTestBase {

	private static int row(ListView list, int orderNo) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((JSONObject) list.getItemAtPosition(i)).optInt("orderNo") == orderNo) {
				return i;
			}
		}
		throw new AssertionError("no row of " + orderNo);
	}

	private static String field(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	@Test
	public void tappingAnActiveJobMakesItTheCurrentJob() {
		signIn("alice@standin.test", "alice123");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		tapMenu(main, R.string.title_activity_trips);
		TripsActivity trips = next(TripsActivity.class);
		ListView list = trips.getListView();
		waitFor("her trips", () -> list.getCount() == 3);
		int done = row(list, 5001), active = row(list, 5003);
		assertEquals("#5003 ACCEPTED", field(list, active, R.id.item_statusText));
		assertEquals("Pickup: Union Square, New York", field(list, row(list, 5002), R.id.item_pickupText));

		tap(list, done);
		assertEquals(0, session.getOrderNo());
		assertFalse(trips.isFinishing());

		controller.pause();
		tap(list, active);
		assertEquals(5003, session.getOrderNo());
		assertEquals(2, session.getOrderStatus());
		assertTrue(trips.isFinishing());
		assertFalse(MainActivity.menu.isMenuShowing());
		controller.resume();
		waitFor("the job on the main screen", () -> text(main, R.id.actionbarTitle).equals("Order# 5003"));
		assertEquals("Dana Park", text(main, R.id.txtPassengerName));
	}

	@Test
	public void futureTripsListTheScheduledDispatchJob() {
		signIn("alice@standin.test", "alice123");
		tapMenu(Robolectric.buildActivity(GoOnDutyActivity.class).setup().get(), R.string.title_activity_future_trips);
		TripsActivity trips = next(TripsActivity.class);
		assertEquals(app.getString(R.string.title_activity_future_trips), text(trips, R.id.actionbarTitle));
		ListView list = trips.getListView();
		waitFor("her future trip", () -> list.getCount() == 1);
		assertEquals("#5004 ACCEPTED", field(list, 0, R.id.item_statusText));
		assertEquals("Pickup: 89 E 42nd St, New York, NY, ", field(list, 0, R.id.item_pickupText));
		assertEquals("Total: $45.0", field(list, 0, R.id.item_totalAmount));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
		signIn("alice@standin.test", "alice123");
		for (int n = 7001; n <= 7020; n++) {  // twenty more of her done jobs, offered through the dispatcher
			publish("driver-101", "{\"code\":2,\"data\":{\"orderNo\":" + n
					+ ",\"driverId\":101,\"orderStatus\":10,\"passengerName\":\"Rider " + n + "\"}}");
		}
		TripsActivity trips = Robolectric.buildActivity(TripsActivity.class).setup().get();
		ListView list = trips.getListView();
		waitFor("the first page", () -> list.getCount() == 10);
		settle(300);
		assertEquals(10, list.getCount());  // the first rows fill the screen: no page is asked for yet

		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(9);  // the end again, while the page is on its way
		waitFor("the second page", () -> list.getCount() == 20);
		settle(500);
		assertEquals(20, list.getCount());

		list.setSelection(19);
		waitFor("the last page", () -> list.getCount() == 23);
		list.setSelection(22);
		settle(500);
		assertEquals(23, list.getCount());
		assertEquals(22, row(list, 5001));
	}
}
