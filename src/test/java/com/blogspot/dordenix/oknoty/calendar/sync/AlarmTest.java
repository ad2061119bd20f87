/*
 * Drives TaskControlReceiver through real broadcasts and alarm firings, and checks the single sync
 * alarm it keeps. A data-changed broadcast should set that alarm five seconds out only when the
 * device is online and the last sync is old or missing; otherwise it should be five minutes out.
 * Firing the alarm should start SyncService and set the next alarm an hour ahead, or, when
 * offline, only set it again five minutes out. Each test reads the delay from the one pending
 * alarm, allowing two seconds of slack.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.blogspot.dordenix.oknoty.calendar.util.TaskControlReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The main app's data-changed broadcast and the sync alarm, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the shadow of the app's alarm manager, used to list pending alarms and to fire them
	 * by hand.
	 */
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	void dataChanged(final String action) {
		// The broadcast is sent with the receiver's permission, and the main looper is then idled
		// so the receiver has run before any check.
		app.sendBroadcast(new Intent(action), TaskControlReceiver.PERMISSION);
		ShadowLooper.idleMainLooper();
	}

	/** The single pending alarm's delay from now, in ms. */
	long onlyAlarmDelay() {
		// Exactly one alarm must be pending, which proves that a repeated broadcast replaces the
		// alarm instead of adding a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		return alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
	}

	static void assertNear(final long expected, final long actual) {
		// The 2000 ms tolerance absorbs the time between the receiver scheduling the alarm and the
		// test reading System.currentTimeMillis.
		assertTrue(actual + " is not about " + expected, Math.abs(expected - actual) < 2000);
	}

	@Test
	public void dataChangedKeepsOneAlarmSoonOnlyWhenOnlineAndLastSyncOld() {
		// An action other than NOTIFY_DATA_CHANGED is expected to be ignored, so no alarm exists
		// afterwards.
		dataChanged("com.blogspot.dordenix.oknoty.plugin.OTHER");
		assertNull(alarms.peekNextScheduledAlarm());

		dataChanged(TaskControlReceiver.NOTIFY_DATA_CHANGED);
		// Two broadcasts in a row still leave one alarm five seconds out, because no last sync
		// time has been stored yet.
		dataChanged(TaskControlReceiver.NOTIFY_DATA_CHANGED);
		assertNear(TaskControlReceiver.FIVE_SECONDS, onlyAlarmDelay());

		// A sync one minute ago counts as recent, so the pending alarm moves to five minutes.
		Pref.LAST_SYNC_TIME.putLong(System.currentTimeMillis() - 60000, app);
		dataChanged(TaskControlReceiver.NOTIFY_DATA_CHANGED);
		assertNear(TaskControlReceiver.FIVE_MINUTES, onlyAlarmDelay());

		Pref.LAST_SYNC_TIME.putLong(System.currentTimeMillis() - 600000, app);
		// A sync ten minutes ago is old enough for the quick path, so the five-minute result here
		// comes from being offline alone.
		goOffline();
		dataChanged(TaskControlReceiver.NOTIFY_DATA_CHANGED);
		assertNear(TaskControlReceiver.FIVE_MINUTES, onlyAlarmDelay());
	}

	@Test
	public void alarmStartsSyncServiceAndSetsNextInAnHour() {
		TaskControlReceiver.scheduleSync(app, false);
		// The pending alarm is fired by hand in place of the system delivering it, and the looper
		// is idled so the receiver runs.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		assertNear(TaskControlReceiver.ONE_HOUR, onlyAlarmDelay());
	}

	@Test
	public void offlineAlarmOnlyReschedules() {
		goOffline();
		TaskControlReceiver.scheduleSync(app, false);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		// Offline, no service is started, and the alarm is only set again five minutes out.
		assertNull(shadowOf(app).getNextStartedService());
		assertNear(TaskControlReceiver.FIVE_MINUTES, onlyAlarmDelay());
	}
}
