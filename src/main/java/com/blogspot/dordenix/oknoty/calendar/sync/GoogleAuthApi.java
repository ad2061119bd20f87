/*
 * Builds an OAuth2 Google account credential limited to the Tasks scope, with exponential back-off
 * and a preselected account name. It exposes the account chooser intent and the credential that
 * TasksApi uses. After destroy() the credential field is null, so every other method then throws
 * NullPointerException.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.tasks.TasksScopes;

import java.util.Arrays;

public class GoogleAuthApi {
	/**
	 * The only scope requested, so the credential can reach Google Tasks and nothing else.
	 */
	static final String[] SCOPES = { TasksScopes.TASKS };
	GoogleAccountCredential tasksCredential;

	public GoogleAuthApi(final Context appCtx, final String accountName) {
		tasksCredential = GoogleAccountCredential.usingOAuth2(appCtx, Arrays.asList(SCOPES))
											     .setBackOff(new ExponentialBackOff())
											     .setSelectedAccountName(accountName);
	}

	public Intent getAccountChooserIntent() {
		return tasksCredential.newChooseAccountIntent();
	}

	public GoogleAccountCredential getTasksCredential() {
		return tasksCredential;
	}

	public String getSelectedAccountName() {
		return tasksCredential.getSelectedAccountName();
	}

	public void setSelectedAccountName(final String accountName) {
		tasksCredential.setSelectedAccountName(accountName);
	}

	public void destroy() {
		tasksCredential = null;
	}

}
