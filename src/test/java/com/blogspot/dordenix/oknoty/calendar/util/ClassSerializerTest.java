/*
 * Checks that ClassSerializer round-trips a Calendar to an equal one and null to null, and rejects
 * garbage or null bytes with exactly RuntimeException, not a subclass.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Calendar;

public class ClassSerializerTest {

	@Test
	public void roundTripsObjectsAndNullAndWrapsBadBytes() {
		ClassSerializer<Calendar> serializer = new ClassSerializer<>();
		Calendar cal = TimeUtils.time(2026, Calendar.DECEMBER, 17, 9, 5);
		assertEquals(cal, serializer.fromBytes(serializer.toBytes(cal)));
		assertNull(serializer.fromBytes(serializer.toBytes(null)));
		for (byte[] bad : new byte[][] { { 1, 2, 3 }, null }) {
			try {
				serializer.fromBytes(bad);
				// AssertionError is not a RuntimeException, so the catch below lets it through and
				// the test fails.
				throw new AssertionError("no failure");
			} catch (RuntimeException expected) {
				assertEquals(RuntimeException.class, expected.getClass());
			}
		}
	}
}
