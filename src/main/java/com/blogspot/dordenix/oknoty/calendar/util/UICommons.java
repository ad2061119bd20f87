/*
 * Applies the DroidSans font from the app's fonts assets to a TextView, either as a span over the
 * whole text or as the view's typeface; TypefaceCoolSpan caches loaded fonts by name.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

public final class UICommons {
	
	private UICommons() {
	}
	
	public static void setCoolText(TextView textView, String txt, Context ctx) {
		final SpannableString ss = new SpannableString(txt);
		ss.setSpan(new TypefaceCoolSpan(ctx, "DroidSans.ttf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
	}
	
	public static void setCoolFont(TextView editText, Context ctx) {
		editText.setTypeface(new TypefaceCoolSpan(ctx, "DroidSans.ttf").get());
	}

}
