/*
 * Runs Pref on Robolectric's application context and pins its rules for shared settings: what
 * absent keys read as, typed values written and read back, per-id keys built from the constant's
 * name, and removing one key or all of them.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void absentKeysGiveNullOrZeroAsWrittenAndTypedValuesComeBack() {
		// Read through an enum constant, an absent key gives null rather than a default.
		assertNull(Pref.LAST_SYNC_TIME.getAsLong(ctx));
		assertNull(Pref.LAST_SYNC_TIME.getAsInt(ctx));
		assertNull(Pref.LAST_SYNC_TIME.getAsBool(ctx));
		assertNull(Pref.ACCOUNT_NAME.getAsString(ctx));
		// The static getters that take a key string give 0, not null, when nothing is stored.
		assertEquals(0L, (long) Pref.getAsLong(ctx, "installTime"));
		assertEquals(0, (int) Pref.getAsInt(ctx, "lastOkRetry"));
		assertTrue(Pref.ALL_PROCESSED_IDS.getAsStringSet(ctx).isEmpty());
		assertEquals(7, Pref.LAST_SYNC_TIME.getAsInt(ctx, 7));
		assertTrue(Pref.LAST_SYNC_TIME.getAsBoolOrTrue(ctx));

		// A stored 0 must read back as 0, so null means absent and never zero.
		Pref.LAST_SYNC_TIME.putLong(0L, ctx);
		assertEquals(0L, (long) Pref.LAST_SYNC_TIME.getAsLong(ctx));
		Pref.TASKS_LIST_ID.putFloat(1.5f, ctx);
		assertEquals(1.5f, Pref.TASKS_LIST_ID.getAsFloat(ctx), 0f);
		Pref.ALL_PROCESSED_IDS.putStringSet(Collections.singleton("1"), ctx);
		assertEquals(Collections.singleton("1"), Pref.ALL_PROCESSED_IDS.getAsStringSet(ctx));
		Pref.putLong(5L, ctx, "installTime");
		assertEquals(5L, (long) Pref.getAsLong(ctx, "installTime"));
	}

	@Test
	public void customKeysAreKeyUnderscoreIdAndRemovalClearsThem() {
		// The stored key is the constant's name, an underscore and the id, so id 3 lands under
		// TASKS_LIST_ID_3, while id 4 below finds nothing and gets the default -1.
		Pref.TASKS_LIST_ID.putCustomInt(5, ctx, 3);
		assertEquals(5, (int) Pref.getAsInt(ctx, "TASKS_LIST_ID_3"));
		assertEquals(5, Pref.TASKS_LIST_ID.getAsIntCustom(ctx, -1, 3));
		assertEquals(-1, Pref.TASKS_LIST_ID.getAsIntCustom(ctx, -1, 4));

		Pref.ACCOUNT_NAME.putString("user@example.com", ctx);
		// remove drops only the plain key; the per-id key written above survives until removeAll.
		Pref.ACCOUNT_NAME.remove(ctx);
		assertFalse(Pref.ACCOUNT_NAME.hasValue(ctx));
		assertTrue(Pref.TASKS_LIST_ID.hasCustomValue(ctx, "TASKS_LIST_ID_3"));
		Pref.removeAll(ctx);
		assertFalse(Pref.TASKS_LIST_ID.hasCustomValue(ctx, "TASKS_LIST_ID_3"));
	}
}
