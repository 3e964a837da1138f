package com.priravex.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server on the port of the app's server_url setting, and
 * drives the app the way its host does: the main looper is idled while replies, background work
 * and PubNub messages come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverTestBase {
	protected Application app;
	protected StandInServer server;
	private HttpServer replacement;
	protected SessionManager session;
	private final List<ServiceController<?>> services = new ArrayList<>();

	@Before
	public void startServer() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// a target SDK of 22 has its permissions granted at install
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
		// another build on this machine may hold the port for a moment: wait for it
		for (long end = System.currentTimeMillis() + 120000; server == null; ) {
			try {
				server = StandInServer.start(port());
			} catch (RuntimeException taken) {
				if (System.currentTimeMillis() > end) {
					throw taken;
				}
				Thread.sleep(200);
			}
		}
		session = new SessionManager(app);
	}

	@After
	public void stopServer() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		server.stop();
		if (replacement != null) {
			replacement.stop(0);
		}
	}

	/** Puts a server that gives every request this reply in the stand-in's place, as a failing server or a proxy would. */
	protected void replyToAll(int status, String type, String body) throws Exception {
		server.stop();
		replacement = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		replacement.createContext("/", ex -> {
			byte[] out = body.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		replacement.start();
	}

	protected int port() {
		return Uri.parse(app.getString(R.string.server_url)).getPort();
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper for that long, so that background work and PubNub's loop go on. */
	protected void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("time to pass", () -> System.currentTimeMillis() >= end);
	}

	/** Signs in on the login screen, as a driver types it. */
	protected void signIn(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edt_email)).setText(email);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", () -> session.isLoggedIn());
		shadowOf(app).clearNextStartedActivities();
	}

	/** Waits for the app to start an activity of that class, and starts it with that intent. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent[] started = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
					started[0] = i;
					return true;
				}
			}
			return false;
		});
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** Signs in and opens the main screen on duty, its services running and PubNub's subscribe loop up. */
	protected MainActivity onDuty(String email, String password) throws Exception {
		signIn(email, password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		subscribed();
		return main;
	}

	/** Runs the services the app has started, as Android does: created, handed the intent, then listed as running. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		ActivityManager manager = app.getSystemService(ActivityManager.class);
		List<RunningServiceInfo> running = new ArrayList<>(manager.getRunningServices(Integer.MAX_VALUE));
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			services.add(Robolectric.buildService(type, i).create().startCommand(0, 1));
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = i.getComponent();
			running.add(info);
		}
		shadowOf(manager).setServices(running);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until PubnubService's subscribe loop is up, so that a message published now reaches it. */
	protected void subscribed() {
		waitFor("PubNub's subscription", () -> ShadowLog.getLogsForTag("PUBNUB status").stream()
				.anyMatch(log -> log.msg.contains("PNConnectedCategory")));
	}

	/** Publishes a message on a channel, as any PubNub client (the dispatcher) does. */
	protected void publish(String channel, String json) throws Exception {
		URL url = new URL("http://127.0.0.1:" + port() + "/publish/k/k/0/" + channel + "/0/"
				+ URLEncoder.encode(json, "UTF-8").replace("+", "%20"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream()) {
			in.readAllBytes();
		}
	}

	protected static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		((android.view.View) activity.findViewById(id)).performClick();
	}

	/** Opens the side menu with the action bar's menu button and taps the entry with that title. */
	protected void tapMenu(Activity activity, int title) {
		click(activity, R.id.actionbar_left_button);
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.menu_list);
		assertTrue("menu shown", list.isShown());
		for (int i = 0; i < list.getCount(); i++) {
			if (activity.getString(title).equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(title));
	}

	/** Clicks the view that shows that text (a button the layout gives no id). */
	protected static void clickText(Activity activity, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Asks the stand-in server, as the signed-in driver (a form POST to api/...), what it holds. */
	protected org.json.JSONObject api(String path, String form) throws Exception {
		return api(path, form, session.getSession());
	}

	/** The same with that session. */
	protected org.json.JSONObject api(String path, String form, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/api/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write((form + "&session=" + session).getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			return new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** api(...) where no checked exception may pass, as in a waitFor condition. */
	protected org.json.JSONObject query(String path, String form) {
		try {
			return api(path, form);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
