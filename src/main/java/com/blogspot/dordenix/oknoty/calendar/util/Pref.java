/*
 * Names keys in the app's default SharedPreferences and reads and writes typed values under them.
 * Each constant's instance methods use its own key. Methods with "Custom" in their name use that
 * key plus "_" and an id, and the static methods take any key. The nullable getters return null
 * for an absent key, while the others fall back to a fixed default. Puts go through apply, while
 * remove and removeAll use commit.
 */
package com.blogspot.dordenix.oknoty.calendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"ConstantConditions"})
public enum Pref {
    // Every constant uses its name as its key and 0 as its title resource id.
    ACCOUNT_NAME("ACCOUNT_NAME", 0),
    TASKS_LIST_ID("TASKS_LIST_ID", 0),
    ALL_PROCESSED_IDS("ALL_PROCESSED_IDS", 0),
    LAST_SYNC_TIME("LAST_SYNC_TIME", 0),;

    private String key = null;
    private Integer nameResId = null;

    Pref(String key, Integer nameResId) {
        this.key = key;
        this.nameResId = nameResId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle(Context ctx) {
        return ctx.getString(nameResId);
    }

    // Lets the nullable getters tell a stored zero or false apart from a key that was never
    // written.
    public boolean hasValue(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(getKey());
    }

    // Ignores this constant and checks only the key it is given.
    public boolean hasCustomValue(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(key);
    }

    public String getAsString(Context ctx) {
        // Returns null when nothing was stored, which the account and task list checks in the
        // picker screen rely on.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(getKey(), null);
    }

    public static String getAsString(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
    }

    public static Long getAsLong(Context ctx, String key) {
        // Unlike the instance getters, these static getters return 0 for a missing key.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, 0);
    }

    public static Integer getAsInt(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, 0);
    }

    public Set<String> getAsStringSet(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet(getKey(), new HashSet<String>());
    }

    public Integer getAsInt(Context ctx) {
        // Example: a stored 0 returns 0, and an absent key returns null.
        return hasValue(ctx) ? PreferenceManager.getDefaultSharedPreferences(ctx).getInt(getKey(), 0) : null;
    }

    public Integer getAsCustomInt(Context ctx, String customKey) {
        return hasCustomValue(ctx, customKey) ? PreferenceManager.getDefaultSharedPreferences(ctx).getInt(customKey, 0) : null;
    }

    public int getAsInt(Context ctx, int defaultVal) {
        Integer rv = getAsInt(ctx);
        return rv != null ? rv : defaultVal;
    }

    public int getAsIntCustom(Context ctx, int defaultValue, int id) {
        // Example: LAST_SYNC_TIME with id 3 reads the key "LAST_SYNC_TIME_3".
        Integer rv = getAsCustomInt(ctx, getKey() + "_" + id);
        return rv != null ? rv : defaultValue;
    }

    public Long getAsLong(Context ctx) {
        return hasValue(ctx) ? PreferenceManager.getDefaultSharedPreferences(ctx).getLong(getKey(), 0) : null;
    }

    public Float getAsFloat(Context ctx) {
        return hasValue(ctx) ? PreferenceManager.getDefaultSharedPreferences(ctx).getFloat(getKey(), 0f) : null;
    }

    public Boolean getAsBool(Context ctx) {
        return hasValue(ctx) ? PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getKey(), false) : null;
    }

    public boolean getAsBoolOrFalse(Context ctx) {
        // The two boolean getters cannot tell absence from a stored value; they differ only in the
        // default they return, false or true.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getKey(), false);
    }

    public boolean getAsBoolOrTrue(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getKey(), true);
    }

    static SharedPreferences.Editor getEditor(Context ctx) {
        // Every call opens a new editor, so each put is its own write of one key.
        return PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    }

    public void remove(Context ctx) {
        SharedPreferences.Editor editor = getEditor(ctx);
        String key = getKey();
        editor.remove(key);
        // commit writes synchronously and returns only when the write is done, unlike the apply
        // used by the put methods.
        editor.commit();
    }

    public void putString(String value, Context ctx) {
        SharedPreferences.Editor edit = getEditor(ctx);
        String key = getKey();
        edit.putString(key, value);
        // apply updates the in-memory values immediately and writes to disk later.
        edit.apply();
    }

    public static void putString(String value, Context ctx, String customKey) {
        SharedPreferences.Editor edit = getEditor(ctx);
        edit.putString(customKey, value);
        edit.apply();
    }

    public static void putLong(Long value, Context ctx, String customKey) {
        SharedPreferences.Editor edit = getEditor(ctx);
        // The Long is unboxed here, so a null value throws a NullPointerException.
        edit.putLong(customKey, value);
        edit.apply();
    }

    public static void putInt(Integer value, Context ctx, String customKey) {
        SharedPreferences.Editor edit = getEditor(ctx);
        edit.putInt(customKey, value);
        edit.apply();
    }

    public void putStringSet(Set<String> value, Context ctx) {
        SharedPreferences.Editor edit = getEditor(ctx);
        String key = getKey();
        edit.putStringSet(key, value);
        edit.apply();
    }

    public void putInt(int value, Context ctx) {
        SharedPreferences.Editor edit = getEditor(ctx);
        String key = getKey();
        edit.putInt(key, value);
        edit.apply();
    }

    public void putCustomInt(int value, Context ctx, int id) {
        SharedPreferences.Editor edit = getEditor(ctx);
        // Builds the same key as getAsIntCustom, so the two pair up for the same id.
        String key = getKey() + "_" + id;
        edit.putInt(key, value);
        edit.apply();
    }

    public void putLong(long value, Context ctx) {
        SharedPreferences.Editor edit = getEditor(ctx);
        String key = getKey();
        edit.putLong(key, value);
        edit.apply();
    }

    public void putFloat(float value, Context ctx) {
        SharedPreferences.Editor edit = getEditor(ctx);
        String key = getKey();
        edit.putFloat(key, value);
        edit.apply();
    }

    public void putBool(boolean value, Context ctx) {
        SharedPreferences.Editor edit = getEditor(ctx);
        String key = getKey();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void removeAll(Context ctx) {
        SharedPreferences.Editor edit = Pref.getEditor(ctx);
        // Clears every key in the default preferences file, including keys not declared in this
        // enum.
        edit.clear();
        edit.commit();
    }
}
