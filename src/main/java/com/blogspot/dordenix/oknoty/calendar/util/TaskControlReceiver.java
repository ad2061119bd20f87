/*
 * Schedules a sync alarm that fires AlarmReceiver. The delay depends on connectivity and the
 * stored last sync time. The same request code and FLAG_UPDATE_CURRENT make every call replace the
 * previous alarm, so at most one is pending. The receiver reschedules when a data-changed
 * broadcast arrives.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blogspot.dordenix.oknoty.calendar.sync.AlarmReceiver;
import com.blogspot.dordenix.oknoty.calendar.sync.SyncService;

public class TaskControlReceiver extends BroadcastReceiver {

    public static final int TASK_ALARM_CODE = 777001;

    /**
     * Values in milliseconds: 5000 times 60 gives 300000, which is five minutes, and times 12
     * gives 3600000, which is one hour.
     */
    public static final long FIVE_SECONDS = 5000L;
    public static final long FIVE_MINUTES = FIVE_SECONDS * 60;
    public static final long ONE_HOUR = FIVE_MINUTES * 12;


    public static final String PERMISSION = "com.blogspot.dordenix.oknoty.LISTEN_DATA_EVENTS";
    public static final String NOTIFY_DATA_CHANGED = "com.blogspot.dordenix.oknoty.plugin.NOTIFY_DATA_CHANGED";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent != null && NOTIFY_DATA_CHANGED.equals(intent.getAction())) {
            scheduleSync(context, false);
        }
    }

    public static void scheduleSync(Context context, boolean isRegularInterval) {
        Long lastSync = Pref.LAST_SYNC_TIME.getAsLong(context);
        long now = System.currentTimeMillis();
        // sync soon only when online and the last sync is older than five minutes
        boolean syncImmediately = (DeviceUtils.isDeviceOnline(context)
                && (lastSync == null || now - lastSync > FIVE_MINUTES));
        Intent initSync = new Intent(context, AlarmReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, TASK_ALARM_CODE, initSync,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
        // A regular interval always waits one hour, regardless of connectivity.
        long delay = isRegularInterval ? ONE_HOUR : (syncImmediately ? FIVE_SECONDS : FIVE_MINUTES);

        long plannedTime = now + delay;

        // An RTC alarm does not wake the device; it fires once the device is awake after the
        // planned time.
        alarmManager.set(AlarmManager.RTC, plannedTime, pending);
    }


    public static void startSyncService(Context ctx) {
        Intent i = new Intent(ctx, SyncService.class);
        ctx.startService(i);
        // After the service starts, the next sync is set one hour out.
        scheduleSync(ctx, true);
    }


}
