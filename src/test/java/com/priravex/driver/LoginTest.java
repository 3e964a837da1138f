/*
 * Checks the login screen: a good sign-in stores the user and channel, Back quits the app by
 * closing the task, and a missing or wrong password leaves the user signed out with a message.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends DriverTestBase {

	/** The login screen, noting whether it closed its whole task. */
	public static class WatchedLogin extends LoginActivity {
		/**
		 * Set by the override below; the call still goes on to the real finishAffinity.
		 */
		boolean closedTheTask;

		@Override
		public void finishAffinity() {
			closedTheTask = true;
			super.finishAffinity();
		}
	}

	@Test
	public void signInKeepsTheSession() {
		signIn("alice@standin.test", "alice123");
		assertEquals(101, session.getUserId());
		assertEquals("driver-101", session.getChannel());
	}

	@Test
	public void backOnTheLoginScreenQuitsTheApp() {
		WatchedLogin login = Robolectric.buildActivity(WatchedLogin.class).setup().get();
		login.onBackPressed();
		assertTrue(session.getIsQuit());
		assertTrue(login.closedTheTask);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndEmptyFieldsSendNothing() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edt_email)).setText("alice@standin.test");
		click(login, R.id.btn_login);
		// With the password empty, the empty-field message appears at once, with no wait.
		assertEquals(login.getString(R.string.msg_login_empty), text(login, R.id.txt_login_msg));

		((EditText) login.findViewById(R.id.edt_password)).setText("nope");
		click(login, R.id.btn_login);
		waitFor("refusal", () -> text(login, R.id.txt_login_msg).equals("Wrong email or password"));
		assertFalse(session.isLoggedIn());
		// The login button is enabled again after the refusal, so the driver can retry.
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}
}
