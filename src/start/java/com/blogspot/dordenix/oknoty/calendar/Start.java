/*
 * Launches the app inside Robolectric the way the launcher would, then prints the settings
 * screen's state and saves a picture of it. The package manager gives the launch intent, and its
 * component's class name is loaded and built through the full activity setup. The test prints the
 * header, switch and button, then draws the window's decor view into a bitmap and writes it out as
 * PNG. Play services is reported present first, so the screen opens in its normal state.
 */
package com.blogspot.dordenix.oknoty.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android's launcher does, prints the screen and writes
 * target/settings-screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Play services is the device's part; here it is present.
		Host.playServices(ConnectionResult.SUCCESS);
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		Switch sync = activity.findViewById(R.id.sync_on_switcher);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Header: " + ((TextView) activity.findViewById(R.id.header)).getText());
		System.out.println("Switch: " + sync.getText() + " [" + (sync.isChecked() ? "on" : "off") + ", "
				+ (sync.isEnabled() ? "enabled" : "disabled") + "]");
		System.out.println("Button: " + ((Button) activity.findViewById(R.id.install_ob)).getText());

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size after setup has laid it out, and createBitmap
		// throws if the width or height is zero; ARGB_8888 keeps full colour and alpha.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/settings-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect, and the try block closes the
			// file even if compression fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
