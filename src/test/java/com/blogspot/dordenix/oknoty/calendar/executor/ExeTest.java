/*
 * Checks the callback rules of Exe and Exe2. Each callback records into a shared list, and the
 * test polls until the expected number of entries appears. ok should follow a successful task, and
 * err should get the exact exception that was thrown, whether the task threw it or ok did.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.blogspot.dordenix.oknoty.calendar.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExeTest {

	@Test
	public void okFollowsTheTaskAndErrGetsWhatWasThrown() throws Exception {
		// A copy-on-write list is used because the callbacks may add entries from another thread
		// while the test thread reads the size.
		List<Object> seen = new CopyOnWriteArrayList<>();
		new Exe(() -> seen.add("task")).setOk(() -> seen.add("ok")).setErr(seen::add).execute();
		Host.await(() -> seen.size() == 2);
		assertEquals(List.of("task", "ok"), seen);

		IllegalStateException failure = new IllegalStateException("failed");
		seen.clear();
		new Exe(() -> {
			throw failure;
		}).setOk(() -> seen.add("ok")).setErr(seen::add).execute();
		// Waiting for one entry shows that only err ran: ok added nothing after the throwing task,
		// and err received that same exception instance.
		Host.await(() -> seen.size() == 1);
		assertSame(failure, seen.get(0));
	}

	@Test
	public void exe2HandsItsResultOnAndFailuresFromOkToErr() throws Exception {
		List<Object> seen = new CopyOnWriteArrayList<>();
		new Exe2<Integer, String>(n -> "n=" + n).setOk(seen::add).setErr(seen::add).execute(42);
		Host.await(() -> seen.size() == 1);
		assertEquals("n=42", seen.get(0));

		IllegalStateException failure = new IllegalStateException("failed");
		// Here the task succeeds and the ok callback itself throws, and the test expects Exe2 to
		// pass that throw to err.
		new Exe2<Integer, String>(n -> "n=" + n).setOk(r -> {
			throw failure;
		}).setErr(seen::add).execute(1);
		Host.await(() -> seen.size() == 2);
		assertSame(failure, seen.get(1));
	}
}
