/*
 * Checks how the driver app reacts to messages published on the driver's PubNub channel and to
 * service restarts. Most tests put a driver on duty, publish a JSON message whose code picks the
 * kind of notice, then assert the notice screen, the session's order state, toasts, or services
 * that were stopped and started. Codes seen here: 4 cancels an order, 22 resets GPS, 3 reports a
 * job taken by another driver and 0 a networking error. One test clears the static PubNub client
 * through reflection to act as a fresh process.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.priravex.driver.location.BackgroundLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class NoticesTest extends DriverTestBase {

	/**
	 * getNextStoppedService removes the intent it returns, so the lambda stores it in the
	 * one-element array instead of calling it twice.
	 */
	private Intent nextStopped() {
		Intent[] stopped = new Intent[1];
		waitFor("a service stopped", () -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
		return stopped[0];
	}

	@Test
	public void passengerCancelClearsTheJobWithANotice() throws Exception {
		signIn("alice@standin.test", "alice123");
		// Stores the current order and its job JSON as the session message, so the main screen
		// opens on that order.
		session.setOrderNo(5003);
		session.setMessage(api("getJobByDriver", "orderNo=5003").toString());
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Order# 5003", text(screen.get(), R.id.actionbarTitle));
		// Runs the services the main screen started and waits for the subscription, so the message
		// is published only after the channel is subscribed.
		runStartedServices();
		subscribed();

		// Code 4 naming the current order is a passenger cancel.
		publish("driver-101", "{\"code\":4,\"data\":{\"orderNo\":5003}}");
		NotificationActivity notice = next(NotificationActivity.class);
		assertEquals(app.getString(R.string.passenger_cancel) + "\nOrder No:5003", text(notice, R.id.txt_notification));
		// The cancel clears both the order number and the stored message.
		assertEquals(0, session.getOrderNo());
		assertEquals("", session.getMessage());
		screen.pause().resume();  // the driver closes the notice
		// After the resume the action button is hidden and the title falls back to the app name.
		assertEquals(View.GONE, screen.get().findViewById(R.id.btnAction).getVisibility());
		assertEquals("Stand-in Driver", text(screen.get(), R.id.actionbarTitle));
	}

	@Test
	public void aShuttleCancelOfAnotherOrderKeepsTheCurrentOneWithOneNotice() throws Exception {
		onDuty("carol@standin.test", "carol123");
		session.setCurrentOrderNo(5005);
		session.setOrderNo(5005);
		// The cancelled order 6004 is not the current 5005, so the current order must survive.
		publish("driver-103", "{\"code\":4,\"data\":{\"orderNo\":6004,\"vehicleType\":14}}");
		next(NotificationActivity.class);
		// Gives any second notice time to start before the check that none did.
		settle(500);
		assertEquals(5005, session.getOrderNo());
		assertEquals(null, shadowOf(app).getNextStartedActivity());  // one notice
	}

	@Test
	public void aServiceTheSystemRestartsSubscribesAgain() throws Exception {
		signIn("alice@standin.test", "alice123");
		// The client field is static, so null is passed as the target object.
		Field client = PubnubService.class.getDeclaredField("pubnub");
		client.setAccessible(true);
		client.set(null, null);  // a new process: no client yet
		PubnubService service = Robolectric.buildService(PubnubService.class).create().get();
		// Idling the main looper lets any receivers of the connectivity broadcast run before the
		// restart.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// A null intent with START_FLAG_RETRY is how a restarted sticky service is started.
		service.onStartCommand(null, Service.START_FLAG_RETRY, 1);  // the sticky restart
		subscribed();
		service.onDestroy();

		client.set(null, null);
		Robolectric.buildService(PubnubService.class).create().destroy();  // stopped before any start
		// A service destroyed before any start must not leave a wake lock held.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void loggedInElsewhereLogsOutWithTheNotice() throws Exception {
		onDuty("alice@standin.test", "alice123");
		// Alice's account signs in on another phone
		api("login", "userName=alice%40standin.test&password=alice123&device=Pixel%209");
		LoginActivity login = next(LoginActivity.class);  // it clears the task, the notice too, and shows it
		assertTrue(text(login, R.id.txt_login_msg).contains("logged in with another device Pixel 9."));
		assertFalse(session.isLoggedIn());
		// The email stays on the session after the forced logout.
		assertEquals("alice@standin.test", session.getEmail());
		assertEquals(PubnubService.class.getName(), nextStopped().getComponent().getClassName());
	}

	@Test
	public void gpsResetRestartsTheLocationService() throws Exception {
		onDuty("alice@standin.test", "alice123");
		// The shown text is the app's own string, not the message's data.
		publish("driver-101", "{\"code\":22,\"data\":\"GPS lost, restart\"}");
		NotificationActivity notice = next(NotificationActivity.class);
		assertEquals(app.getString(R.string.msg_networking_lost), text(notice, R.id.txt_notification));
		assertEquals(BackgroundLocationService.class.getName(), nextStopped().getComponent().getClassName());
		// Same one-element array as in nextStopped, since getNextStartedService also removes what
		// it returns.
		Intent[] started = new Intent[1];
		waitFor("the service started again", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(BackgroundLocationService.class.getName(), started[0].getComponent().getClassName());
	}

	@Test
	public void jobTakenAndNetworkingErrorShowOnTheMainScreen() throws Exception {
		onDuty("alice@standin.test", "alice123");
		publish("driver-101", "{\"code\":3,\"data\":{\"orderNo\":6001}}");
		waitFor("job taken", () -> ShadowToast.showedToast("Job taken by other driver"));
		publish("driver-101", "{\"code\":0,\"data\":{\"orderNo\":6001}}");
		waitFor("networking error", () -> ShadowToast.showedToast("Networking error"));
	}
}
