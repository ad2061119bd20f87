/*
 * Exercises TimeUtils in the JVM's default time zone: reading the date and time form fields,
 * finding the next weekday, month or day of month, its text formats, and conversion to and from
 * the Google API DateTime. assertAt compares moments by their minute-level text, and inZones
 * reruns a check under other default zones so that zone-dependent edges are reached without
 * controlling the clock.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.util.DateTime;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtilsTest {

	/**
	 * Compares through the minute-level text form, so seconds and milliseconds are ignored and
	 * both sides are read in the current default zone.
	 */
	static void assertAt(final int y, final int mo, final int d, final int h, final int min, final Calendar actual) {
		assertEquals(TimeUtils.toStrYyMmDdHh24Mm(TimeUtils.time(y, mo, d, h, min)), TimeUtils.toStrYyMmDdHh24Mm(actual));
	}

	/** Runs the check in each zone in turn as the default one, then restores the default. */
	static void inZones(final Runnable check, final String... ids) {
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String id : ids) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				check.run();
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void formDateAndTimeGiveTheNextSuchMomentOrNull() {
		assertAt(2030, Calendar.DECEMBER, 20, 9, 5, TimeUtils.fromForm("20.12.2030", "09:05"));
		// Without a time the moment is set to 13:00 of that date.
		assertAt(2030, Calendar.DECEMBER, 20, 13, 0, TimeUtils.fromForm("20.12.2030", null));
		// With only a time, the next such moment is meant: 00:00 today is already behind, so the
		// result is tomorrow's midnight.
		Calendar midnight = TimeUtils.fromForm(null, "00:00");
		assertTrue(TimeUtils.sameDateTime(TimeUtils.tomorrowTime(0, 0), midnight));
		assertNull(TimeUtils.fromForm(null, ""));
		// Under GMT+14:00 the same wall-clock fields come back, so the form is read in the default
		// zone.
		inZones(() -> assertAt(2030, Calendar.DECEMBER, 20, 9, 5, TimeUtils.fromForm("20.12.2030", "09:05")), "GMT+14:00");
	}

	@Test
	public void nearestWeekdayMonthAndDayLieAheadAt13() {
		Calendar now = TimeUtils.cal();
		Calendar monday = TimeUtils.nearestWeekDay(Calendar.MONDAY);
		assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
		assertTrue(monday.after(now) && monday.before(TimeUtils.diffDays(8)));
		assertEquals(13, monday.get(Calendar.HOUR_OF_DAY));

		Calendar friday = TimeUtils.nearestWeekDay(Calendar.FRIDAY, 1);
		assertEquals(Calendar.FRIDAY, friday.get(Calendar.DAY_OF_WEEK));
		assertTrue(friday.after(TimeUtils.diffDays(1)) && friday.before(TimeUtils.diffDays(14)));

		// Five months ahead, wrapped by % 12: in October (9) it asks for March (2), which must
		// then lie before diffMonths(6).
		int month = (now.get(Calendar.MONTH) + 5) % 12;
		Calendar nearestMonth = TimeUtils.nearestMonth(month);
		assertEquals(month, nearestMonth.get(Calendar.MONTH));
		assertTrue(nearestMonth.after(now) && nearestMonth.before(TimeUtils.diffMonths(6)));

		Calendar fifth = TimeUtils.nearestDay(5);
		assertEquals(5, fifth.get(Calendar.DAY_OF_MONTH));
		assertFalse(fifth.before(now));
		assertTrue(fifth.before(TimeUtils.diffDays(32)));
	}

	/**
	 * The timeout fails the test if a call never returns, instead of hanging the run.
	 */
	@Test(timeout = 10000)
	public void daysPastAMondayOrAShortMonthAreStillFound() {
		// At any moment these two zones are on different dates, so in one of them today is not a
		// Monday and this week's Monday lies behind.
		inZones(() -> {
			Calendar monday = TimeUtils.nearestWeekDay(Calendar.MONDAY, 0);
			assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
			assertTrue(monday.before(TimeUtils.diffDays(7)));
		}, "GMT-12:00", "GMT+14:00");
		// March always has 31 days, so day 31 must be kept exactly.
		Calendar march31 = TimeUtils.nearestMonth(Calendar.MARCH, 31);
		assertEquals(Calendar.MARCH, march31.get(Calendar.MONTH));
		assertEquals(31, march31.get(Calendar.DAY_OF_MONTH));
		// When the chosen month is shorter, day 31 falls back to its last day: a result in April
		// must be the 30th.
		Calendar last = TimeUtils.nearestDay(31);
		assertEquals(last.getActualMaximum(Calendar.DAY_OF_MONTH), last.get(Calendar.DAY_OF_MONTH));
		assertFalse(last.before(TimeUtils.cal()));
	}

	@Test
	public void textFormsReadBackWhatTheyWrite() {
		Calendar cal = TimeUtils.time(2016, Calendar.MARCH, 15, 9, 5);
		// Months print from 0 and nothing is padded: 15 March 2016 at 09:05 gives "2016-2-15 9:5".
		assertEquals("2016-2-15 9:5", TimeUtils.toStrYyMmDdHh24Mm(cal));
		assertTrue(TimeUtils.sameDateTime(cal, TimeUtils.parseStrAsYyMmDdHh24Mm("2016-2-15 9:5")));
		assertEquals("09:05", TimeUtils.toStrHh24Mm(cal));
		Calendar reminder = TimeUtils.parseStrHh24Mm("Задача в 9:50");
		assertEquals(9, reminder.get(Calendar.HOUR_OF_DAY));
		assertEquals(50, reminder.get(Calendar.MINUTE));
		// Takes a 0-based month and prints it 1-based and padded, so month 2 becomes "03".
		assertEquals("05.03.2016", TimeUtils.toUserFriendlyDdMmYyyy(2016, 2, 5));
	}

	/**
	 * With false the Calendar's instant is kept; with true only its local date counts, so 00:00 on
	 * 18 August in GMT+03:00, which is 21:00 UTC on the 17th, still becomes
	 * 2000-08-18T00:00:00.000Z.
	 */
	@Test
	public void googleTimeKeepsTheInstantOrMovesLocalDateToUtcMidnight() {
		Calendar cal = TimeUtils.time(2000, Calendar.AUGUST, 18, 21, 30);
		DateTime google = TimeUtils.calToGoogleTime(cal, false);
		assertEquals(cal.getTimeInMillis(), TimeUtils.googleTimeToCal(google).getTimeInMillis());
		assertEquals(google, TimeUtils.strToGoogleTime(TimeUtils.googleTimeToStr(google)));
		// Berlin keeps summer time in August.
		inZones(() -> assertEquals("2000-08-18T00:00:00.000Z",
				TimeUtils.calToGoogleTime(TimeUtils.time(2000, Calendar.AUGUST, 18, 0, 0), true).toStringRfc3339()),
				"GMT+03:00", "Europe/Berlin");
		assertNull(TimeUtils.calToGoogleTime(null, true));
		assertNull(TimeUtils.googleTimeToCal(null));
	}
}
