/*
 * Checks session rules and the tip selector: which tip segment is selected and reported, how the
 * vehicle name and plate are built, and the free seat count. profile() calls updateLoginSession
 * with blanks and zeros for every field except vehicle type, type name, maximum seats and current
 * seats, so each test varies only those.
 */
package com.priravex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SessionRulesTest extends DriverTestBase {

	/** A profile refresh that only sets the vehicle type, its name and the seat counts. */
	private void profile(int type, String typeName, int max, int current) {
		// The varied values take the type, type-name and two seat positions at the end of the
		// argument list.
		session.updateLoginSession("", 0, "", "", 0, "", "", "", "", "", "", "", "", "", "", 0,
				type, "", typeName, "[]", max, current);
	}

	@Test
	public void tipSegmentsSelectOneAndReportOnlyChanges() {
		SegmentView tips = new SegmentView(app);
		List<Integer> heard = new ArrayList<>();
		tips.setOnSegmentViewClickListener((v, position) -> heard.add(position));
		tips.getChildAt(2).performClick();
		tips.getChildAt(2).performClick();
		tips.getChildAt(0).performClick();
		// Tapping segment 2 twice reports it once, so only changes of selection reach the
		// listener.
		assertEquals(List.of(2, 0), heard);
		assertTrue(tips.getChildAt(0).isSelected());
		// The selector holds four segments; after tapping 0 the other three are unselected.
		for (int i = 1; i < 4; i++) {
			assertFalse(tips.getChildAt(i).isSelected());
		}
	}

	@Test
	public void vehicleNameAndPlateComeFromTheVehicleInfoAndTypeName() {
		profile(14, "Shuttle", 12, 0);
		// With no vehicle info yet the name is just " | " and the type name.
		assertEquals(" | Shuttle", session.getVehicleName());
		assertEquals("", session.getLicensePlate());

		session.saveVehicleInfo("Ford", "Transit Connect", "2021", "STD-103");
		// Only the model's first word is used and the year is left out: "Ford" and "Transit
		// Connect" give "Ford Transit".
		assertEquals("Ford Transit | Shuttle", session.getVehicleName());
		assertEquals("STD-103", session.getLicensePlate());

		session.saveVehicleInfo("Ford", "Transit", "2021", "");
		profile(5, "", 12, 0);  // no type name: the name of the type
		assertEquals("Ford Transit | Taxi Van", session.getVehicleName());
		assertEquals("", session.getLicensePlate());
	}

	@Test
	public void seatsAreTheFreeSeatsNeverBelowZero() {
		profile(14, "Shuttle", 12, 2);
		// Free seats are maximum minus current: 12 − 2 = 10, while 4 − 5 = −1 is shown as 0.
		assertEquals(10, session.getSeats());
		profile(14, "Shuttle", 4, 5);
		assertEquals(0, session.getSeats());
	}
}
