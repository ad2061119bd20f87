/*
 * Stand-in for the Google Tasks server, which this machine cannot reach: a small working
 * replacement on a loopback port. It keeps task lists and tasks in memory and answers the paths,
 * query parameters and JSON that the Tasks API client sends and reads (request bodies may be
 * gzip-compressed). Start it from code with TasksServer.start(0), or on its own with a port as the
 * only argument; point the app at rootUrl() through TasksApi.ROOT_URL_PROPERTY. See the README.
 */
package stubs;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class TasksServer {
	static final String PREFIX = "/tasks/v1/";

	final JsonFactory json = JacksonFactory.getDefaultInstance();
	final Map<String, TaskList> lists = new LinkedHashMap<>();
	final Map<String, Map<String, Task>> tasks = new HashMap<>();
	final HttpServer server;
	int lastId = 0;

	TasksServer(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts on the given port, or on a free one when it is 0. */
	public static TasksServer start(final int port) throws IOException {
		TasksServer tasksServer = new TasksServer(port);
		tasksServer.server.start();
		return tasksServer;
	}

	public static void main(final String[] args) throws IOException {
		TasksServer tasksServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Tasks replacement at " + tasksServer.rootUrl());
	}

	public String rootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The tasks of a list as stored, deleted ones included; null for an unknown list. */
	public synchronized List<Task> tasksOf(final String listId) {
		Map<String, Task> listTasks = tasks.get(listId);
		return listTasks == null ? null : new ArrayList<>(listTasks.values());
	}

	public synchronized List<TaskList> taskLists() {
		return new ArrayList<>(lists.values());
	}

	synchronized void handle(final HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
			String method = exchange.getRequestMethod();
			Object answer;
			// Only listing and inserting task lists are served; reading, changing or deleting a
			// single list, which the Tasks API offers, gets 404 here.
			if (parts.length == 3 && path.startsWith(PREFIX + "users/@me/lists")) {
				answer = "POST".equals(method) ? insertList(read(exchange, TaskList.class)) : listLists(query(exchange));
			} else if (parts.length >= 3 && "lists".equals(parts[0]) && "tasks".equals(parts[2])
					&& tasks.containsKey(parts[1])) {
				Map<String, Task> listTasks = tasks.get(parts[1]);
				if (parts.length == 3) {
					answer = "POST".equals(method) ? insertTask(parts[1], read(exchange, Task.class))
							: listTasks(listTasks, query(exchange));
				} else if (parts.length == 4 && listTasks.containsKey(parts[3])) {
					// Any method but DELETE on a task URL replaces the stored task with the
					// request body, so fields not sent are lost; the Tasks API answers GET with
					// the task and changes only the fields sent on PATCH.
					answer = "DELETE".equals(method) ? deleteTask(listTasks.get(parts[3]))
							: updateTask(listTasks, parts[3], read(exchange, Task.class));
				} else {
					answer = null;
				}
			} else {
				answer = null;
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else if ("".equals(answer)) {
				exchange.sendResponseHeaders(204, -1);
			} else {
				byte[] body = json.toString(answer).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	TaskLists listLists(final Map<String, String> query) {
		List<TaskList> items = new ArrayList<>(lists.values());
		int max = Integer.parseInt(query.getOrDefault("maxResults", "100"));
		// pageToken is not read and no nextPageToken is set, here and in listTasks, so items past
		// maxResults are dropped, where the Tasks API would offer them as a further page.
		return new TaskLists().setItems(items.subList(0, Math.min(max, items.size())));
	}

	/** Adds a list as a client's insert does. */
	public synchronized TaskList insertList(final TaskList list) {
		list.setId(newId("L")).setUpdated(now());
		lists.put(list.getId(), list);
		tasks.put(list.getId(), new LinkedHashMap<String, Task>());
		return list;
	}

	Tasks listTasks(final Map<String, Task> listTasks, final Map<String, String> query) {
		boolean showCompleted = !"false".equals(query.get("showCompleted"));
		boolean showDeleted = "true".equals(query.get("showDeleted"));
		boolean showHidden = "true".equals(query.get("showHidden"));
		String updatedMin = query.get("updatedMin");
		long min = updatedMin == null ? Long.MIN_VALUE : new DateTime(updatedMin).getValue();
		int max = Integer.parseInt(query.getOrDefault("maxResults", "100"));
		List<Task> items = new ArrayList<>();
		for (Task task : listTasks.values()) {
			if ((showCompleted || !"completed".equals(task.getStatus()))
					&& (showDeleted || !Boolean.TRUE.equals(task.getDeleted()))
					&& (showHidden || !Boolean.TRUE.equals(task.getHidden()))
					&& task.getUpdated().getValue() >= min && items.size() < max) {
				items.add(task);
			}
		}
		return new Tasks().setItems(items);
	}

	/** Adds a task to a list as a client's insert does. */
	public synchronized Task insertTask(final String listId, final Task task) {
		task.setId(newId("T")).setUpdated(now());
		tasks.get(listId).put(task.getId(), task);
		return task;
	}

	Task updateTask(final Map<String, Task> listTasks, final String taskId, final Task task) {
		task.setId(taskId).setUpdated(now());
		listTasks.put(taskId, task);
		return task;
	}

	String deleteTask(final Task task) {
		task.setDeleted(true).setUpdated(now());
		return "";
	}

	static DateTime now() {
		return new DateTime(System.currentTimeMillis());
	}

	String newId(final String kind) {
		lastId++;
		return kind + lastId;
	}

	<T> T read(final HttpExchange exchange, final Class<T> type) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return json.fromInputStream(in, StandardCharsets.UTF_8, type);
	}

	static Map<String, String> query(final HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
