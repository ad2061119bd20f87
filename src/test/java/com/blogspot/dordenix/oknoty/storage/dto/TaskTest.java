/*
 * Checks how the app's Task maps to the Google Tasks model: toGoogleTask splits the text into
 * title and notes and carries the reminder, due date and completion, and the Task constructor that
 * takes a Google task rebuilds them. It also checks that equality goes by id alone, while
 * hasSameContent looks at text, reminder and completion instead.
 */
package com.blogspot.dordenix.oknoty.storage.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blogspot.dordenix.oknoty.calendar.util.TimeUtils;

import org.junit.Test;

import java.util.Calendar;

public class TaskTest {

	static Task task(final String id, final String todo, final Calendar notify) {
		Task task = new Task();
		task.setId(id);
		task.setTodo(todo);
		task.setNotifyTime(notify);
		return task;
	}

	/** What the server sends back: the same task with its own id. */
	static Task roundTrip(final Task task) {
		com.google.api.services.tasks.model.Task google = task.toGoogleTask();
		google.setId("T9");
		return new Task(google);
	}

	@Test
	public void googleTaskKeepsTitleNotesReminderDueAndCompleted() {
		Calendar notify = TimeUtils.time(2026, Calendar.DECEMBER, 20, 9, 5);
		Task task = task("101", "Купить молоко. Две бутылки. Обезжиренного", notify);
		task.setCompleted(true);
		com.google.api.services.tasks.model.Task google = task.toGoogleTask();
		// The title is the text before the first ". "; the rest goes to the notes with " в " and
		// the reminder as HH:mm appended.
		assertEquals("Купить молоко", google.getTitle());
		assertEquals("Две бутылки. Обезжиренного в 09:05", google.getNotes());
		// Due lands on the reminder's date.
		assertTrue(google.getDue().toStringRfc3339().startsWith("2026-12-20T"));
		assertEquals("completed", google.getStatus());
		assertNotNull(google.getCompleted());

		Task back = roundTrip(task);
		// Title and notes are joined back with ". ", and the appended time is cut off and turned
		// back into the reminder.
		assertEquals(task.getTodo(), back.getTodo());
		assertTrue(TimeUtils.sameDateTime(notify, back.getNotifyTime()));
		assertTrue(back.isCompleted());
		// The Google id becomes originalPhrase, and the local id is derived from it:
		// "T9".hashCode() is 84*31+57 = 2661, so the id is "2661".
		assertEquals("T9", back.getOriginalPhrase());
		assertEquals(String.valueOf(Math.abs("T9".hashCode())), back.getId());

		// A reminder alone in the notes leaves no ". " behind; without one the notes stay as set.
		assertEquals("Позвонить", roundTrip(task("1", "Позвонить", notify)).getTodo());
		// The trailing "в 9" is not read back as a reminder, so the notify time stays null.
		Task plain = roundTrip(task("2", "Позвонить. Не забыть в 9", null));
		assertEquals("Позвонить. Не забыть в 9", plain.getTodo());
		assertNull(plain.getNotifyTime());
		assertFalse(plain.isCompleted());
		assertEquals("needsAction", task("3", "Позвонить", null).toGoogleTask().getStatus());
	}

	@Test
	public void equalityIsByIdAndSameContentIgnoresId() {
		Calendar notify = TimeUtils.time(2026, Calendar.DECEMBER, 20, 9, 5);
		Task a = task("1", "Позвонить", notify);
		Task b = task("1", "Купить молоко", null);
		// The same id means equal objects and equal hash codes, even with different text and no
		// reminder.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, task("2", "Позвонить", notify));
		// hasSameContent ignores the id but compares text, reminder and completion flag.
		assertTrue(a.hasSameContent(task("2", "Позвонить", notify)));
		assertFalse(a.hasSameContent(b));
		Task done = task("2", "Позвонить", notify);
		done.setCompleted(true);
		assertFalse(a.hasSameContent(done));
	}
}
