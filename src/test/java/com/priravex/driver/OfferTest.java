package com.priravex.driver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfferTest extends DriverTestBase {

	@Test
	public void dispatchOpensTheOffer() throws Exception {
		signIn("alice@standin.test", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Alice Walker", text(main, R.id.txtv_driver_name));
		runStartedServices();
		settle(1500);
		publish("driver-101", "{\"code\":2,\"data\":{\"orderNo\":6001}}");
		IncomingJobActivity offer = next(IncomingJobActivity.class);
		System.out.println("OFFER " + text(offer, R.id.txt_pickup_address));
	}
}
