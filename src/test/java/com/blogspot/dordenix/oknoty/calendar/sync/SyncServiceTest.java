/*
 * Runs SyncService end to end between the provider replacement and a local Tasks server. It then
 * checks both sides, the stored preferences, the broadcast to the main app, the wake lock, and
 * that the service stops itself. setUp starts a fresh server and points TasksApi at it through a
 * system property. It also creates the app's list there, registers the provider, and adds and
 * saves an account. tearDown clears the property and stops the server, so no test sees another's
 * data.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.blogspot.dordenix.oknoty.calendar.Host;
import com.blogspot.dordenix.oknoty.calendar.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.blogspot.dordenix.oknoty.calendar.util.TimeUtils;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;
import java.util.List;

import stubs.TasksProvider;
import stubs.TasksServer;

/** One sync between the main app's provider replacement and the Tasks server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final ContentFacade local = new ContentFacade(app);
	/**
	 * A new server is made for every test in setUp, and listId holds the id of its list named
	 * TASK_LIST_NAME.
	 */
	TasksServer server;
	String listId;

	@Before
	public void setUp() throws Exception {
		server = TasksServer.start(0);
		// The property redirects TasksApi to this server, so it has to be set before any service
		// starts.
		System.setProperty(TasksApi.ROOT_URL_PROPERTY, server.rootUrl());
		listId = server.insertList(new TaskList().setTitle(TasksApi.TASK_LIST_NAME)).getId();
		Robolectric.setupContentProvider(TasksProvider.class, TasksProvider.AUTHORITY);
		// Both the system account and the saved account name are set; the no-account test removes
		// only the saved name.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		Pref.ACCOUNT_NAME.putString("user@example.com", app);
	}

	@After
	public void tearDown() {
		System.clearProperty(TasksApi.ROOT_URL_PROPERTY);
		server.stop();
	}

	/** Starts the service as Android does. */
	static ShadowService start() {
		// startCommand(0, 1) passes no flags and start id 1, as the system does on a first start.
		return shadowOf(Robolectric.buildService(SyncService.class).create().startCommand(0, 1).get());
	}

	/** Starts the service and waits until it stops itself. */
	ShadowService sync() throws InterruptedException {
		ShadowService service = start();
		// The service works in the background, so the test polls until it has called stopSelf.
		Host.await(service::isStoppedBySelf);
		return service;
	}

	com.google.api.services.tasks.model.Task remote(final String title) {
		return server.insertTask(listId, new com.google.api.services.tasks.model.Task().setTitle(title));
	}

	/**
	 * Looks up the server's task with this id, accepting it only when its deleted flag equals the
	 * one asked for; it returns null when no task matches.
	 */
	Task remote(final String id, final boolean deleted) {
		for (com.google.api.services.tasks.model.Task t : server.tasksOf(listId)) {
			Task task = new Task(t);
			// Boolean.TRUE.equals makes an unset deleted flag count as not deleted.
			if (task.getId().equals(id) && deleted == Boolean.TRUE.equals(t.getDeleted())) {
				return task;
			}
		}
		return null;
	}

	@Test
	public void syncMergesBothSidesAndAsksMainAppToReschedule() throws Exception {
		Task googleNew = new Task(remote("Позвонить маме"));
		com.google.api.services.tasks.model.Task gone = remote("Вынести мусор");
		// The local copy is stored while the task is still live, and it is marked deleted
		// afterwards, so the sync should remove it locally.
		Task deletedOnGoogle = new Task(gone);
		local.add(deletedOnGoogle);
		gone.setDeleted(true);
		Task deletedLocally = new Task(remote("Полить цветы"));
		// The id is listed as processed but has no local copy; the sync is expected to delete this
		// task on the server.
		Pref.ALL_PROCESSED_IDS.putStringSet(Collections.singleton(deletedLocally.getId()), app);
		Task changed = new Task(remote("Оплатить интернет"));
		changed.setTodo("Оплатить телефон");
		// Backdating the local created time by a day makes the server's version newer, so its
		// title should win on both sides.
		changed.setCreatedTime(TimeUtils.diffDays(-1));
		local.add(changed);
		// This task has the main app's own id (101) and no server counterpart, so the sync should
		// push it and store it under a new id.
		Task mainAppNew = new Task();
		mainAppNew.setId("101");
		mainAppNew.setTodo("Купить молоко. Две бутылки");
		mainAppNew.setOriginalPhrase("купить молоко");
		local.add(mainAppNew);

		ShadowService service = sync();

		// Google's new task reached the main app; the main app's new one reached Google, re-keyed.
		assertEquals("Позвонить маме", local.getOne(googleNew.getId()).getTodo());
		// Id 101 is gone after the sync, so the pushed task is found by its text under the id the
		// server gave it.
		assertNull(local.getOne("101"));
		Task pushed = null;
		for (Task t : local.getAll()) {
			if ("Купить молоко. Две бутылки".equals(t.getTodo())) {
				pushed = t;
			}
		}
		assertNotNull(remote(pushed.getId(), false));
		assertEquals("Купить молоко. Две бутылки", remote(pushed.getId(), false).getTodo());
		// Deletions crossed over; the newer Google side of the changed task won on both sides.
		assertNull(local.getOne(deletedOnGoogle.getId()));
		assertNotNull(remote(deletedLocally.getId(), true));
		assertEquals("Оплатить интернет", local.getOne(changed.getId()).getTodo());
		assertEquals("Оплатить интернет", remote(changed.getId(), false).getTodo());
		// Three local tasks remain: Google's new one, the pushed one and the changed one.
		assertEquals(3, local.getAll().size());

		// Both new ids must join the processed set, the same set that marked the locally deleted
		// task above.
		assertTrue(Pref.ALL_PROCESSED_IDS.getAsStringSet(app).containsAll(List.of(googleNew.getId(), pushed.getId())));
		assertTrue(System.currentTimeMillis() - Pref.LAST_SYNC_TIME.getAsLong(app) < 10000);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast goes to the main app's receiver with action extra 3 and the id of the
		// task that came from Google.
		Intent reschedule = sent.get(sent.size() - 1);
		assertEquals("com.blogspot.dordenix.oknoty.ui.notification.TaskControlReceiver",
				reschedule.getComponent().getClassName());
		assertEquals(3, reschedule.getIntExtra("action", 0));
		assertEquals(googleNew.getId(), reschedule.getStringExtra("id"));
		// The wake lock taken for the sync must be released once the service has finished.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(service.isStoppedBySelf());
	}

	@Test
	public void withoutAccountServiceStopsAtOnce() throws Exception {
		// Without a saved account name, the service should stop itself during start, take no wake
		// lock and import nothing, even though the server holds a task.
		Pref.ACCOUNT_NAME.remove(app);
		remote("Позвонить маме");
		assertTrue(start().isStoppedBySelf());
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertTrue(local.getAll().isEmpty());
	}

	@Test
	public void googleFailureStopsServiceAndReleasesWakeLock() throws Exception {
		// With the server stopped, every request fails; the service must still stop, release its
		// wake lock and leave the one local task in place.
		server.stop();
		local.add(new Task(remote("Позвонить маме")));
		sync();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, local.getAll().size());
	}
}
