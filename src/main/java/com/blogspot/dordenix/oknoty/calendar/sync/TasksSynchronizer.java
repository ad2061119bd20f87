package com.blogspot.dordenix.oknoty.calendar.sync;

import android.content.Context;

import com.blogspot.dordenix.oknoty.calendar.util.Pref;
import com.blogspot.dordenix.oknoty.storage.dto.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class which can compare local and google task lists and build futher lists
 * required to be synced.
 */
public class TasksSynchronizer {

	final Set<String> processedInPastIds;
	final List<Task> local = new ArrayList<Task>();
	final List<Task> remote = new ArrayList<Task>();
	final Set<String> remoteRemovedIds = new HashSet<String>();

	public TasksSynchronizer(List<Task> localTasks, List<com.google.api.services.tasks.model.Task> remoteTasks,
			Context ctx) {
		this.processedInPastIds = new HashSet<String>(Pref.ALL_PROCESSED_IDS.getAsStringSet(ctx));
		if (localTasks != null) {
			for (Task lt : localTasks) {
				Task t = new Task(lt);
				local.add(t);
			}
		}
		if (remoteTasks != null) {
			for (com.google.api.services.tasks.model.Task rt : remoteTasks) {
				if ((rt.getHidden() != null && rt.getHidden()) || (rt.getDeleted() != null && rt.getDeleted())) {
					remoteRemovedIds.add(new Task(rt).getId());
				} else {
					remote.add(new Task(rt));
				}
			}
		}
	}

	/**
	 * Returns tasks from remote list unavailable in local.
	 */
	public List<Task> buildLocalAddList() {
		List<Task> rv = new ArrayList<Task>();
		for (Task r : remote) {
			boolean hasLocalCopy = false;
			for (Task l : local) {
				if (r.equals(l)) {
					hasLocalCopy = true;
					break;
				}
			}
			if (!hasLocalCopy && !processedInPastIds.contains(r.getId())) {
				rv.add(r);
			}
		}
		return rv;
	}

	/**
	 * Returns tasks from local list unavailable in remote, which present in
	 * remoteRemovedIds set.
	 */
	public List<Task> buildLocalRemoveList() {
		List<Task> rv = new ArrayList<Task>();
		for (Task l : local) {
			boolean hasRemoteCopy = false;
			for (Task r : remote) {
				if (r.equals(l)) {
					hasRemoteCopy = true;
					break;
				}
			}
			if (!hasRemoteCopy && remoteRemovedIds.contains(l.getId())) {
				rv.add(l);
			}
		}
		return rv;
	}

	/**
	 * Returns updated tasks which are presents in both lists.
	 */
	public List<Task> buildLocalUpdateList() {
		List<Task> rv = new ArrayList<Task>();
		for (Task l : local) {
			for (Task r : remote) {
				if (r.equals(l) && !r.hasSameContent(l)) {
					rv.add(mergeTasks(l, r));
					break;
				}
			}
		}
		return rv;
	}

	/**
	 * Builds map with key - local Task and value -
	 * com.google.api.services.tasks.model.Task which must dbe stored on remote
	 * server. Function looks up through all local tasks and if they are not
	 * found within remote tasks list and also not present in
	 * remoteRemovedIds, then they should be synced with remote.
	 * 
	 * @return - map of lists to sync with remote.
	 */
	public Map<Task, com.google.api.services.tasks.model.Task> buildRemoteAddList() {
		Map<Task, com.google.api.services.tasks.model.Task> rv = new HashMap<Task, com.google.api.services.tasks.model.Task>();
		for (Task l : local) {
			boolean hasRemoteCopy = false;
			for (Task r : remote) {
				if (r.equals(l)) {
					hasRemoteCopy = true;
					break;
				}
			}
			if (!hasRemoteCopy && !remoteRemovedIds.contains(l.getId())) {
				rv.put(new Task(l), l.toGoogleTask());
			}
		}
		return rv;
	}

	/**
	 * Returns list of tasks which must be removed from remote server, because
	 * it doesn't have local copies
	 */
	public List<com.google.api.services.tasks.model.Task> buildRemoteRemoveList() {
		List<com.google.api.services.tasks.model.Task> rv = new ArrayList<com.google.api.services.tasks.model.Task>();
		for (Task r : remote) {
			boolean hasLocalCopy = false;
			for (Task l : local) {
				if (r.equals(l)) {
					hasLocalCopy = true;
					break;
				}
			}
			if (!hasLocalCopy && processedInPastIds.contains(r.getId())) {
				rv.add(r.toGoogleTask());
			}
		}
		return rv;
	}

	/**
	 * Returns merened tasks, which are present in both lists.
	 */
	public List<com.google.api.services.tasks.model.Task> buildRemoteUpdateList() {
		List<Task> merged = buildLocalUpdateList();
		List<com.google.api.services.tasks.model.Task> rv = new ArrayList<com.google.api.services.tasks.model.Task>();
		for (Task m : merged) {
			rv.add(m.toGoogleTask());
		}
		return rv;
	}

	/**
	 * Performs merging of local and remote task. Fields from the task with
	 * greater created time will be used in resulted task; local task wins on a
	 * tie.
	 */
	Task mergeTasks(Task lt, Task rt) {
		Task lc = new Task(lt);
		Task rc = new Task(rt);
		boolean localTaskPriority = true;

		// Select left (local) task priority
		Calendar localCreated = lc.getCreatedTime();
		Calendar remoteCreated = rc.getCreatedTime();
		long localMs = 0;
		long remoteMs = 0;
		if (localCreated != null && localCreated.getTimeInMillis() > localMs) {
			localMs = localCreated.getTimeInMillis();
		}
		if (remoteCreated != null && remoteCreated.getTimeInMillis() > remoteMs) {
			remoteMs = remoteCreated.getTimeInMillis();
		}
		if (remoteMs > localMs) {
			localTaskPriority = false;
		}

		if (localTaskPriority) {
			// Execute local overwrite
			rc.setCreatedTime(lc.getCreatedTime());
			rc.setNotifyTime(lc.getNotifyTime());
			rc.setRepeatUnits(lc.getRepeatUnits());
			rc.setRepeatInterval(lc.getRepeatInterval());
			rc.setCompleted(lc.isCompleted());
			rc.setTodo(lc.getTodo());
			rc.setColorArgb(lc.getColorArgb());
			rc.setLastNotifyTime(lc.getLastNotifyTime());
			return rc;
		} else {
			// Execute remote overwrite
			lc.setCreatedTime(rc.getCreatedTime());
			lc.setNotifyTime(rc.getNotifyTime());
			lc.setCompleted(rc.isCompleted());
			lc.setTodo(rc.getTodo());
			return lc;
		}
	}

}
