/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the content API
 * (http://novels.example/wp-json/reader...) and the push registration backend
 * (http://reader-backend.example/gcm/register.php). One small HTTP server on the JDK's
 * com.sun.net.httpserver, routing by the Host header and the path, answering from data.json beside
 * it. The app keeps its host names: start() points the JVM's proxy settings at this server.
 */
package com.norlaren.codex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
	private static final String API = "/wp-json/reader";

	private final HttpServer server;
	private final JSONObject data;
	private final List<String> registered = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer(JSONObject data) throws IOException {
		this.data = data;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this);
		this.server.start();
	}

	/**
	 * Starts the server on a free port with stubs/server/data.json and sends the JVM's plain HTTP
	 * through it.
	 */
	public static StandInServer start() throws IOException, JSONException {
		String text = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
		StandInServer stub = new StandInServer(new JSONObject(text));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
		return stub;
	}

	public void stop() {
		this.server.stop(0);
	}

	/**
	 * The registration ids that the backend has recorded, oldest first.
	 */
	public List<String> getRegistered() {
		return new ArrayList<String>(this.registered);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath().replaceFirst("/+$", "");
		Object body = null;
		try {
			if (host.equals("reader-backend.example") && path.equals("/gcm/register.php")) {
				body = register(exchange.getRequestURI().getQuery());
			} else if (host.equals("novels.example") && (path + "/").startsWith(API + "/")) {
				body = api(path.substring(API.length()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = (body == null ? "Not found" : body.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject register(String query) throws JSONException {
		String id = "";
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("id=")) {
					id = pair.substring(3);
				}
			}
		}
		if (id.isEmpty()) {
			return new JSONObject().put("error", "missing id");
		}
		this.registered.add(id);
		return new JSONObject().put("error", "success");
	}

	/**
	 * Answers a path below /wp-json/reader, or null for one that names nothing.
	 */
	private JSONArray api(String rest) throws JSONException {
		List<String> parts = new ArrayList<String>();
		for (String part : rest.split("/")) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		boolean fanfic = !parts.isEmpty() && parts.get(0).equals("fanfic");
		if (fanfic) {
			parts.remove(0);
		}
		if (parts.isEmpty()) {
			return fanfic ? fanficGroups() : novelList();
		}
		if (parts.size() == 1 && parts.get(0).equals("recent")) {
			return recent(fanfic);
		}
		JSONObject novel = null;
		for (JSONObject candidate : novels(fanfic)) {
			if (String.valueOf(candidate.getInt("id")).equals(parts.get(0))) {
				novel = candidate;
			}
		}
		if (novel == null || parts.size() > 2) {
			return null;
		}
		return parts.size() == 1 ? chapterList(novel) : posts(novel, parts.get(1).split(","));
	}

	private List<JSONObject> novels(boolean fanfic) throws JSONException {
		List<JSONObject> novels = new ArrayList<JSONObject>();
		if (!fanfic) {
			addAll(novels, this.data.getJSONArray("novels"));
		} else {
			JSONArray groups = this.data.getJSONArray("fanfics");
			for (int i = 0; i < groups.length(); i++) {
				addAll(novels, groups.getJSONObject(i).getJSONArray("novels"));
			}
		}
		return novels;
	}

	private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
	}

	private static String newest(JSONObject novel) throws JSONException {
		String newest = "";
		JSONArray chapters = novel.getJSONArray("chapters");
		for (int i = 0; i < chapters.length(); i++) {
			String updated = chapters.getJSONObject(i).getString("updated");
			newest = updated.compareTo(newest) > 0 ? updated : newest;
		}
		return newest;
	}

	private static JSONObject summary(JSONObject novel) throws JSONException {
		JSONObject row = new JSONObject().put("id", novel.getInt("id")).put("name", novel.getString("name"))
				.put("updated", newest(novel));
		if (novel.has("author")) {
			row.put("author", novel.getString("author"));
		}
		return row;
	}

	private JSONArray novelList() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject novel : novels(false)) {
			list.put(summary(novel));
		}
		return list;
	}

	private JSONArray fanficGroups() throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray groups = this.data.getJSONArray("fanfics");
		for (int i = 0; i < groups.length(); i++) {
			JSONArray novels = new JSONArray();
			JSONArray source = groups.getJSONObject(i).getJSONArray("novels");
			for (int j = 0; j < source.length(); j++) {
				novels.put(summary(source.getJSONObject(j)));
			}
			list.put(new JSONObject().put("name", groups.getJSONObject(i).getString("name")).put("novels", novels));
		}
		return list;
	}

	private static JSONObject chapterRow(JSONObject chapter) throws JSONException {
		JSONObject row = new JSONObject();
		for (String key : new String[] { "id", "volume", "chapter", "title", "updated" }) {
			row.put(key, chapter.get(key));
		}
		return row;
	}

	private JSONArray recent(boolean fanfic) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject novel : novels(fanfic)) {
			JSONArray chapters = novel.getJSONArray("chapters");
			for (int i = 0; i < chapters.length(); i++) {
				JSONObject row = chapterRow(chapters.getJSONObject(i)).put("novel_id", novel.getInt("id"))
						.put("novel_title", novel.getString("name"));
				if (fanfic) {
					row.put("author", novel.getString("author"));
				}
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("updated").compareTo(a.optString("updated"));
			}
		});
		return new JSONArray(rows);
	}

	private static JSONArray chapterList(JSONObject novel) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray chapters = novel.getJSONArray("chapters");
		for (int i = 0; i < chapters.length(); i++) {
			list.put(chapterRow(chapters.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * One post per id, with its neighbours in reading order (0 where there is none); null when an
	 * id is not a chapter of the novel.
	 */
	private static JSONArray posts(JSONObject novel, String[] ids) throws JSONException {
		JSONArray chapters = novel.getJSONArray("chapters");
		JSONArray list = new JSONArray();
		for (String id : ids) {
			int index = -1;
			for (int i = 0; i < chapters.length(); i++) {
				if (String.valueOf(chapters.getJSONObject(i).getInt("id")).equals(id)) {
					index = i;
				}
			}
			if (index < 0) {
				return null;
			}
			JSONObject chapter = chapters.getJSONObject(index);
			list.put(new JSONObject().put("ID", chapter.getInt("id")).put("post_title", chapter.getString("title"))
					.put("post_content", chapter.getString("content"))
					.put("prev_chapter", index > 0 ? chapters.getJSONObject(index - 1).getInt("id") : 0)
					.put("next_chapter", index + 1 < chapters.length() ? chapters.getJSONObject(index + 1).getInt("id") : 0));
		}
		return list;
	}
}
