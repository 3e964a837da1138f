/*
 * Drives the menu screens of a signed-in driver against the test server: waybill, about, dashboard
 * and log out. Each test signs a driver in, builds the main or off-duty screen, taps a menu entry
 * and then reads the next activity's views or the next started intent. Waybill data arrives after
 * the screen is built, so those tests wait on the driver name before checking other fields.
 * Partner settings saved on the session take the place of the app's own strings, and blank partner
 * fields fall back to the app's resources.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class MenuScreensTest extends DriverTestBase {

	/**
	 * Signs in before building, so the returned main screen starts with a session already in
	 * place.
	 */
	private MainActivity mainScreen(String email, String password) {
		signIn(email, password);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns the URL of the first URLSpan in the view's text; the cast fails on text without
	 * spans and the [0] index fails when there is no link, so use it only on views that should
	 * hold a link.
	 */
	private static String link(Activity activity, int id) {
		CharSequence text = ((TextView) activity.findViewById(id)).getText();
		return ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].getURL();
	}

	@Test
	public void waybillShowsTheDriverTheRatesAndTheCurrentOrder() {
		tapMenu(mainScreen("alice@standin.test", "alice123"), R.string.title_activity_waybill);
		WaybillActivity waybill = next(WaybillActivity.class);
		// The waybill fills in after a request, so the name is awaited and the other fields are
		// read only once it has shown.
		waitFor("the waybill", () -> text(waybill, R.id.txt_driver_name).equals("Alice Walker"));
		assertEquals("C-5501", text(waybill, R.id.txt_commercial_no));
		assertEquals("STD-101", text(waybill, R.id.txt_license_plate));
		assertEquals("Base fare $3.50, $2.25 per mile, $0.35 per minute, minimum fare $8.00", text(waybill, R.id.txt_rate));
		assertEquals("5003", text(waybill, R.id.txt_order_no));
		assertEquals("350 5th Ave, New York, NY", text(waybill, R.id.txt_order_from));
	}

	@Test
	public void aWaybillWithoutRatesShowsTheRest() throws Exception {
		signIn("alice@standin.test", "alice123");
		// Every request now gets this canned reply, which has a name and an order number but no
		// rate fields.
		replyToAll(200, "application/json", "{\"code\":1,\"data\":{\"firstName\":\"Alice\",\"lastName\":\"Walker\",\"orderNo\":\"5003\"}}");
		// Built directly rather than through the menu, so the screen loads the canned reply.
		WaybillActivity waybill = Robolectric.buildActivity(WaybillActivity.class).setup().get();
		waitFor("the waybill", () -> text(waybill, R.id.txt_driver_name).equals("Alice Walker"));
		assertEquals("5003", text(waybill, R.id.txt_order_no));
		assertEquals("", text(waybill, R.id.txt_rate));
	}

	@Test
	public void aboutShowsThePartnersLinksAndVersionAndATestNotification() {
		tapMenu(mainScreen("alice@standin.test", "alice123"), R.string.title_activity_about);
		AboutActivity about = next(AboutActivity.class);
		assertEquals("Stand-in Driver Android 4.7", text(about, R.id.txtAppName));
		assertEquals("(c) 2026 Stand-in Cabs", text(about, R.id.txtCopyright));
		assertEquals("http://127.0.0.1:8765/facebook", link(about, R.id.txtFacebook));
		assertEquals("http://127.0.0.1:8765/privacy", link(about, R.id.txtPrivacy));
		// Twitter is checked by its visible text only, unlike the two linked fields above.
		assertEquals("Twitter", text(about, R.id.txtTwitter));

		clickText(about, "Test Notification");
		// The test notification is read back under id 0.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Order", shadowOf(n).getContentTitle().toString());
		assertEquals("test title", shadowOf(n).getContentText().toString());
	}

	@Test
	public void dashboardOpensThePartnersTripsPage() {
		tapMenu(mainScreen("alice@standin.test", "alice123"), R.string.dashboard);
		// The dashboard entry opens no app screen; it starts a VIEW intent for the partner's trips
		// page.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8765/trips", view.getDataString());
	}

	@Test
	public void waybillShowsPerKmRatesAndTellsOfAFailure() throws Exception {
		tapMenu(mainScreen("bob@standin.test", "bob123"), R.string.title_activity_waybill);
		WaybillActivity waybill = next(WaybillActivity.class);
		waitFor("the waybill", () -> text(waybill, R.id.txt_driver_name).equals("Bob Stone"));
		assertEquals("Base fare $5.00, $1.60 per km, $0.50 per minute, minimum fare $12.00", text(waybill, R.id.txt_rate));
		// This driver has no current order, so the order field stays empty.
		assertEquals("", text(waybill, R.id.txt_order_no));

		// The new login gives the account a fresh session, so the one the app still holds is
		// refused and the next waybill load fails.
		api("login", "userName=bob@standin.test&password=bob123");  // his account signed in on another phone
		WaybillActivity stale = Robolectric.buildActivity(WaybillActivity.class).setup().get();
		waitFor("the failure", () -> "Network failure, please try again".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the waybill fields stay empty.
		assertEquals("", text(stale, R.id.txt_driver_name));
	}

	@Test
	public void thePartnersSettingsWinAndMissingOnesFallBackToTheApps() {
		// Only the partner name (first) and trips link (tenth) are set; every other partner field
		// is blank.
		session.savePartner("Ride", "", "", "", "", "", "", "", "", "http://127.0.0.1:8765/trips/ride", "", "", "");
		GoOnDutyActivity offDuty = Robolectric.buildActivity(GoOnDutyActivity.class).setup().get();
		tapMenu(offDuty, R.string.dashboard);
		assertEquals("http://127.0.0.1:8765/trips/ride", shadowOf(app).getNextStartedActivity().getDataString());
		tapMenu(offDuty, R.string.title_activity_about);
		AboutActivity about = next(AboutActivity.class);
		assertEquals("Ride Android 4.7", text(about, R.id.txtAppName));
		assertEquals(about.getString(R.string.copyright), text(about, R.id.txtCopyright));
		assertEquals("Facebook", text(about, R.id.txtFacebook));

		// An all-blank partner makes the dashboard fall back to the app's tripsLink resource.
		session.savePartner("", "", "", "", "", "", "", "", "", "", "", "", "");
		tapMenu(offDuty, R.string.dashboard);
		assertEquals(about.getString(R.string.tripsLink), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void logOutFromEitherMenuEndsTheSessionOnTheServer() throws Exception {
		// The same flow runs once from each menu, signing in again each time because the previous
		// pass logged out.
		for (Class<? extends Activity> screen : new Class[]{MainActivity.class, GoOnDutyActivity.class}) {
			signIn("alice@standin.test", "alice123");
			// Keeps the session token so the test can later prove the server refused it.
			String old = session.getSession();
			tapMenu(Robolectric.buildActivity(screen).setup().get(), R.string.log_out);
			waitFor("logout", () -> !session.isLoggedIn());
			LoginActivity login = next(LoginActivity.class);
			assertEquals("alice@standin.test", text(login, R.id.edt_email));
			// Calling the API with the old token must fail with an IOException whose message holds
			// the HTTP 401 status; the screen name labels which menu broke.
			IOException refused = assertThrows(IOException.class, () -> api("userInfo", "", old));
			assertTrue(screen.getSimpleName(), refused.getMessage().contains(" 401 "));
		}
	}
}
