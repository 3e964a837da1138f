package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class TripTest extends DriverTestBase {

	@Test
	public void startArriveStartAndEndTheTripOpenTheFareScreen() throws Exception {
		signIn("alice@standin.test", "alice123");
		session.setOrderNo(5003);  // her accepted job, known by number only: the main screen fetches it
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		waitFor("the job", () -> text(main, R.id.btnAction).equals("Start Job"));
		assertEquals("Dana Park", text(main, R.id.txtPassengerName));
		subscribed();

		click(main, R.id.btnAction);
		waitFor("Arrive", () -> text(main, R.id.btnAction).equals("Arrive"));
		assertEquals(6, api("getJobByDriver", "orderNo=5003").getInt("orderStatus"));

		click(main, R.id.btnAction);
		waitFor("the waiting time counting", () -> text(main, R.id.btnAction).matches("Start Trip \\(Waiting 00 : 0[2-9]\\)"));
		assertEquals(7, api("getJobByDriver", "orderNo=5003").getInt("orderStatus"));

		click(main, R.id.btnAction);
		waitFor("End Trip", () -> text(main, R.id.btnAction).equals("End Trip"));
		settle(1200);
		assertEquals("End Trip", text(main, R.id.btnAction));  // the waiting timer stopped

		click(main, R.id.btnAction);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FareViewActivity fare = next(FareViewActivity.class);
		// the 8.00 minimum fare, 10% tip, 2.00 promotion
		assertEquals("$8.00", text(fare, R.id.txt_base_amount));
		assertEquals("$6.80", text(fare, R.id.txt_total_amount));
		assertEquals(View.VISIBLE, fare.findViewById(R.id.btnCash).getVisibility());
		assertEquals("6f1c2a9e-0201-4c1b-9d3e-5a0000000201", fare.getIntent().getStringExtra("passengerUUID"));
		assertEquals(10, api("getJobByDriver", "orderNo=5003").getInt("orderStatus"));
	}

	@Test
	public void aFareThatCannotBeLoadedKeepsTheTrip() throws Exception {
		signIn("alice@standin.test", "alice123");
		api("jobStatus/5003", "orderStatus=9");  // on board
		session.setOrderNo(5003);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		waitFor("the trip", () -> text(main, R.id.btnAction).equals("End Trip"));
		subscribed();
		boolean[] asked = new boolean[1];
		ShadowPausedAsyncTask.overrideExecutor(fareRequest -> {
			server.stop();  // the network goes as the fare is asked for
			asked[0] = true;
			fareRequest.run();
		});
		click(main, R.id.btnAction);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the fare request", () -> asked[0]);
		settle(500);
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals("End Trip", text(main, R.id.btnAction));
		assertEquals(5003, session.getOrderNo());
	}
}
