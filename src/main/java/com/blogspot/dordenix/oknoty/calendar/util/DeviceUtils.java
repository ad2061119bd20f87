/*
 * Reports whether the device has a connected active network by asking the system connectivity
 * service, and treats having no active network at all as offline.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isDeviceOnline(final Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

}
