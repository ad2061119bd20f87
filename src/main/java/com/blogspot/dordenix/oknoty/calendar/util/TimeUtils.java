/*
 * Builds, shifts, compares and formats java.util.Calendar values in the default zone and locale,
 * and converts them to and from the Google API client's DateTime. Builders start from a fresh
 * calendar from cal(), often pinned to 13:00 by cal13(), then set or add fields and clear seconds.
 * The nearest* searches step forward from there until a wanted weekday, month or day is reached.
 * Form text goes through fromForm into the two synchronized parsers that share SimpleDateFormat
 * instances, and is pushed forward to a moment not before now. Text helpers pull digits out of
 * free text and write or read dash and colon strings with zero-based months.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import com.google.api.client.util.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtils {
	
	private TimeUtils() {
	}
	
	/**
	 * Each pattern finds the first digit run in the text: one digit, a greedy run of one or two,
	 * or one to four; only group(0) is read.
	 */
	final static Pattern oneDigitNumberPattern = Pattern.compile("(\\d){1}");
	final static Pattern twoDigitsNumberPattern = Pattern.compile("(\\d){1,2}");
	final static Pattern fourDigitsNumberPattern = Pattern.compile("\\d{1,4}");
	/**
	 * SimpleDateFormat is not thread-safe, so the two methods that share these instances are
	 * synchronized on the class; each parse first takes the current default zone.
	 */
	final static SimpleDateFormat DD_MM_YYYY = new SimpleDateFormat("dd.MM.yyyy");
	final static SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm");
	
	/**
	 * Returns the first digit found, or -1 when the text has none; a parsed value is never
	 * negative, so -1 stays distinct.
	 */
	public static int extractOneDigitNumber(final String str) {
		final Matcher matcher = oneDigitNumberPattern.matcher(str);
		return !matcher.find() ? -1 : Integer.valueOf(matcher.group(0));
	}
	
	/**
	 * Greedy, so "в 123" matches "12" and gives 12; the third digit is left.
	 */
	public static int extractTwoDigitsNumber(final String str) {
		final Matcher matcher = twoDigitsNumberPattern.matcher(str);
		return !matcher.find() ? -1 : Integer.valueOf(matcher.group(0));
	}
	
	/**
	 * Takes at most four digits, so "12345" gives 1234.
	 */
	public static int extract4DigitsNumber(final String str) {
		final Matcher matcher = fourDigitsNumberPattern.matcher(str);
		return !matcher.find() ? -1 : Integer.valueOf(matcher.group(0));
	}
	
	/**
	 * Hour and minute are not padded, so 9:05 gives "9:5".
	 */
	public static String getNowHhMm()
	{
		Calendar cal = cal();
		return String.format("%s:%s", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	/**
	 * Fields are unpadded and the month is Calendar's zero-based value, so the fifth of March
	 * gives "y-2-5".
	 */
	public static String getNowYyyyMmDd()
	{
		Calendar cal = cal();
		return String.format("%s-%s-%s", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Writes the same zero-based month that parseStrAsYyMmDdHh24Mm reads, so its output parses
	 * back to the same minute in the default zone.
	 */
	public static String toStrYyMmDdHh24Mm(Calendar cal)
	{
		return String.format("%s-%s-%s %s:%s", 
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	/**
	 * Unlike the dash formats, pads both fields: 9:05 gives "09:05".
	 */
	public static String toStrHh24Mm(Calendar cal)
	{
		return String.format("%s:%s", to2DigitStr(cal.get(Calendar.HOUR_OF_DAY)), to2DigitStr(cal.get(Calendar.MINUTE)));
	}
	
	public static String toStrYyMmDd(Calendar cal)
	{
		return String.format("%s-%s-%s", 
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Splits "y-m-d h:min" at the first and last dash, the first space and the first colon; the
	 * month is passed on as is, so it must be zero-based. "y-2-5 9:5" becomes the fifth of March
	 * at 09:05 with seconds cleared. Text missing a separator or a number throws from substring or
	 * Integer.valueOf.
	 */
	public static Calendar parseStrAsYyMmDdHh24Mm(final String str) {
		final int firstMinusIdx = str.indexOf("-");
		final int secondMinusIdx = str.lastIndexOf("-");
		final int doubleIdx = str.indexOf(":");
		final int spaceIdx = str.indexOf(" ");
		final String yStr = str.substring(0, firstMinusIdx);
		final String monStr = str.substring(firstMinusIdx + 1, secondMinusIdx);
		final String dStr = str.substring(secondMinusIdx + 1, spaceIdx);
		final String hStr = str.substring(spaceIdx + 1, doubleIdx);
		final String minStr = str.substring(doubleIdx + 1);
		final int y = Integer.valueOf(yStr);
		final int mon = Integer.valueOf(monStr);
		final int d = Integer.valueOf(dStr);
		final int h = Integer.valueOf(hStr);
		final int min = Integer.valueOf(minStr);
		return time(y, mon, d, h, min);
	}
	
	public static Calendar parseStrHh24Mm(final String str) {
		//<Ы> в <0:30>
		final int doubleIdx = str.indexOf(":");
		final int vIdx = str.indexOf(" в ");
		// Hour text begins three characters after the index of " в " and ends at the colon, so "Ы
		// в 0:30" gives hour 0 and minute 30.
		final String hStr = str.substring(vIdx + 3, doubleIdx);
		final String minStr = str.substring(doubleIdx + 1);
		final int h = Integer.valueOf(hStr);
		final int min = Integer.valueOf(minStr);
		// Only hour and minute carry meaning; the date is fixed to 1 February 2016.
		return time(2016, Calendar.FEBRUARY, 1, h, min);
	}
	
	/**
	 * Starts from todayTime, so seconds and milliseconds are already zero, then overwrites the
	 * date; mo is a zero-based Calendar month. Calendar resolves fields only when next read, so
	 * setting year, month and day one by one does not clamp an intermediate day.
	 */
	public static Calendar time(final int yy, final int mo, final int dd, 
			final int hh, final int min) {
		final Calendar result = todayTime(hh, min);
		result.set(Calendar.YEAR, yy);
		result.set(Calendar.MONTH, mo);
		result.set(Calendar.DAY_OF_MONTH, dd);
		return result;
	}
	
	/**
	 * The calendar is lenient, so out-of-range values roll over: 25:00 becomes 01:00 tomorrow.
	 */
	public static Calendar todayTime(final int hh, final int min) {
		final Calendar result = cal();
		result.set(Calendar.HOUR_OF_DAY, hh);
		result.set(Calendar.MINUTE, min);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	/**
	 * Adds the offset to now and carries into the date, so at 23:30 diffTime(1, 0) gives 00:30
	 * tomorrow; seconds are cleared only after the adds.
	 */
	public static Calendar diffTime(final int hh, final int min) {
		final Calendar result = cal();
		result.add(Calendar.HOUR_OF_DAY, hh);
		result.add(Calendar.MINUTE, min);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	/**
	 * Counts from today at 13:00, so the result lands at 13:00 whatever the time now; cal13 keeps
	 * the current seconds, hence the clearing. diffDays(-1) gives yesterday at 13:00.
	 */
	public static Calendar diffDays(final int dd) {
		final Calendar result = cal13();
		result.add(Calendar.DAY_OF_MONTH, dd);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	public static Calendar diffWeeks(final int ww) {
		final Calendar result = cal13();
		result.add(Calendar.WEEK_OF_YEAR, ww);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	/**
	 * Calendar.add clamps the day, so from the 31st, diffMonths(1) into a 30-day month gives the
	 * 30th.
	 */
	public static Calendar diffMonths(final int mm) {
		final Calendar result = cal13();
		result.add(Calendar.MONTH, mm);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	public static Calendar diffYears(final int yy) {
		final Calendar result = cal13();
		result.add(Calendar.YEAR, yy);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	/**
	 * The day is added after the month has been clamped: from 31 January in a common year, (0, 1,
	 * 1) gives 28 February, then 1 March.
	 */
	public static Calendar diffDate(final int yy, final int mm, final int dd) {
		final Calendar result = cal13();
		result.add(Calendar.YEAR, yy);
		result.add(Calendar.MONTH, mm);
		result.add(Calendar.DAY_OF_MONTH, dd);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	/**
	 * Changes and returns the given calendar itself, keeping its date.
	 */
	public static Calendar setTime(final Calendar cal, final int hh, final int mm) {
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mm);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * @param weekDayIdx Calendar.SUNDAY, ...
	 */
	public static Calendar nearestWeekDay(final int weekDayIdx) {
		// Steps a day forward before each check and stops at the first match, so today is never
		// returned: on a Monday, asking for MONDAY gives the Monday seven days on, at 13:00.
		// weekDayIdx must be one of Calendar's SUNDAY to SATURDAY, or the loop does not end.
		final Calendar date = cal13();
		int found = -1;
		while (found != 0) {
			date.add(Calendar.DAY_OF_WEEK, 1);
			if (date.get(Calendar.DAY_OF_WEEK) == weekDayIdx) {
				found++;
			}
		}
		return date;
	}
	
	/**
	 * weekDelta counts Mondays crossed. With 0 the test runs on today first, so today can be
	 * returned; on a Wednesday, FRIDAY with 1 passes the next Monday and stops on the Friday
	 * after, nine days on.
	 */
	public static Calendar nearestWeekDay(final int weekDayIdx, final int weekDelta) {
		final Calendar date = cal13();
		int found = 0;
		while (found < weekDelta || date.get(Calendar.DAY_OF_WEEK) != weekDayIdx) {
			date.add(Calendar.DAY_OF_WEEK, 1);
			if (date.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
				found++;
			}
		}
		return date;
	}

	/**
	 * @param monthIdx Calendar.JANUARY, ...
	 */
	public static Calendar nearestMonth(final int monthIdx) {
		// Pins the day to the 3rd, which every month has, so adding months never clamps. The
		// current month is never matched: asking for it gives its 3rd one year later, otherwise
		// the 3rd of its next occurrence.
		final Calendar date = cal13();
		date.set(Calendar.DAY_OF_MONTH, 3);
		int found = -1;
		while (found != 0) {
			date.add(Calendar.MONTH, 1);
			if (date.get(Calendar.MONTH) == monthIdx) {
				found++;
			}
		}
		return date;
	}
	
	public static Calendar nearestMonth(final int monthIdx, final int day) {
		final Calendar date = cal13();
		setDayOrLast(date, day);
		// The date is at 13:00, so a matching day today counts only before 13:00. A day that a
		// month lacks becomes its last day.
		while (date.before(cal()) || date.get(Calendar.MONTH) != monthIdx) {
			date.add(Calendar.MONTH, 1);
			// Set again after each add because add keeps a clamped day: day 31 turns to 30 in
			// April and is brought back to 31 in May.
			setDayOrLast(date, day);
		}
		return date;
	}
	
	/**
	 * Sets the day of the month, or the month's last day when it has fewer days.
	 */
	static void setDayOrLast(final Calendar date, final int day) {
		// getActualMaximum reads the month now set, so day 31 in a leap-year February gives 29.
		date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}
	
	/**
	 * Adding from the 31st clamps the day within the next month, and the day is then set to 1
	 * anyway.
	 */
	public static Calendar nextMonth() {
		final Calendar date = cal13();
		date.add(Calendar.MONTH, 1);
		date.set(Calendar.DAY_OF_MONTH, 1);
		return date;
	}
	
	public static Calendar nextYear() {
		final Calendar date = cal13();
		date.add(Calendar.YEAR, 1);
		date.set(Calendar.MONTH, Calendar.JANUARY);
		date.set(Calendar.DAY_OF_MONTH, 1);
		return date;
	}
	
	/**
	 * The given day of this month if 13:00 on it is still ahead, else of the first later month;
	 * day 31 falls on the last day of shorter months.
	 */
	public static Calendar nearestDay(final int day) {
		final Calendar date = cal13();
		setDayOrLast(date, day);
		while (date.before(cal())) {
			date.add(Calendar.MONTH, 1);
			setDayOrLast(date, day);
		}
		return date;
	}
	
	/**
	 * Returns 15 January of year at 13:00; any year up to the current one is replaced by the next
	 * year.
	 */
	public static Calendar nearestYear(final int year) {
		final Calendar date = cal13();
		date.set(Calendar.DAY_OF_MONTH, 15);
		date.set(Calendar.MONTH, Calendar.JANUARY);
		date.set(Calendar.YEAR, year <= cal13().get(Calendar.YEAR) ? 
				cal13().get(Calendar.YEAR) + 1 : year);
		return date;
	}
	
	/**
	 * @return Tomorrow at hh:min
	 */
	public static Calendar tomorrowTime(final int hh, final int min) {
		final Calendar result = todayTime(hh, min);
		result.add(Calendar.DATE, 1);
		return result;
	}
	
	/**
	 * Returns today at hh:min if that time has not passed yet,
	 * otherwise tomorrow at hh:min.
	 */
	public static Calendar nearestDayTime(final int hh, final int min) {
		final Calendar result = todayTime(hh, min);
		// result has zero seconds, so at 09:00:30 asking for 09:00 gives tomorrow.
		if (result.before(cal())) {
			result.add(Calendar.DATE, 1);
		}
		return result;
	}
	
	/**
	 * Compares fields as each calendar shows them in its own zone, not instants.
	 */
	public static boolean sameDate(final Calendar c1, final Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}
	
	public static boolean sameTime(final Calendar c1, final Calendar c2) {
		return c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)
				&& c1.get(Calendar.MINUTE) == c2.get(Calendar.MINUTE);
	}
	
	public static boolean sameDateTime(final Calendar c1, final Calendar c2) {
		return sameDate(c1, c2) && sameTime(c1, c2);
	}
	
	/**
	 * A new calendar set to now on each call, so callers can change it freely.
	 */
	public static Calendar cal() {
		return Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
	}
	
	/**
	 * Sets the given calendar to 13:00 in place and returns it; seconds and milliseconds keep
	 * their values.
	 */
	public static Calendar cal13(final Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 13);
		cal.set(Calendar.MINUTE, 0);
		return cal;
	}
	
	public static Calendar cal13() {
		return cal13(cal());
	}
	
	/**
	 * m is zero-based as Calendar gives it, so (y, 2, 5) gives "05.03.y"; the year is not padded.
	 */
	public static String toUserFriendlyDdMmYyyy(final int y, final int m, final int d) {
		return String.format("%s.%s.%s", to2DigitStr(d), to2DigitStr(m + 1), y);
	}
	
	public static String toUserFriendlyHhMm(final int hh, final int mm) {
		return String.format("%s:%s", to2DigitStr(hh), to2DigitStr(mm));
	}
	
	/**
	 * Null or text under five characters gives today at 13:00 without parsing; otherwise the date
	 * is parsed in the default zone and set to 13:00:00.000. Unparseable text throws a
	 * RuntimeException wrapping the ParseException.
	 */
	public static synchronized Calendar fromUserFriendlyDdMmYyyy(final String ddMmYyyy) {
		final Calendar result;
		if (ddMmYyyy == null || ddMmYyyy.length() < 5) {
			result = cal13();
		} else {
			result = Calendar.getInstance();
			try {
				DD_MM_YYYY.setTimeZone(TimeZone.getDefault());
				result.setTime(DD_MM_YYYY.parse(ddMmYyyy));
				result.set(Calendar.HOUR_OF_DAY, 13);
				result.set(Calendar.MINUTE, 0);
				result.set(Calendar.SECOND, 0);
				result.set(Calendar.MILLISECOND, 0);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	/**
	 * The parsed calendar's date is the formatter's epoch day, not today, so only hour and minute
	 * are meant to be read, as fromForm does.
	 */
	public static synchronized Calendar fromUserFriendlyHhMm(final String hhMm) {
		final Calendar result;
		if (hhMm == null || hhMm.length() < 5) {
			result = cal13();
		} else {
			result = Calendar.getInstance();
			try {
				HH_MM.setTimeZone(TimeZone.getDefault());
				result.setTime(HH_MM.parse(hhMm));
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	/**
	 * 7 gives "07"; 12 stays "12".
	 */
	public static String to2DigitStr(final int num) {
		return num < 10 ? "0" + num : String.valueOf(num);
	}
	
	/**
	 * Returns null only when both inputs are null or under five characters. A missing date falls
	 * back to today and a missing time to 13:00, both through cal13. The result then moves forward
	 * a day at a time until not before now, so at 10:00 a time "08:00" with no date gives tomorrow
	 * at 08:00.
	 */
	public static Calendar fromForm(String date, String time) {
		Calendar dateCal;
		if ((date != null && date.length() >= 5) || (time != null && time.length() >= 5)) {
			dateCal = fromUserFriendlyDdMmYyyy(date);
			Calendar timeCal = fromUserFriendlyHhMm(time);
			dateCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
			dateCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
			dateCal.set(Calendar.SECOND, 0);
			dateCal.set(Calendar.MILLISECOND, 0);
			final Calendar now = Calendar.getInstance();
			while (dateCal.before(now)) {
				dateCal.add(Calendar.DAY_OF_YEAR, 1);
			}
		} else {
			dateCal = null;
		}
		return dateCal;
	}

	/**
	 * Keeps only the instant; the calendar shows it in the default zone, not the DateTime's own
	 * offset.
	 */
	public static Calendar googleTimeToCal(final DateTime googleTime) {
		final Calendar result;
		if (googleTime == null) {
			result = null;
		} else {
			result = Calendar.getInstance();
			result.setTimeInMillis(googleTime.getValue());
		}
		return result;
	}
	
	/** dateOnly: ignore timezones (.. end 2000-08-18T00:00:00.000Z = end 2000-08-18). */
	public static DateTime calToGoogleTime(final Calendar cal, final boolean dateOnly) {
		final DateTime time;
		if (cal == null) {
			time = null;
		} else {
			// Works on a clone so the caller's calendar is not shifted.
			final Calendar copy = (Calendar)cal.clone();
			if (dateOnly) {
				final int myTzOffsetMs = TimeZone.getDefault().getOffset(copy.getTimeInMillis());  // in ms
				// Moves local midnight to 00:00 UTC, e.g. at UTC+3 local 18 August 00:00 is 17
				// August 21:00Z and becomes 18 August 00:00Z. The offset includes daylight saving.
				copy.add(Calendar.MILLISECOND, myTzOffsetMs);
				time = new DateTime(copy.getTimeInMillis(), 0);
			} else {
				// The raw offset leaves out daylight saving, so the recorded shift is the standard
				// offset while the instant stays exact; dividing by 60000 gives the minutes
				// DateTime takes.
				final TimeZone tz = copy.getTimeZone();
				final int tzOffsetMs = tz.getRawOffset();  // in ms
				time = new DateTime(copy.getTimeInMillis(), tzOffsetMs / 60000);
			}
		}
		return time;
	}
	
	public static String googleTimeToStr(final DateTime googleTime) {
		return googleTime == null ? null : googleTime.toString();
	}

	/**
	 * Null passes through; other text is parsed as RFC 3339 by DateTime, the reverse of
	 * googleTimeToStr.
	 */
	public static DateTime strToGoogleTime(final String str) {
		return str == null ? null : new DateTime(str);
	}
	

}
