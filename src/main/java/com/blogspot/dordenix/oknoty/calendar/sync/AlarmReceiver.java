/*
 * On each alarm broadcast, starts the sync service when the device is online. Otherwise it calls
 * TaskControlReceiver.scheduleSync with false to schedule a later attempt.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blogspot.dordenix.oknoty.calendar.util.DeviceUtils;
import com.blogspot.dordenix.oknoty.calendar.util.TaskControlReceiver;

public class AlarmReceiver extends BroadcastReceiver {
	public AlarmReceiver() {
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (!DeviceUtils.isDeviceOnline(context)) {
			TaskControlReceiver.scheduleSync(context, false);
		} else {
			TaskControlReceiver.startSyncService(context);
		}
	}
	
}
