/*
 * Stores two tasks into the provider replacement through ContentFacade and reads them back. It
 * checks lookup by id, that fields never set read back as null, that an unknown id gives null, and
 * that reloadDatabase leaves the store empty.
 */
package com.blogspot.dordenix.oknoty.calendar.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blogspot.dordenix.oknoty.calendar.util.TimeUtils;
import com.blogspot.dordenix.oknoty.storage.dto.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import stubs.TasksProvider;

@RunWith(RobolectricTestRunner.class)
public class ContentFacadeTest {

	@Test
	public void storeGivesOneTaskByIdWithUnsetFieldsAsNullAndReloadEmptiesIt() {
		// Registers the replacement provider under its authority, so the facade's requests resolve
		// to it in this test.
		Robolectric.setupContentProvider(TasksProvider.class, TasksProvider.AUTHORITY);
		ContentFacade store = new ContentFacade(RuntimeEnvironment.getApplication());
		Calendar created = TimeUtils.time(2026, Calendar.DECEMBER, 1, 10, 0);
		for (String id : new String[] { "1", "2" }) {
			Task task = new Task();
			task.setId(id);
			task.setTodo("Задача " + id);
			task.setCreatedTime(created);
			// Only task 1 gets repeat units (2), so task 2 shows that an unset integer reads back
			// as null rather than zero.
			task.setRepeatUnits(id.equals("1") ? 2 : null);
			store.add(task);
		}
		Task two = store.getOne("2");
		assertEquals("Задача 2", two.getTodo());
		assertEquals(created, two.getCreatedTime());
		assertNull(two.getNotifyTime());
		assertNull(two.getRepeatUnits());
		assertNull(two.getColorArgb());
		assertEquals(2, (int) store.getOne("1").getRepeatUnits());
		// Id 3 was never stored, so getOne is expected to return null rather than throw.
		assertNull(store.getOne("3"));

		store.reloadDatabase();
		assertTrue(store.getAll().isEmpty());
	}
}
