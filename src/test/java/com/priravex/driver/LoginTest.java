package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends DriverTestBase {

	@Test
	public void signInKeepsTheSessionAndLogoutKeepsTheEmail() {
		signIn("alice@standin.test", "alice123");
		assertEquals(101, session.getUserId());
		assertEquals("driver-101", session.getChannel());

		session.onLogoutSuccess(app);
		assertFalse(session.isLoggedIn());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("alice@standin.test", ((EditText) login.findViewById(R.id.edt_email)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndEmptyFieldsSendNothing() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edt_email)).setText("alice@standin.test");
		click(login, R.id.btn_login);
		assertEquals(login.getString(R.string.msg_login_empty), text(login, R.id.txt_login_msg));

		((EditText) login.findViewById(R.id.edt_password)).setText("nope");
		click(login, R.id.btn_login);
		waitFor("refusal", () -> text(login, R.id.txt_login_msg).equals("Wrong email or password"));
		assertFalse(session.isLoggedIn());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
	}
}
