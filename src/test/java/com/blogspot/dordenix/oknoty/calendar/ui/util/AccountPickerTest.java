/*
 * Takes the settings switch through the account picker, the token request, the task-list lookup
 * and the sync alarm, against a local Tasks server. setUp starts the server and points TasksApi at
 * it, reports Play services present, and resets the auth shadow. It also adds an account and
 * grants the permission to read it; tearDown clears the property and stops the server. switchOn
 * and pick cover the user's two steps, and pick waits for a sync alarm, which the tests take as
 * the end of account setup. The cases cover a new or existing list, a screen rebuilt mid-pick,
 * missing Play services, consent for a token, and turning sync off.
 */
package com.blogspot.dordenix.oknoty.calendar.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import com.blogspot.dordenix.oknoty.calendar.Host;
import com.blogspot.dordenix.oknoty.calendar.R;
import com.blogspot.dordenix.oknoty.calendar.sync.TasksApi;
import com.blogspot.dordenix.oknoty.calendar.ui.MainActivity;
import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.gms.ShadowGoogleAuthUtil;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

import java.util.concurrent.atomic.AtomicBoolean;

import stubs.TasksServer;

/** Turning sync on and off, as a user does through the settings screen's switch. */
@RunWith(RobolectricTestRunner.class)
public class AccountPickerTest {
	static final String ACCOUNT = "user@example.com";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The server is fresh for each test and holds the task lists that setup creates or finds.
	 */
	TasksServer server;

	@Before
	public void setUp() throws Exception {
		server = TasksServer.start(0);
		System.setProperty(TasksApi.ROOT_URL_PROPERTY, server.rootUrl());
		Host.playServices(ConnectionResult.SUCCESS);
		// Clears any token behaviour that an earlier test provided.
		ShadowGoogleAuthUtil.reset();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
	}

	@After
	public void tearDown() {
		System.clearProperty(TasksApi.ROOT_URL_PROPERTY);
		server.stop();
	}

	MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Turns the switch on and returns the account picker that opened. */
	static ShadowActivity.IntentForResult switchOn(final Activity activity) {
		((Switch) activity.findViewById(R.id.sync_on_switcher)).setChecked(true);
		// The result is null when the switch opened no picker, which the Play services test relies
		// on.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Picks the account and waits for the sync alarm that follows. */
	void pick(final Activity activity, final Intent picker) throws Exception {
		// Delivers the picker's result as if the user chose ACCOUNT.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Polls until a sync alarm exists, because setup does not finish before receiveResult
		// returns.
		Host.await(() -> alarms.peekNextScheduledAlarm() != null);
		// Taking the alarm off the list makes a later pick in the same test wait for a new one.
		alarms.getNextScheduledAlarm();
	}

	@Test
	public void pickedAccountIsSavedAndListCreatedThenSyncScheduled() throws Exception {
		MainActivity activity = open();
		ShadowActivity.IntentForResult picker = switchOn(activity);
		// The picker opened is the Play services account chooser.
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		pick(activity, picker.intent);
		assertEquals(ACCOUNT, Pref.ACCOUNT_NAME.getAsString(app));
		// With no list on the server, setup creates exactly one list named TASK_LIST_NAME and
		// saves its id.
		assertEquals(1, server.taskLists().size());
		assertEquals(TasksApi.TASK_LIST_NAME, server.taskLists().get(0).getTitle());
		assertEquals(server.taskLists().get(0).getId(), Pref.TASKS_LIST_ID.getAsString(app));
	}

	@Test
	public void accountPickedWhileTheScreenWasRecreatedIsSetUp() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent picker = switchOn(controller.get()).intent;
		Bundle state = new Bundle();
		// The first screen is destroyed after saving its state, and the picker's result then goes
		// to a screen rebuilt from that state.
		controller.saveInstanceState(state).pause().stop().destroy();
		// The result reaches the new screen before its onResume.
		pick(Robolectric.buildActivity(MainActivity.class).create(state).start().get(), picker);
		assertEquals(ACCOUNT, Pref.ACCOUNT_NAME.getAsString(app));
		assertEquals(server.taskLists().get(0).getId(), Pref.TASKS_LIST_ID.getAsString(app));
	}

