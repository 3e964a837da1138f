/*
 * Covers the two push routes into the app and the device's push registration. Firebase tests build
 * MyFirebaseMessagingService with a MESSAGING_EVENT intent whose body holds the same JSON as a
 * channel message. GCM tests send the RECEIVE broadcast, wait for the receiver to start a service,
 * run it, then read the notification manager. The last test reads the server's channel list for
 * the device over HTTP, before and after logout.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;

public class PushTest extends DriverTestBase {

	/** A GCM message as Google Play services delivers it: a broadcast to the app's receiver. */
	private void deliverGcm(Intent message) throws Exception {
		// The RECEIVE action with the app's package as category is the shape a GCM broadcast
		// takes.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.priravex.driver"));
		// peekNextStartedService leaves the intent queued, so runStartedServices still finds and
		// runs it.
		waitFor("the receiver", () -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
	}

	@Test
	public void aFirebaseDispatchOpensTheOffer() throws Exception {
		signIn("alice@standin.test", "alice123");
		// The server's real job JSON is sent as the data, so the offer shows its pickup address.
		String job = api("getJobByDriver", "orderNo=6001").toString();
		Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class)
				.putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("body", "{\"code\":2,\"data\":" + job + "}");
		// Creating the service and then starting it hands the delivery intent to it.
		Robolectric.buildService(MyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
		IncomingJobActivity offer = next(IncomingJobActivity.class);
		assertEquals("200 Central Park W, New York, NY", text(offer, R.id.txt_pickup_address));
	}

	@Test
	public void aGcmMessageBecomesANotification() throws Exception {
		// Code 2 with an alert gives the GPS title, the alert as text, and also starts the PubNub
		// service.
		deliverGcm(new Intent().putExtra("code", "2").putExtra("alert", "No fix for ten minutes"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
		Notification n = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("GPS Signal Lost", shadowOf(n).getContentTitle().toString());
		assertEquals("No fix for ten minutes", shadowOf(n).getContentText().toString());
		waitFor("the PubNub service", () -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(PubnubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aGcmMessageWithoutTextShowsNothingAndErrorsGetTheDefaultTitle() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		deliverGcm(new Intent().putExtra("code", "1"));
		// A code without alert text shows nothing; the pause lets a notification appear before
		// counting none.
		settle(500);
		assertEquals(0, shadowOf(manager).size());
		// A send error gets the default title even with code 2.
		deliverGcm(new Intent().putExtra("message_type", "send_error").putExtra("code", "2"));
		waitFor("the notification", () -> shadowOf(manager).size() == 1);
		assertEquals(app.getString(R.string.notification_title),
				shadowOf(shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID)).getContentTitle().toString());
		// Clears the previous notification so the next size check counts only the new one.
		manager.cancelAll();
		deliverGcm(new Intent().putExtra("alert", "Shift starts at 6"));  // no code
		waitFor("the notification", () -> shadowOf(manager).size() == 1);
		assertEquals(app.getString(R.string.notification_title),
				shadowOf(shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID)).getContentTitle().toString());
	}

	@Test
	public void aShuttleCancelOfAnotherOrderKeepsTheCurrentOneWithOneNotice() throws Exception {
		signIn("carol@standin.test", "carol123");
		// Mirrors the channel test in NoticesTest, delivered through Firebase this time.
		session.setCurrentOrderNo(5005);
		session.setOrderNo(5005);
		Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class)
				.putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("body", "{\"code\":4,\"data\":{\"orderNo\":6004,\"vehicleType\":14}}");
		Robolectric.buildService(MyFirebaseMessagingService.class, delivery).create().startCommand(0, 1);
		next(NotificationActivity.class);
		assertEquals(5005, session.getOrderNo());
		assertEquals(null, shadowOf(app).getNextStartedActivity());  // one notice
	}

	@Test
	public void gcmRegistrationAddsTheDeviceToTheDriversChannelAndLogoutTakesItOff() throws Exception {
		signIn("alice@standin.test", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The registration id is filled in after the main screen starts.
		waitFor("registration", () -> !session.getGCMRegId().isEmpty());
		URL devices = new URL("http://127.0.0.1:" + port() + "/v1/push/sub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/devices/"
				+ session.getGCMRegId() + "?type=gcm");
		// An empty JSON array means the device is on no channel.
		waitFor("the push channel", () -> !channels(devices).equals("[]"));
		assertEquals("[\"driver-101\"]", channels(devices));

		tapMenu(main, R.string.log_out);
		waitFor("the device off push", () -> channels(devices).equals("[]"));
	}

	/** The push channels the server holds for the device. */
	private static String channels(URL devices) {
		try (InputStream in = devices.openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
