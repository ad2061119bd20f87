package com.blogspot.dordenix.oknoty.calendar;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.util.function.BooleanSupplier;

/**
 * What the device and the user give the app in tests and the start: Play services and waiting
 * for its background work.
 */
public final class Host {
	private Host() {
	}

	public static ShadowGoogleApiAvailability playServices(final int status) {
		ShadowGoogleApiAvailability availability = Shadow.extract(GoogleApiAvailability.getInstance());
		availability.setIsGooglePlayServicesAvailable(status);
		availability.setIsUserResolvableError(false);
		return availability;
	}

	/** Waits for background work (Exe runs on AsyncTask threads) until the condition holds. */
	public static void await(final BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("background work did not finish", condition.getAsBoolean());
	}
}
