/*
 * Settings screen that checks the app's license, shows the sync switch and offers a button to open
 * the store page for a companion app. On creation it records the first install time, builds a
 * license checker with a server-managed policy and starts a check whose callbacks record success
 * or failure counts in default shared preferences. Result toasts and the store page are posted
 * through a handler created on the UI thread. On each resume it asks for the accounts permission
 * on Android 6.0 and later and ends the process once that permission is granted.
 */
package com.blogspot.dordenix.oknoty.calendar.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.calendar.R;
import com.blogspot.dordenix.oknoty.calendar.ui.util.AccountPickerActivity;
import com.blogspot.dordenix.oknoty.calendar.util.DeviceUtils;
import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.blogspot.dordenix.oknoty.calendar.util.UICommons;
import com.blogspot.dordenix.oknoty.storage.dto.Task;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Settings. Implemented like MainActivity
 */
public class MainActivity extends AccountPickerActivity {

	boolean isSuccessLocale() {
		return true;
	}

	/**
	 * Stores the current time as the last successful check and resets the failure counter to zero.
	 */
	void setSuccessLocale() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putLong(LAST_OK_LOCALE, System.currentTimeMillis()).putInt(LAST_OK_RETRY, 0).commit();
	}

	/**
	 * Increments the stored failure counter by one, e.g. 2 becomes 3.
	 */
	void setFailLocale() {
		int lastOkRetry = Pref.getAsInt(this, LAST_OK_RETRY);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(LAST_OK_RETRY, lastOkRetry + 1).commit();
	}

	public static final String LAST_OK_LOCALE = "lastOkLocale";
	public static final String LAST_OK_RETRY = "lastOkRetry";

	static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	LicenseChecker lc = null;
	/**
	 * The license result stays null until a callback sets it; these fields are volatile because
	 * the callbacks and the UI code both touch them.
	 */
	volatile Boolean good = null;
	volatile Handler handler = null;
	volatile int checkCount = 0;

	public static final String INSTALL_TIME = "installTime";

	static final int REQUEST_PERMISSIONS = 123002;

	static final String[] PERMISSIONS = { Manifest.permission.GET_ACCOUNTS };

	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Must run before checkLocale, which uses both lc and handler; the handler binds to the
	 * calling thread, here the UI thread from onCreate.
	 */
	void initLocalization() {
		handler = new Handler();
		String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

		ServerManagedPolicy smp = new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId));
		lc = new LicenseChecker(this, smp, BASE64_PUBLIC_KEY);
	}

	/**
	 * Each call raises checkCount first, so after onCreate resets it to 0 the first check runs
	 * with 1. RETRY answers then re-check at counts 1, 2 and 3, giving at most four checks before
	 * the failure path runs.
	 */
	void checkLocale() {
		checkCount++;
		lc.checkAccess(new LicenseCheckerCallback() {
			public void allow(int reason) {
				good = true;
				setSuccessLocale();
			}

			public void dontAllow(int reason) {
				good = false;
				if (isFinishing()) {
					// Don't update UI if Activity is finishing.
					return;
				}
				// Only a RETRY answer within the retry limit triggers a new check; any other
				// reason goes straight to recording the failure.
				if (reason == Policy.RETRY && checkCount <= 3) {
					checkLocale();
				} else {
					setFailLocale();
					// If isSuccessLocale reports true, the result is still marked good; otherwise
					// a toast and the app's store page are posted to the UI thread.
					if (isSuccessLocale()) {
						good = true;
					} else {
						displayResult();
						openMarket();
					}
				}
			}

			public void applicationError(int errorCode) {
				good = false;
				if (isFinishing()) {
					// Don't update UI if Activity is finishing.
					return;
				}
				setFailLocale();
				if (isSuccessLocale()) {
					good = true;
				} else {
					displayResult();
					openMarket();
				}
			}
		});
	}

	void destroyLocalization() {
		if (lc != null) {
			lc.onDestroy();
		}
	}

	/**
	 * Posted through the handler so startActivity and the fallback toast run on the UI thread, not
	 * on the thread the license callback runs on.
	 */
	void openMarket() {

		handler.post(new Runnable() {
			@Override
			public void run() {
				Uri marketUri = Uri.parse("market://details?id=com.blogspot.dordenix.oknoty.calendar");
				Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MainActivity.this,
							MainActivity.this.getResources().getString(R.string.market_not_found_msg),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	void displayResult() {
		handler.post(new Runnable() {
			public void run() {
				String result = getString(R.string.pirated);
				Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Writes the install time only while the stored value is 0, so later launches keep the first
	 * one.
	 */
	void firstStartInit() {
		Long installTime = Pref.getAsLong(this, INSTALL_TIME);
		if (installTime == 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putLong(INSTALL_TIME, System.currentTimeMillis()).commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initLocalization has to come before checkLocale, and checkCount is reset so the retry
		// limit counts from this launch.
		firstStartInit();
		initLocalization();
		checkCount = 0;
		checkLocale();

		setContentView(R.layout.activity_settings);

		initControls();

		TextView header = findViewById(R.id.header);
		UICommons.setCoolText(header, getString(R.string.settings_header), MainActivity.this);

		// Install obcalendar button

		Button installOb = findViewById(R.id.install_ob);
		installOb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				installOb();
			}
		});

		// When Task.isMayRouteBuild returns false, the activity closes about one second after the
		// layout is shown.
		if (!Task.isMayRouteBuild(this)) {
			installOb.postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.finish();
				}
			}, 1000);
		}

	}

	Switch syncSwitcher = null;

	void initControls() {
		syncSwitcher = findViewById(R.id.sync_on_switcher);
		// The switch shows on when an account name is stored and can only be used while the device
		// is online.
		syncSwitcher.setChecked(Pref.ACCOUNT_NAME.hasValue(this));
		syncSwitcher.setEnabled(DeviceUtils.isDeviceOnline(MainActivity.this));
		syncSwitcher.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					chooseAccount();
					// Turning the switch on starts the account choice, then flips it back off if
					// Google Play services are not usable; turning it off clears the stored
					// account.
					if (!isGooglePlayServicesOk()) {
						syncSwitcher.setChecked(false);
					}
				} else {
					Pref.ACCOUNT_NAME.remove(MainActivity.this);
				}
			}
		});
	}

	void installOb() {
		Uri marketUri = Uri.parse("market://details?id=com.blogspot.dordenix.oknoty");
		Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.market_not_found_msg), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the license checker before the activity is torn down.
		destroyLocalization();
		super.onDestroy();
	}

	public void verifyPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only the first entry of PERMISSIONS is checked; the request is made only when it is
			// not yet granted.
			int result = this.checkSelfPermission(PERMISSIONS[0]);
			if (result != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_PERMISSIONS) {
			// Once the first result is granted, the current process is killed.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Quick
																									// solution
				Process.killProcess(Process.myPid());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		verifyPermissions();
	}

}
