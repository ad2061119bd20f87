/*
 * Stand-in for the main app's task provider (content://com.blogspot.dordenix.oknoty/tasks): the
 * main app is not on this machine. A small working replacement written from ContentFacade, its
 * caller: one SQLite table whose columns are Task.COLUMN_NAMES in that order. Runs and tests
 * register it with Robolectric for the authority com.blogspot.dordenix.oknoty. See the README.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.blogspot.dordenix.oknoty.calendar.storage.ContentFacade;
import com.blogspot.dordenix.oknoty.calendar.util.ClassSerializer;
import com.blogspot.dordenix.oknoty.storage.dto.Task;

import java.util.Calendar;

public class TasksProvider extends ContentProvider {
	public static final String AUTHORITY = "com.blogspot.dordenix.oknoty";
	static final String TABLE = "tasks";

	final ClassSerializer<Calendar> calendars = new ClassSerializer<>();
	SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		String id = taskId(uri);
		return helper.getReadableDatabase().query(TABLE, Task.COLUMN_NAMES, id == null ? null : "id = ?",
				id == null ? null : new String[] { id }, null, null, "_id");
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		long rowId = helper.getWritableDatabase().insert(TABLE, null, toRow(values));
		return Uri.withAppendedPath(uri, String.valueOf(rowId));
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, toRow(values), "id = ?", new String[] { taskId(uri) });
	}

	/** Removes the task whose id ends the URI, or every task through the base URI. */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		String id = taskId(uri);
		return helper.getWritableDatabase().delete(TABLE, id == null ? null : "id = ?",
				id == null ? null : new String[] { id });
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	static String taskId(final Uri uri) {
		return uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
	}

	/**
	 * The row for the task serialized under KEY_CONTENT_TASK. Unset numbers are stored as 0 and a
	 * missing calendar as a serialized null.
	 */
	ContentValues toRow(final ContentValues values) {
		Task task = new ClassSerializer<Task>().fromBytes(values.getAsByteArray(ContentFacade.KEY_CONTENT_TASK));
		ContentValues row = new ContentValues();
		row.put(Task.COLUMN_NAMES[1], task.getId());
		row.put(Task.COLUMN_NAMES[2], calendars.toBytes(task.getCreatedTime()));
		row.put(Task.COLUMN_NAMES[3], calendars.toBytes(task.getNotifyTime()));
		row.put(Task.COLUMN_NAMES[4], task.getRepeatUnits() == null ? 0 : task.getRepeatUnits());
		row.put(Task.COLUMN_NAMES[5], task.getRepeatInterval() == null ? 0 : task.getRepeatInterval());
		row.put(Task.COLUMN_NAMES[6], task.isCompleted() ? 1 : 0);
		row.put(Task.COLUMN_NAMES[7], task.getTodo());
		row.put(Task.COLUMN_NAMES[8], task.getOriginalPhrase());
		row.put(Task.COLUMN_NAMES[9], task.getColorArgb() == null ? 0 : task.getColorArgb());
		row.put(Task.COLUMN_NAMES[10], calendars.toBytes(task.getLastNotifyTime()));
		return row;
	}

	static class Helper extends SQLiteOpenHelper {
		Helper(final Context context) {
			super(context, "oknoty_tasks.db", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, "
					+ "createdTime BLOB, notifyTime BLOB, repeatUnits INTEGER, repeatInterval INTEGER, "
					+ "completed INTEGER, todo TEXT, originalPhrase TEXT, colorArgb INTEGER, lastNotifyTime BLOB)");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}
}
