/*
 * Checks that Google Play services is available each time the screen resumes and, only when it is,
 * builds a GoogleAuthApi for the stored account name. chooseAccount opens the Google account
 * chooser, and onActivityResult routes the results of the three request codes. A picked account is
 * saved to preferences, and a background Exe task makes sure a task list id is stored. Once that
 * task succeeds, a sync is scheduled; if it needs user consent, the consent screen is launched and
 * its success replays the picker result. The googleAuthApi and googlePlayServicesOk fields are
 * shared by these steps.
 */
package com.blogspot.dordenix.oknoty.calendar.ui.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.blogspot.dordenix.oknoty.calendar.executor.Err;
import com.blogspot.dordenix.oknoty.calendar.executor.Exe;
import com.blogspot.dordenix.oknoty.calendar.executor.Ok;
import com.blogspot.dordenix.oknoty.calendar.executor.Task;
import com.blogspot.dordenix.oknoty.calendar.sync.GoogleAuthApi;
import com.blogspot.dordenix.oknoty.calendar.sync.TasksApi;
import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.blogspot.dordenix.oknoty.calendar.util.TaskControlReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * Base activity which allows account selection and Google Play Services check.
 */
@SuppressWarnings("Convert2Diamond")
public class AccountPickerActivity extends Activity {

    /**
     * These codes are how onActivityResult tells the three flows apart, so they must stay distinct
     * from each other and from any request code a subclass starts.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;

    //  Variables
    GoogleAuthApi googleAuthApi = null;
    /**
     * Cached result of the last Play services check, refreshed in onResume, in chooseAccount and
     * after a failed Play services dialog.
     */
    boolean googlePlayServicesOk = false;

    //#####################
    //##
    //##    Main
    //##
    //#####################

    void initAuthApi() {
        // Pref.getAsString returns null when no account has been saved yet, so the API is built
        // with a null account name before the first pick.
        googleAuthApi = new GoogleAuthApi(
                getApplicationContext(),
                Pref.ACCOUNT_NAME.getAsString(getApplicationContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking again on every resume picks up a fix made in the Play services dialog or in
        // settings. When the check fails, googleAuthApi is not rebuilt.
        googlePlayServicesOk = isGooglePlayServicesAvailable();
        if (googlePlayServicesOk) {
            initAuthApi();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A cancelled picker or a result without extras leaves the saved account as it
                // was.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // A screen recreated while the picker was open gets the result before
                        // its onResume builds googleAuthApi.
                        if (googleAuthApi == null) {
                            initAuthApi();
                        }
                        // The live instance and the preference are both updated, so a later
                        // onResume rebuilds the API for the new account.
                        googleAuthApi.setSelectedAccountName(accountName);
                        Pref.ACCOUNT_NAME.putString(accountName, getApplicationContext());
                        new Exe(new Task() {
                            @Override
                            public void runTask() throws Throwable {
                                // The task builds its own GoogleAuthApi from the preference rather
                                // than using the field. It sees the name saved just above because
                                // SharedPreferences.apply updates the in-memory values at once.
                                GoogleAuthApi googleAuthApi = new GoogleAuthApi(getApplicationContext(), Pref.ACCOUNT_NAME.getAsString(AccountPickerActivity.this));
                                TasksApi tasksApi = new TasksApi(googleAuthApi.getTasksCredential(), Pref.TASKS_LIST_ID.getAsString(AccountPickerActivity.this));
                                // A list is created or looked up only when no id is stored, and
                                // its id is saved so later picks reuse it.
                                if (tasksApi.getTasksListId() == null) {
                                    tasksApi.createOrGetTasksList();
                                    Pref.TASKS_LIST_ID.putString(tasksApi.getTasksListId(), AccountPickerActivity.this);
                                }
                            }
                        }).setOk(new Ok() {
                            @Override
                            public void onOk() {
                                // A non-regular sync is scheduled, which fires in five seconds or
                                // five minutes depending on connectivity and the last sync time.
                                TaskControlReceiver.scheduleSync(AccountPickerActivity.this, false);
                            }
                        }).setErr(new Err() {
                            @Override
                            public void onError(Throwable t) {
                                // Only recoverable authorization errors get a response; any other
                                // error ends here with no action.
                                if (t instanceof UserRecoverableAuthIOException) {
                                    startActivityForResult(((UserRecoverableAuthIOException) t).getIntent(), REQUEST_AUTHORIZATION);
                                }
                            }
                        }).execute();
                    } else {
                        // A result whose extras carry no account name clears the stored account.
                        Pref.ACCOUNT_NAME.remove(getApplicationContext());
                    }
                }
                break;
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // A failed dialog triggers a fresh check, which can show the dialog again.
                if (resultCode != RESULT_OK) {
                    googlePlayServicesOk = isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode != RESULT_OK) {
                    // Declined consent sends the user back to the account chooser.
                    chooseAccount();
                } else {
                    // Granted consent runs the setup for the saved account again.
                    onActivityResult(REQUEST_ACCOUNT_PICKER, RESULT_OK, new Intent().putExtra(
                            AccountManager.KEY_ACCOUNT_NAME, Pref.ACCOUNT_NAME.getAsString(this)));
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //#####################
    //##
    //##    Account picker
    //##
    //#####################

    protected void chooseAccount() {
        // Dereferences googleAuthApi, so it expects onResume or a picker result to have built it
        // first.
        googlePlayServicesOk = isGooglePlayServicesAvailable();
        if (googlePlayServicesOk) {
            startActivityForResult(googleAuthApi.getAccountChooserIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    //#####################
    //##
    //##    Google Play Services
    //##
    //#####################

    boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        boolean gpsAvailable = true;
        // Any result other than SUCCESS yields false. The dialog appears only for errors the user
        // can resolve, and its outcome comes back as REQUEST_GOOGLE_PLAY_SERVICES.
        if (result != ConnectionResult.SUCCESS) {
            gpsAvailable = false;
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
        }
        return gpsAvailable;
    }

    /**
     * Returns the cached flag without checking again or showing a dialog.
     */
    protected boolean isGooglePlayServicesOk() {
        return googlePlayServicesOk;
    }
}
