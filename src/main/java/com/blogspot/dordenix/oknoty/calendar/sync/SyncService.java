/*
 * Background service that runs one two-way sync between the local task store and a Google Tasks
 * list. onStartCommand sets running, takes a partial CPU wake lock and hands syncTasks to Exe,
 * which runs it off the main thread. The Ok and Err callbacks release the lock, stamp the last
 * sync time and stop the service. syncTasks loads both sides, lets TasksSynchronizer compute six
 * change sets and applies the remote ones before the local ones. It rechecks running between
 * steps, so onDestroy, which clears the flag, halts the work at the next check. The first task
 * touched locally is then broadcast for rescheduling.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.blogspot.dordenix.oknoty.calendar.executor.Err;
import com.blogspot.dordenix.oknoty.calendar.executor.Exe;
import com.blogspot.dordenix.oknoty.calendar.executor.Ok;
import com.blogspot.dordenix.oknoty.calendar.executor.Task;
import com.blogspot.dordenix.oknoty.calendar.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.calendar.util.DeviceUtils;
import com.blogspot.dordenix.oknoty.calendar.util.Pref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncService extends Service {
	
	/**
	 * Set by onStartCommand and cleared by onCreate and onDestroy; volatile because the background
	 * thread reads it to stop between steps and to skip the callbacks once the service is gone.
	 */
	volatile boolean running = false;
	/**
	 * Id of the first task added or updated locally in the current sync; reset to null at the
	 * start of syncTasks, and null means nothing to reschedule.
	 */
	volatile String anyTaskId = null;
	/**
	 * Held from the start of a sync until a callback or onDestroy releases it; null whenever it
	 * isn't held.
	 */
	volatile PowerManager.WakeLock wakeLockCpu = null;
	
	public SyncService() {
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A second start during a sync is only logged. START_NOT_STICKY keeps the system from
		// recreating the service after it is killed.
		if (running) {
			Log.d("OK_NOTY", "SyncService: Start already running syncService");
		} else {
			Log.d("OK_NOTY", "SyncService: Starting syncService");
			running = true;
			// With no saved account or no network there is nothing to sync, so the service stops
			// at once and onDestroy clears running.
			if (Pref.ACCOUNT_NAME.hasValue(this) && DeviceUtils.isDeviceOnline(this)) {
				if (wakeLockCpu == null) {
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wakeLockCpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + "_CPU_2");
					wakeLockCpu.acquire();
				}
				beginSync();
			} else {
				stopSelf();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * LAST_SYNC_TIME is written before the work starts and again in either callback, so an attempt
	 * is recorded even when the sync fails or the callbacks skip their work.
	 */
	void beginSync() {
		Log.d("OK_NOTY", "SyncService: beginSync()");
		new Exe(new Task() {
			@Override
			public void runTask() throws Throwable {
				Pref.LAST_SYNC_TIME.putLong(System.currentTimeMillis(), SyncService.this);
				syncTasks();
			}
		}).setOk(new Ok() {
			@Override
			public void onOk() {
				Log.d("OK_NOTY", "SyncService: onOk()");
				// Released whether or not the service still runs; the null check covers onDestroy
				// having released it first.
				if (wakeLockCpu != null) {
					wakeLockCpu.release();
					wakeLockCpu = null;
				}
				// After onDestroy this is false, so the service isn't stopped twice and no
				// reschedule broadcast goes out.
				if (running) {
					Pref.LAST_SYNC_TIME.putLong(System.currentTimeMillis(), SyncService.this);
					onTaskSyncOk();
				}
			}
		}).setErr(new Err() {
			@Override
			public void onError(final Throwable t) {
				Log.d("OK_NOTY", "SyncService: onError(): " + t.toString());
				if (wakeLockCpu != null) {
					wakeLockCpu.release();
					wakeLockCpu = null;
				}
				if (running) {
					Pref.LAST_SYNC_TIME.putLong(System.currentTimeMillis(), SyncService.this);
					onTaskSyncFailed(t);
				}
			}
		}).execute();
	}

	/**
	 * Any Tasks API IOException propagates to Exe and so to the Err callback. createOrGetTasksList
	 * replaces the stored list id with the result of the lookup by title, and that result is saved
	 * back to preferences.
	 */
	void syncTasks() throws IOException {
		Log.d("OK_NOTY", "SyncService: syncTasks()");
		anyTaskId = null;
		GoogleAuthApi googleAuthApi = new GoogleAuthApi(getApplicationContext(), Pref.ACCOUNT_NAME.getAsString(this));
		TasksApi tasksApi = new TasksApi(googleAuthApi.getTasksCredential(), Pref.TASKS_LIST_ID.getAsString(this));
		tasksApi.createOrGetTasksList();
		Pref.TASKS_LIST_ID.putString(tasksApi.getTasksListId(), this);
		
		if (running) {
			List<com.google.api.services.tasks.model.Task> googleTasks = tasksApi.getTasks();
			if (running) {
				ContentFacade db = new ContentFacade(SyncService.this);
				List<com.blogspot.dordenix.oknoty.storage.dto.Task> localTasks = db.getAll();
				// Collects the ids added locally in this sync, both new remote tasks and re-keyed
				// local ones, for addProcessedIds.
				Set<String> processedIds = new HashSet<>();
				
				TasksSynchronizer tasksSynchronizer = new TasksSynchronizer(localTasks, googleTasks,
																		             getApplicationContext());
				List<com.blogspot.dordenix.oknoty.storage.dto.Task> localAdd = tasksSynchronizer.buildLocalAddList();
				List<com.blogspot.dordenix.oknoty.storage.dto.Task> localDel = tasksSynchronizer.buildLocalRemoveList();
				List<com.blogspot.dordenix.oknoty.storage.dto.Task> localUp = tasksSynchronizer.buildLocalUpdateList();
				Map<com.blogspot.dordenix.oknoty.storage.dto.Task, com.google.api.services.tasks.model.Task>
					remoteAdd = tasksSynchronizer.buildRemoteAddList();
				List<com.google.api.services.tasks.model.Task> remoteDel = tasksSynchronizer.buildRemoteRemoveList();
				List<com.google.api.services.tasks.model.Task> remoteUp = tasksSynchronizer.buildRemoteUpdateList();
				
				Log.d("OK_NOTY", "SyncService: syncTasks(): localAdd: " + localAdd.size() + ", localDel: " + localDel.size() +
						", localUp: " + localUp.size() + ", remoteAdd: " + remoteAdd.size() + ", remoteDel: " + remoteDel.size() + 
						", remoteUp: " + remoteUp.size());

				if (running) {
					// Remote changes go first because addTasks writes the server ids into the same
					// Google task objects that the remoteAdd map holds, and the re-keying loop
					// below reads those ids.
					tasksApi.addTasks(new ArrayList<>(remoteAdd.values()));
					if (running) {
						tasksApi.removeTasks(remoteDel);
						if (running) {
							tasksApi.updateTasks(remoteUp);
							if (running) {
								for (com.blogspot.dordenix.oknoty.storage.dto.Task t : localAdd) {
									db.add(t);
									setAny(t);
									processedIds.add(t.getId());
								}
								if (running) {
									for (com.blogspot.dordenix.oknoty.storage.dto.Task t : localDel) {
										db.remove(t.getId());
									}
									if (running) {
										for (com.blogspot.dordenix.oknoty.storage.dto.Task t : localUp) {
											db.replace(t.getId(), t);
											setAny(t);
										}
										if (running) {
											// Each local task pushed to Google is re-keyed. The
											// row under its old local id is removed before setId,
											// then the task is re-added under the server id, with
											// its phrase copied from the converted remote task.
											for (com.blogspot.dordenix.oknoty.storage.dto.Task ourTask : remoteAdd.keySet()) {
												com.blogspot.dordenix.oknoty.storage.dto.Task remoteTask =
														new com.blogspot.dordenix.oknoty.storage.dto.Task(remoteAdd.get(ourTask));
												db.remove(ourTask.getId());
												ourTask.setId(remoteTask.getId());
												ourTask.setOriginalPhrase(remoteTask.getOriginalPhrase());
												db.add(ourTask);
												setAny(ourTask);
												processedIds.add(ourTask.getId());
											}
											// Reached only when running stayed true through every
											// step.
											addProcessedIds(processedIds);
											tasksApi.destroy();
											googleAuthApi.destroy();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Merges this sync's ids into a copy of the stored set. When the stored set holds more than
	 * 1000 ids it is emptied first, so 1001 old ids plus 3 new leave just the 3.
	 */
	void addProcessedIds(final Set<String> processedIds) {
		Set<String> oldSet = new HashSet<>(Pref.ALL_PROCESSED_IDS.getAsStringSet(this));
		if (oldSet.size() > 1000) {
			oldSet.clear();
		}
		oldSet.addAll(processedIds);
		Pref.ALL_PROCESSED_IDS.putStringSet(oldSet, SyncService.this);
	}
	
	/**
	 * Keeps only the first id seen in a sync; later calls change nothing.
	 */
	void setAny(final com.blogspot.dordenix.oknoty.storage.dto.Task t) {
		if (anyTaskId == null) {
			anyTaskId = t.getId();
		}
	}
	
	/**
	 * A sync that touched no local task sends no broadcast.
	 */
	void onTaskSyncOk() {
		if (anyTaskId != null) {
			sendRescheduleCommand(SyncService.this, anyTaskId);
		}
		stopSelf();
	}
	
	/**
	 * A failure only stops the service; nothing is rescheduled.
	 */
	void onTaskSyncFailed(final Throwable t) {
		stopSelf();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("OK_NOTY", "SyncService: onCreate()");
		running = false;
		wakeLockCpu = null;
	}
	
	@Override
	public void onDestroy() {
		Log.d("OK_NOTY", "SyncService: destroy()");
		// Cleared first so the background thread stops at its next check and the callbacks skip
		// their work.
		running = false;
		if (wakeLockCpu != null) {
			wakeLockCpu.release();
			wakeLockCpu = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The explicit component sends the broadcast to that receiver class by name rather than by
	 * action matching.
	 */
	void sendRescheduleCommand(final Context ctx, final String taskId) {
		Intent taskControlReceiver = new Intent();
		taskControlReceiver.setComponent(new ComponentName(
				"com.blogspot.dordenix.oknoty", 
				"com.blogspot.dordenix.oknoty.ui.notification.TaskControlReceiver"));
	    taskControlReceiver.putExtra("id", taskId);
	    // action 3 asks the receiver to reschedule the task
	    taskControlReceiver.putExtra("action", 3);
	    ctx.sendBroadcast(taskControlReceiver);
	    Log.d("OK_NOTY", "SyncService: sendRescheduleCommand(): id=" + taskId);
	}

}
