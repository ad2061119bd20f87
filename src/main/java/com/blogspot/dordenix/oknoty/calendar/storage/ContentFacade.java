/*
 * Reads and writes tasks through the app's tasks content provider URI, converting between provider
 * rows and Task objects. Writes send the whole task, serialized by ClassSerializer, in the single
 * column KEY_CONTENT_TASK. Reads decode fixed column positions, and the Calendar columns are
 * deserialized by one shared calendar serializer. Operations on a single task address its row by
 * appending the task id to the base URI.
 */
package com.blogspot.dordenix.oknoty.calendar.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.blogspot.dordenix.oknoty.calendar.util.ClassSerializer;
import com.blogspot.dordenix.oknoty.storage.dto.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ContentFacade {

	private static final String AUTHORITY = "com.blogspot.dordenix.oknoty";
	private static final String TASKS_PATH = "tasks";
	public static final Uri TASK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKS_PATH);

	public static final String KEY_CONTENT_TASK = "taskBinary";
	
	private final Context ctx;
	private final ClassSerializer<Calendar> calendarSerializer = new ClassSerializer<>();

	public ContentFacade(final Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns an empty list when the provider gives no cursor or no rows; the cursor is closed
	 * after all rows are read.
	 */
	public List<Task> getAll() {
		Cursor cursor = ctx.getContentResolver().query(TASK_CONTENT_URI, null, null, null, null);
		List<Task> rv = new ArrayList<>();
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        do {
		            Task task = cursorRowToTask(cursor);
		            rv.add(task);
		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		}
		return rv;
	}

	/**
	 * Returns null when there is no cursor or no matching row; only the first row is read.
	 */
	public Task getOne(final String id) {
		Cursor cursor = ctx.getContentResolver().query(appendId(TASK_CONTENT_URI, id), null, null, null, null);
		Task rv = null;
		if (cursor != null) {
		    if (cursor.moveToFirst()) {
		        rv = cursorRowToTask(cursor);
		    }
		    cursor.close();
		}
		return rv;
	}

	/**
	 * The whole task goes as one serialized blob; no per-field values are put.
	 */
	public void add(final Task task) {
		ClassSerializer<Task> taskSerializer = new ClassSerializer<>();
		ContentValues cv = new ContentValues();
		cv.put(KEY_CONTENT_TASK, taskSerializer.toBytes(task));
		ctx.getContentResolver().insert(TASK_CONTENT_URI, cv);
	}
	
	/**
	 * The row is chosen by taskId, not by task.getId(), so the two may differ.
	 */
	public void replace(final String taskId, final Task task) {
		ClassSerializer<Task> taskSerializer = new ClassSerializer<>();
		ContentValues cv = new ContentValues();
		cv.put(KEY_CONTENT_TASK, taskSerializer.toBytes(task));
		ctx.getContentResolver().update(appendId(TASK_CONTENT_URI, taskId), cv, null, null);
	}
	
	public void remove(final String id) {
		Uri uri = appendId(TASK_CONTENT_URI, id);
		ctx.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Deletes on the base URI with no selection, so the request covers the whole tasks collection.
	 */
	public void reloadDatabase() {
		ctx.getContentResolver().delete(TASK_CONTENT_URI, null, null);
	}
	
	/**
	 * Columns are read by position 0 to 10, so the provider's column order must match; column 0 is
	 * read and discarded. A zero in repeat units, repeat interval or color becomes null, so a
	 * stored color of 0 reads back as no color. Completed is true only for 1, so a stored 2 reads
	 * as false.
	 */
	Task cursorRowToTask(final Cursor cursor) {
        Task task = new Task();
        cursor.getInt(0);
        task.setId(cursor.getString(1));
        task.setCreatedTime(calendarSerializer.fromBytes(cursor.getBlob(2)));
        task.setNotifyTime(calendarSerializer.fromBytes(cursor.getBlob(3)));
        task.setRepeatUnits(cursor.getInt(4));
        if (task.getRepeatUnits() == 0) {
        	task.setRepeatUnits(null);
        }
        task.setRepeatInterval(cursor.getInt(5));
        if (task.getRepeatInterval() == 0) {
        	task.setRepeatInterval(null);
        }
        task.setCompleted(cursor.getInt(6) == 1);
        task.setTodo(cursor.getString(7));
        task.setOriginalPhrase(cursor.getString(8));
        task.setColorArgb(cursor.getInt(9));
        if (task.getColorArgb() == 0) {
        	task.setColorArgb(null);
        }
        task.setLastNotifyTime(calendarSerializer.fromBytes(cursor.getBlob(10)));
        return task;
	}
	
	/**
	 * appendEncodedPath adds the id without percent-encoding, so an id containing "/" adds extra
	 * path segments.
	 */
	Uri appendId(final Uri uri, final String id) {
		return uri.buildUpon().appendEncodedPath(id).build();
	}
	
}
