/*
 * Checks TasksSynchronizer's decisions on prepared local and remote lists, with no server or
 * provider involved. Each build method should return what one side must add, remove or update.
 * Remote tasks are built with an updated time one day back, so a local created time either ties
 * with them or is older.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.blogspot.dordenix.oknoty.calendar.util.TimeUtils;
import com.blogspot.dordenix.oknoty.storage.dto.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksSynchronizerTest {
	final Context app = RuntimeEnvironment.getApplication();

	static com.google.api.services.tasks.model.Task google(final String id, final String title) {
		// Every remote task from this helper has the same updated time, one day before now.
		return new com.google.api.services.tasks.model.Task().setId(id).setTitle(title)
				.setUpdated(TimeUtils.calToGoogleTime(TimeUtils.diffDays(-1), false));
	}

	@Test
	public void taskHiddenOnGoogleIsRemovedLocallyAndNotPushedBack() {
		// A hidden remote task should be removed locally and cause no other change in either
		// direction.
		com.google.api.services.tasks.model.Task hidden = google("g1", "Полить цветы").setHidden(true);
		List<Task> local = Collections.singletonList(new Task(google("g1", "Полить цветы")));
		TasksSynchronizer sync = new TasksSynchronizer(local, Collections.singletonList(hidden), app);
		assertEquals(local, sync.buildLocalRemoveList());
		assertTrue(sync.buildRemoteAddList().isEmpty());
		assertTrue(sync.buildLocalAddList().isEmpty());
		assertTrue(sync.buildRemoteRemoveList().isEmpty());
	}

	@Test
	public void changedTaskMergesToMainAppSideOnTieAndNewerSideOtherwise() {
		// This local copy is identical to the remote task, so it should not appear in the update
		// list.
		com.google.api.services.tasks.model.Task same = google("g1", "Оплатить интернет");
		com.google.api.services.tasks.model.Task changed = google("g2", "Оплатить телефон");
		Task localSame = new Task(same);
		Task localChanged = new Task(changed);
		localChanged.setTodo("Оплатить свет");
		// The colour exists only on the local side, so it shows whether local-only fields survive
		// a merge.
		localChanged.setColorArgb(0xff00ff00);
		TasksSynchronizer sync = new TasksSynchronizer(Arrays.asList(localSame, localChanged),
				Arrays.asList(same, changed), app);
		List<Task> merged = sync.buildLocalUpdateList();
		assertEquals(1, merged.size());
		assertEquals("Оплатить свет", merged.get(0).getTodo());
		// The test expects the remote id g2 in the merged task's original phrase.
		assertEquals("g2", merged.get(0).getOriginalPhrase());
		// On a tie the local title also goes to the server's update list.
		assertEquals("Оплатить свет", sync.buildRemoteUpdateList().get(0).getTitle());

		// Two days back makes the local side older than the remote update, so the remote title
		// wins while the local colour is kept.
		localChanged.setCreatedTime(TimeUtils.diffDays(-2));
		sync = new TasksSynchronizer(Collections.singletonList(localChanged), Collections.singletonList(changed), app);
		merged = sync.buildLocalUpdateList();
		assertEquals("Оплатить телефон", merged.get(0).getTodo());
		assertEquals(0xff00ff00, (int) merged.get(0).getColorArgb());
	}
}
