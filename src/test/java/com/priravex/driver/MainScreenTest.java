/*
 * Exercises a signed-in driver's main screen: the car marker and camera following GPS fixes, going
 * off duty and back on, and polling a stored order number until the server shows the job or
 * reports it cancelled. fix moves the main looper on by the service's interval before each
 * simulated fix. map reads the map through getMapAsync, and status reads the duty status the
 * server holds for the user, so the server's view is checked next to the screen's.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.priravex.driver.location.BackgroundLocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends DriverTestBase {

	/** A GPS fix, as the device's location provider gives it, 7 s (the service's interval) after the last. */
	private void fix(double lat, double lng) {
		// Idling for that time also runs every task due in it before the fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// Elapsed realtime is set with the wall time, so the fix reads as brand new.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private static MapboxMap map(MainActivity main) {
		MapboxMap[] map = new MapboxMap[1];
		((MapView) main.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
		// Filled only when the callback ran at once; otherwise null is returned.
		return map[0];
	}

	private static void assertAt(double lat, double lng, LatLng at) {
		assertEquals(lat, at.getLatitude(), 1e-9);
		assertEquals(lng, at.getLongitude(), 1e-9);
	}

	@Test
	public void onDutyShowsDriverAndVehicleAndTheCarFollowsTheFixes() throws Exception {
		MainActivity main = onDuty("alice@standin.test", "alice123");
		assertEquals("Alice Walker", text(main, R.id.txtv_driver_name));
		assertEquals("Toyota Camry | SEDAN", text(main, R.id.txtv_vehicle_name));
		MapboxMap map = map(main);
		// Before any fix, the camera sits on its starting target of 40.7128, -74.0059.
		assertAt(40.7128, -74.0059, map.getCameraPosition().target);

		fix(40.7813, -73.9740);  // 8 km away: the camera follows the car
		waitFor("the car marker", () -> map.getMarkers().size() == 1);
		assertAt(40.7813, -73.9740, map.getMarkers().get(0).getPosition());
		assertAt(40.7813, -73.9740, map.getCameraPosition().target);

		fix(40.7820, -73.9745);  // under 500 m: one marker, moved; the camera stays
		waitFor("the car moved", () -> map.getMarkers().get(0).getPosition().getLatitude() == 40.7820);
		assertEquals(1, map.getMarkers().size());
		assertAt(40.7813, -73.9740, map.getCameraPosition().target);
	}

	@Test
	public void offDutyAfterConfirmingThenBackOnDuty() throws Exception {
		MainActivity main = onDuty("alice@standin.test", "alice123");
		fix(40.7813, -73.9740);
		waitFor("the car marker", () -> map(main).getMarkers().size() == 1);

		// Going off duty needs the confirm dialog, and only its positive button leads on.
		click(main, R.id.actionbar_right_button);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.message_dialog_off_duty), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GoOnDutyActivity off = next(GoOnDutyActivity.class);
		// Confirming closes the main screen, clears the shift, stops the location service and
		// opens the off-duty screen showing the vehicle.
		assertTrue(main.isFinishing());
		assertFalse(session.getShift());
		assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Toyota Camry | SEDAN", text(off, R.id.txtv_vehicle_name));
		assertEquals("STD-101", text(off, R.id.txtv_license_plate));
		// The server's duty status for the user moves to 2 here and back to 0 after going on duty.
		waitFor("off duty on the server", () -> status() == 2);

		ViewGroup screen = (ViewGroup) off.findViewById(R.id.txtv_license_plate).getParent();
		screen.getChildAt(screen.getChildCount() - 1).performClick();  // Go On Duty
		MainActivity back = next(MainActivity.class);
		assertTrue(session.getShift());
		assertEquals("Alice Walker", text(back, R.id.txtv_driver_name));
		waitFor("on duty on the server", () -> status() == 0);

		// Cleared so that only output after the restart is seen.
		ShadowLog.clear();
		runStartedServices();  // the PubNub service is started again
		subscribed();
		publish("driver-101", "{\"code\":2,\"data\":{\"orderNo\":6001}}");
		next(IncomingJobActivity.class);
		// next took the first offer screen; after a wait the remaining started activities are
		// drained, and none may be a second offer screen.
		settle(1500);
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			assertFalse("one offer screen", i.getComponent() != null && i.getComponent().getClassName().equals(IncomingJobActivity.class.getName()));
		}
	}

	@Test
	public void anOrderKnownByNumberOnlyIsPolledUntilTheServerHasItAsHers() throws Exception {
		signIn("alice@standin.test", "alice123");
		session.setOrderNo(6001);  // no message stored with it; on the server it is nobody's yet
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(4500);  // polled every 2 s
		// With no job found, the action button stays hidden and the stored message stays empty.
		assertEquals(View.GONE, main.findViewById(R.id.btnAction).getVisibility());
		assertEquals("", session.getMessage());

		// Once the server assigns the order, the next poll picks it up and stores its JSON as the
		// message.
		api("ehailDriverAccept/6001", "driverId=101");  // the server gives it to her
		waitFor("the job", () -> text(main, R.id.actionbarTitle).equals("Order# 6001"));
		assertEquals("Dana Park", text(main, R.id.txtPassengerName));
		assertEquals("Start Job", text(main, R.id.btnAction));
		assertEquals(6001, new JSONObject(session.getMessage()).getInt("orderNo"));
	}

	@Test
	public void aPolledOrderThatThePassengerCancelledIsPolledNoMore() throws Exception {
		signIn("alice@standin.test", "alice123");
		api("jobStatus/5003", "orderStatus=5");  // her order, cancelled
		session.setOrderNo(5003);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the notice", () -> ShadowToast.showedToast("Passenger cancelled the order"));
		settle(4500);  // polled every 2 s
		// After two more poll intervals the cancel notice has still shown only once, so polling
		// stopped.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void withoutLocationPermissionTheScreenAsksForItAndKeepsTheOrder() throws Exception {
		signIn("alice@standin.test", "alice123");
		session.setOrderNo(5003);
		session.setMessage(api("getJobByDriver", "orderNo=5003").toString());
		// With both location permissions denied, the screen asks for GPS by toast and keeps the
		// stored order.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Please enable GPS for the app", ShadowToast.getTextOfLatestToast());
		assertEquals(5003, session.getOrderNo());
	}

	private int status() {
		// The user's duty status as the server's userInfo reports it.
		return query("userInfo", "").optJSONObject("data").optInt("status");
	}
}
