/*
 * Thin wrapper around the Google Tasks client, bound to one task list. It builds the service from
 * a credential, and a system property can override the root URL. It finds the list by its fixed
 * title or creates it, reads tasks, and inserts, deletes and updates them one request per task.
 * The task methods use tasksListId, so createOrGetTasksList comes first; after destroy() every
 * call fails.
 */
package com.blogspot.dordenix.oknoty.calendar.sync;

import com.blogspot.dordenix.oknoty.calendar.util.TimeUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TasksApi {
	/**
	 * The list is identified only by this title, so if the list is renamed in Google Tasks, the
	 * next sync creates a new one.
	 */
	public static final String TASK_LIST_NAME = "Окей, Блокнотик";
	/**
	 * System property with the Tasks API root URL; unset means Google's own.
	 */
	public static final String ROOT_URL_PROPERTY = "oknoty.tasks.rootUrl";

	/**
	 * Null after destroy().
	 */
	Tasks tasksService = null;
	/**
	 * The constructor value is overwritten by searchTaskList.
	 */
	String tasksListId = null;
	
	public TasksApi(final GoogleAccountCredential credential, final String taskListId) {
		tasksListId = taskListId;
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		tasksService = new Tasks.Builder(
				transport, jsonFactory, credential)
	        .setApplicationName("OkNoty")
	        .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Tasks.DEFAULT_ROOT_URL)).build();
	}
	
	@SuppressWarnings("deprecation")
	public List<Task> getTasks() throws IOException {
		List<Task> rv = new ArrayList<>();
		
		com.google.api.services.tasks.model.Tasks resultNormalTasks = tasksService.tasks().list(tasksListId)
												 .setShowCompleted(true)
												 .setShowDeleted(false)
												 .setShowHidden(false)
												 .setMaxResults(1000l)
												 .execute();
		List<Task> normalItems = resultNormalTasks.getItems();
		if (normalItems != null) {
			rv.addAll(normalItems);
		}
		
		String minTaskTime = TimeUtils.googleTimeToStr(TimeUtils.calToGoogleTime(TimeUtils.diffDays(-7), true));
		
		com.google.api.services.tasks.model.Tasks resultDeletedTasks = tasksService.tasks().list(tasksListId)
				 .setShowCompleted(true)
				 .setShowDeleted(true)
				 .setShowHidden(true)
				 .setMaxResults(1000l)
				 .setUpdatedMin(minTaskTime)
				 .execute();
		List<Task> deletedItems = resultDeletedTasks.getItems();
		if (deletedItems != null) {
			for (Task deletedItem : deletedItems) {
				boolean alreadyInList = false; 
				for (Task rvItem : rv) {
					if (deletedItem.getId().equals(rvItem.getId())) {
						alreadyInList = true;
						break;
					}
				}
				if (!alreadyInList) {
					rv.add(deletedItem);
				}
			}
		}
		
		return rv;
	}
	
	@SuppressWarnings("deprecation")
	public void addTasks(final List<Task> tasks) throws IOException {
		for (Task task : tasks) {
			task.setId(null);
			task.setId(tasksService.tasks().insert(tasksListId, task).execute().getId());
		}
	}

	@SuppressWarnings("deprecation")
	public void removeTasks(final List<Task> tasks) throws IOException {
		for (Task task : tasks) {
			tasksService.tasks().delete(tasksListId, task.getId()).execute();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void updateTasks(final List<Task> tasks) throws IOException {
		for (Task task : tasks) {
			tasksService.tasks().update(tasksListId, task.getId(), task).execute();
		}
	}
	
	@SuppressWarnings("deprecation")
	void searchTaskList() throws IOException {
		TaskLists allTaskLists = tasksService.tasklists().list().setMaxResults(1000l).execute();
		if (allTaskLists != null) {
			List<TaskList> taskLists = allTaskLists.getItems();
			if (taskLists != null) {
				for (TaskList tl : taskLists) {
					if (TASK_LIST_NAME.equals(tl.getTitle())) {
						tasksListId = tl.getId();
						return;
					}
				}
			}
		}
		tasksListId = null;
	}
	
	@SuppressWarnings("deprecation")
	public void createOrGetTasksList() throws IOException {
		searchTaskList();
		if (tasksListId == null) {
			TaskList okNotyList = new TaskList();
			okNotyList.setTitle(TASK_LIST_NAME);
			tasksListId = tasksService.tasklists().insert(okNotyList).execute().getId();
		}
	}

	public String getTasksListId() {
		return tasksListId;
	}
	
	/**
	 * Drops the service and id, so later calls throw NullPointerException.
	 */
	public void destroy() {
		tasksService = null;
		tasksListId = null;
	}

}
