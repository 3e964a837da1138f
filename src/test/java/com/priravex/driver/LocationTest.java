/*
 * Follows a GPS fix from the location manager through the background location service to the
 * server, the map and the status screen, and checks that a shuttle driver's job queue travels with
 * it. fix waits until the service has asked for GPS updates before simulating one, since a fix
 * sent earlier would reach no one. serverPosition reads the stored position back through
 * checkStatus. The last two tests check the other end: once the main screen or the service is
 * gone, fixes have no effect.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.priravex.driver.location.BackgroundLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class LocationTest extends DriverTestBase {

	private LocationManager manager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The location service has asked for GPS fixes for LocationReceiver. */
	private boolean requested() {
		// True once some pending intent is registered for GPS updates, which the service does when
		// it starts.
		return !shadowOf(manager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty();
	}

	/** A GPS fix, as the phone's receiver gives it, once the location service has asked for them. */
	private void fix(double lat, double lon) throws Exception {
		// Runs the services the app asked to start, since Robolectric only records the request.
		runStartedServices();
		waitFor("the location service's request", this::requested);
		gps(lat, lon);
	}

	private void gps(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(manager()).simulateLocation(l);
	}

	private JSONArray serverPosition() {
		JSONObject status = query("checkStatus", "");
		// Null unless checkStatus answers with code 1 and a loc array, so waitForPosition can poll
		// on it.
		return status.optInt("code") == 1 ? status.optJSONObject("data").optJSONArray("loc") : null;
	}

	private void waitForPosition() {
		waitFor("the position on the server", () -> serverPosition() != null);
	}

	@Test
	public void aFixReachesTheServerTheMapAndTheStatusCheck() throws Exception {
		signIn("alice@standin.test", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapMenu(main, R.string.title_activity_status);
		StatusActivity before = next(StatusActivity.class);
		// Before any fix, the status screen reports the location as not reaching the server, in
		// red and with help shown.
		waitFor("the check", () -> text(before, R.id.txtStatus).equals(before.getString(R.string.locationNotOK)));
		assertEquals(Color.RED, ((TextView) before.findViewById(R.id.txtStatus)).getCurrentTextColor());
		assertEquals(View.VISIBLE, before.findViewById(R.id.txtStatusHelp).getVisibility());

		fix(40.7580, -73.9855);
		waitForPosition();
		// The server keeps longitude at index 0 and latitude at index 1.
		assertEquals(-73.9855, serverPosition().getDouble(0), 1e-9);
		assertEquals(40.7580, serverPosition().getDouble(1), 1e-9);
		List<Marker> markers = new ArrayList<>();
		((MapView) main.findViewById(R.id.mapView)).getMapAsync(map -> markers.addAll(map.getMarkers()));
		assertEquals(1, markers.size());  // the car
		assertEquals(40.7580, markers.get(0).getPosition().getLatitude(), 1e-9);

		tapMenu(main, R.string.title_activity_status);
		// Runs the screen's background check inline during setup, so it reads the position just
		// stored; the executor is restored right after.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the check is answered while the screen starts
		StatusActivity after = next(StatusActivity.class);
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(Looper.getMainLooper()).idle();  // the answer reaches the screen
		assertEquals("Your location reaches the server.", text(after, R.id.txtStatus));
		assertEquals(View.INVISIBLE, after.findViewById(R.id.txtStatusHelp).getVisibility());
	}

	@Test
	public void aShuttleSendsItsQueueAndTakesOffersWhileOnAJob() throws Exception {
		signIn("carol@standin.test", "carol123");
		assertEquals("[]", session.getOrderNoQueue());
		api("jobStatus/6004", "orderStatus=9");  // two riders of her shuttle job on board
		session.setOrderNo(6004);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen refreshes the order queue from the server when it loads the job.
		waitFor("the refreshed queue", () -> session.getOrderNoQueue().equals("[6004]"));
		assertEquals(10, session.getSeats());
		waitFor("her job", () -> text(main, R.id.actionbarTitle).equals("Order# 6004"));

		fix(40.7034, -74.0063);
		waitForPosition();
		assertEquals("[6004]", api("checkStatus", "").getJSONObject("data").getJSONArray("jobQueue").toString());  // sent with api/pos1
		subscribed();
		// An offer arrives while the driver is on a shuttle job, and its offer screen still opens.
		publish("driver-103", "{\"code\":2,\"data\":{\"orderNo\":7101,\"vehicleType\":14,\"passengerName\":\"Finn Reed\","
				+ "\"pickupAddress\":\"Pier 11\",\"passengerLoc\":[-74.0063,40.7034]}}");
		IncomingJobActivity offer = next(IncomingJobActivity.class);
		assertEquals(7101, new JSONObject(offer.getIntent().getStringExtra("JOB_JSON_STRING")).getJSONObject("data").getInt("orderNo"));
	}

	@Test
	public void aClosedMainScreenTakesNoMoreFixes() {
		signIn("alice@standin.test", "alice123");
		// The screen is taken all the way through destroy before the broadcast, so the map must
		// end with no marker.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("locationUpdate").putExtra("latitude", 40.758).putExtra("longitude", -73.9855));
		settle(500);
		List<Marker> markers = new ArrayList<>();
		((MapView) main.findViewById(R.id.mapView)).getMapAsync(map -> markers.addAll(map.getMarkers()));
		assertEquals(0, markers.size());
	}

	@Test
	public void aStoppedLocationServiceSendsNoMoreFixes() throws Exception {
		signIn("alice@standin.test", "alice123");
		// Started directly instead of through the main screen, with start id 1.
		ServiceController<BackgroundLocationService> service = Robolectric.buildService(BackgroundLocationService.class).create().startCommand(0, 1);
		waitFor("the location service's request", this::requested);
		// Destroying the service must drop its GPS request, so the fix below never reaches the
		// server.
		service.destroy();
		gps(40.7580, -73.9855);
		// Gives any stray upload time to land before checking that no position was stored.
		settle(1000);
		assertEquals(null, serverPosition());
	}
}