	@Test
	public void existingListIsFoundAndSavedIdReused() throws Exception {
		// A list with another title is inserted first, so setup must match the list by title
		// rather than take the first one.
		server.insertList(new TaskList().setTitle("Покупки"));
		String listId = server.insertList(new TaskList().setTitle(TasksApi.TASK_LIST_NAME)).getId();
		MainActivity activity = open();
		pick(activity, switchOn(activity).intent);
		assertEquals(listId, Pref.TASKS_LIST_ID.getAsString(app));
		// There are still two lists, so the existing list was reused rather than duplicated.
		assertEquals(2, server.taskLists().size());

		((Switch) activity.findViewById(R.id.sync_on_switcher)).setChecked(false);
		// With a list id already saved, a new pick keeps it and the server still has two lists.
		Pref.TASKS_LIST_ID.putString("saved", app);
		pick(activity, switchOn(activity).intent);
		assertEquals("saved", Pref.TASKS_LIST_ID.getAsString(app));
		assertEquals(2, server.taskLists().size());
	}

	@Test
	public void missingPlayServicesTurnsSwitchBackOffAndShowsResolvableError() {
		// With Play services missing, turning the switch on opens no picker, unchecks the switch
		// and saves no account.
		Host.playServices(ConnectionResult.SERVICE_MISSING);
		MainActivity activity = open();
		Switch sync = activity.findViewById(R.id.sync_on_switcher);
		assertNull(switchOn(activity));
		assertFalse(sync.isChecked());
		assertFalse(Pref.ACCOUNT_NAME.hasValue(app));

		ShadowGoogleApiAvailability availability = Host.playServices(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
		// A user-resolvable error should show the dialog that the availability shadow hands out.
		availability.setIsUserResolvableError(true);
		Dialog dialog = new Dialog(activity);
		availability.setErrorDialog(dialog);
		assertNull(switchOn(activity));
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void recoverableAuthErrorAsksConsentRefusalReopensPickerAndGrantFinishesSetup() throws Exception {
		Intent consent = new Intent("consent");
		AtomicBoolean granted = new AtomicBoolean();
		// Token requests throw a recoverable error carrying the consent intent until granted is
		// set.
		ShadowGoogleAuthUtil.provideImpl(new ShadowGoogleAuthUtil.GoogleAuthUtilImpl() {
			@Override
			public String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
				if (granted.get()) {
					return "token";
				}
				throw new UserRecoverableAuthException("consent needed", consent);
			}
		});
		MainActivity activity = open();
		shadowOf(activity).receiveResult(switchOn(activity).intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		// Polls because the consent screen is started only after the token attempt has run.
		Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("consent", asked.intent.getAction());

		// Refusing consent reopens the account chooser.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT",
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		granted.set(true);
		// After the grant, the consent result carries the account name, and setup completes with
		// the list id saved.
		pick(activity, asked.intent);
		assertEquals(server.taskLists().get(0).getId(), Pref.TASKS_LIST_ID.getAsString(app));
	}

	@Test
	public void accountIsForgottenOnNamelessResultAndSwitchOff() {
		// A saved account makes the switch start checked, and unchecking it clears the account.
		Pref.ACCOUNT_NAME.putString(ACCOUNT, app);
		MainActivity activity = open();
		Switch sync = activity.findViewById(R.id.sync_on_switcher);
		assertTrue(sync.isChecked());
		sync.setChecked(false);
		assertFalse(Pref.ACCOUNT_NAME.hasValue(app));

		Pref.ACCOUNT_NAME.putString(ACCOUNT, app);
		Intent picker = switchOn(activity).intent;
		// An OK result that carries no account name also clears the saved account.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("other", 1));
		assertFalse(Pref.ACCOUNT_NAME.hasValue(app));
	}
}
