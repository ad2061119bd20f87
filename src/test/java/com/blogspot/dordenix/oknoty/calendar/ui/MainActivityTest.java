/*
 * Opens MainActivity through Robolectric's full setup, with Play services reported present, and
 * checks what a user sees and what the screen does. It covers the header and switch state, the
 * stored install time, and the store button with and without a handler. It also covers the licence
 * retry count, the screen closing one second after opening, and the accounts permission request.
 * State kept in preferences carries over between opens within one test.
 */
package com.blogspot.dordenix.oknoty.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.calendar.Host;
import com.blogspot.dordenix.oknoty.calendar.R;
import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void playServicesPresent() {
		// Every test starts with Play services reported as available.
		Host.playServices(ConnectionResult.SUCCESS);
	}

	MainActivity open() {
		// Each call builds a new activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void screenShowsHeaderSwitchStateAndRecordsFirstStart() {
		MainActivity activity = open();
		assertEquals("Настройки", ((TextView) activity.findViewById(R.id.header)).getText().toString());
		Switch sync = activity.findViewById(R.id.sync_on_switcher);
		assertFalse(sync.isChecked());
		assertTrue(sync.isEnabled());
		// The first open must store a positive install time.
		long installTime = Pref.getAsLong(app, MainActivity.INSTALL_TIME);
		assertTrue(installTime > 0);

		// A saved account checks the switch; offline disables it; the install time stays.
		Pref.ACCOUNT_NAME.putString("user@example.com", app);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Idling five seconds lets work delayed by the first screen run before the second screen
		// opens.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		sync = open().findViewById(R.id.sync_on_switcher);
		assertTrue(sync.isChecked());
		assertFalse(sync.isEnabled());
		// The second open keeps the stored install time instead of writing a new one.
		assertEquals(installTime, (long) Pref.getAsLong(app, MainActivity.INSTALL_TIME));
	}

	@Test
	public void installButtonOpensMarketOrToastsWithoutOne() {
		// The accounts permission is granted, so resume does not request it during this test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		MainActivity activity = open();
		// checkActivities(true) makes starting an activity with no handler fail, and the screen is
		// expected to answer that with the market-not-found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.install_ob).performClick();
		assertEquals(activity.getString(R.string.market_not_found_msg), ShadowToast.getTextOfLatestToast());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.blogspot.dordenix.oknoty"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.vending";
		info.activityInfo.name = "Market";
		// Registering a handler for the market details link lets the second click start it with
		// the same action and link.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, info);
		activity.findViewById(R.id.install_ob).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(market.getData(), started.getData());
	}

	@Test
	public void refusedLicenceRetriesThenFallsBackWithoutToast() {
		open();
		// Three retries on RETRY, then one counted failure and the code's own fallback.
		assertEquals(1, (int) Pref.getAsInt(app, MainActivity.LAST_OK_RETRY));
		assertNull(ShadowToast.getLatestToast());
		// A second open adds one more counted failure, so the count goes from 1 to 2.
		open();
		assertEquals(2, (int) Pref.getAsInt(app, MainActivity.LAST_OK_RETRY));
	}

	@Test
	public void buildNotSignedByAuthorClosesScreenAfterOneSecond() {
		MainActivity activity = open();
		// The screen must still be open at 900 ms and finishing by one second, so the delay is
		// neither shorter nor longer.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void asksForAccountsOnResumeAndEndsProcessOnceGranted() {
		MainActivity activity = open();
		// Without the permission, resume requests GET_ACCOUNTS.
		assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSIONS,
				new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { PackageManager.PERMISSION_DENIED });
		// A denial leaves the process alive, while the grant that follows is expected to kill it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSIONS,
				new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Once granted, a resume asks no more.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// With the permission already granted, the new screen requests nothing.
		assertNull(shadowOf(open()).getLastRequestedPermission());
	}
}
