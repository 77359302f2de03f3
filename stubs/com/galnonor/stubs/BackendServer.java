/*
 * Stand-in for the app's backend, which can't be had here (shared/API.md describes it).
 * A small HTTP server on 127.0.0.1 that routes on the request path alone and computes every answer
 * from its data and the request. The song catalogue and the seeded user are read from songs.json
 * (the classpath resource "/songs.json", else the file stubs/songs.json); users, nonces, playlists,
 * purchases and recordings live in memory, each server instance with its own. Purchases and
 * member_access are changed only through the Java calls purchase and setMemberAccess.
 */
package com.galnonor.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class BackendServer {

	/** The seeded user's login (also in songs.json; loading checks they agree). */
	public static final String SEED_EMAIL = "mara@example.com";
	public static final String SEED_PASSWORD = "sing2015";
	public static final String DATA_RESOURCE = "/songs.json";
	public static final String DATA_FILE = "stubs/songs.json";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** An upload to /wath/upload/, as a test reads it (videoBytes: the decoded video's length). */
	public static class Recording {
		public String userId, uploadId, compositionId, title, description, fileName, postDate;
		public int songId, videoBytes;

		@Override
		public String toString() {
			return uploadId + " " + title + " (" + compositionId + ", " + videoBytes + " bytes, " + postDate + ")";
		}
	}

	private static class Song {
		int id;
		String title, artist, date, difficulty, genre, access;
		List<String> lyrics;
	}

	private static class User {
		String id, username, email, password, firstName, lastName, displayName, phone, registered;
		String memberAccess = "1", wathUser, wathPass;
		Set<Integer> bought = new LinkedHashSet<Integer>();
	}

	private static class Playlist {
		String id, userId, title, created;
		List<Integer> songIds = new ArrayList<Integer>();
	}

	/** An answer that is an error: {"status":"error","error":message} with that HTTP code. */
	private static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}

		ApiError(String message) {
			this(200, message);
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, Song> songs = new LinkedHashMap<Integer, Song>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> nonces = new HashMap<String, String>();
	private final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
	private final List<Recording> recordings = new ArrayList<Recording>();
	private int lastUserId, lastPlaylistId, lastUploadId;

	/** Loads the seed data and starts serving on 127.0.0.1:port (0 picks a free port). */
	public BackendServer(int port) throws IOException {
		loadSeed();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The value for the galnonor.server setting, e.g. http://127.0.0.1:41234 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void purchase(String userId, int songId) {
		if (!songs.containsKey(songId)) {
			throw new IllegalArgumentException("no song " + songId);
		}
		knownUser(userId).bought.add(songId);
	}

	public synchronized void setMemberAccess(String userId, String access) {
		Integer.parseInt(access.trim());
		knownUser(userId).memberAccess = access.trim();
	}

	/** The id of the user with that e-mail (any case), or null. */
	public synchronized String userIdOf(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u.id;
			}
		}
		return null;
	}

	/** The user's WATH login: { user, password }, as get_song_lyrics hands it out. */
	public synchronized String[] wathLoginOf(String userId) {
		User u = knownUser(userId);
		return new String[] { u.wathUser, u.wathPass };
	}

	/** The user's uploads, newest first. */
	public synchronized List<Recording> recordingsOf(String userId) {
		List<Recording> list = new ArrayList<Recording>();
		for (int i = recordings.size() - 1; i >= 0; i--) {
			if (recordings.get(i).userId.equals(userId)) {
				list.add(recordings.get(i));
			}
		}
		return list;
	}

	private User knownUser(String userId) {
		User u = users.get(userId);
		if (u == null) {
			throw new IllegalArgumentException("no user " + userId);
		}
		return u;
	}

	// ---- seed data

	private void loadSeed() throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream(DATA_RESOURCE);
		if (in == null) {
			in = new FileInputStream(new File(DATA_FILE));
		}
		JsonObject data;
		try {
			data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
		} finally {
			in.close();
		}
		for (Song s : GSON.fromJson(data.get("songs"), Song[].class)) {
			if (s.title == null || s.artist == null || s.genre == null || s.lyrics == null
					|| !s.difficulty.matches("[012]") || !s.access.matches("\\d+")
					|| !s.date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") || songs.put(s.id, s) != null) {
				throw new IllegalStateException("bad song " + s.id + " in songs.json");
			}
		}
		Map<String, String> seed = new HashMap<String, String>();
		for (Map.Entry<String, JsonElement> field : data.getAsJsonObject("user").entrySet()) {
			seed.put(field.getKey(), field.getValue().getAsString());
		}
		User u = addUser(seed);
		if (!u.email.equals(SEED_EMAIL) || !u.password.equals(SEED_PASSWORD)) {
			throw new IllegalStateException("songs.json's user is not SEED_EMAIL / SEED_PASSWORD");
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", random.nextInt(256)));
		}
		return sb.toString();
	}

	/** A new user from register's form fields (the seed user's too). */
	private User addUser(Map<String, String> p) {
		User u = new User();
		u.id = String.valueOf(++lastUserId);
		u.username = required(p, "username");
		u.email = required(p, "email");
		u.password = required(p, "user_pass");
		u.firstName = param(p, "first_name");
		u.lastName = param(p, "last_name");
		u.displayName = param(p, "display_name").isEmpty() ? u.username : param(p, "display_name");
		u.phone = param(p, "phone");
		u.registered = now();
		u.wathUser = "galnonor-" + u.id;
		u.wathPass = randomHex(6);
		users.put(u.id, u);
		return u;
	}

	// ---- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		int code = 200;
		JsonObject answer;
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
			byte[] body = readAll(exchange.getRequestBody());
			if (path.equals("/wath/upload")) {
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				answer = upload(auth, new String(body, StandardCharsets.UTF_8));
			} else if (!exchange.getRequestMethod().equals("POST")) {
				throw new ApiError(405, "Use POST");
			} else {
				answer = route(path, parseForm(new String(body, StandardCharsets.UTF_8)));
			}
		} catch (ApiError e) {
			code = e.code;
			answer = error(e.getMessage());
		} catch (RuntimeException e) {
			code = 500;
			answer = error("Server error: " + e);
		}
		if (code == 401) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"wath\"");
		}
		byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (!key.isEmpty()) {
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	/** Adds key, value pairs (a value is a JsonElement, a Number or else its String) to o. */
	private static JsonObject put(JsonObject o, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	private static JsonObject obj(Object... pairs) {
		return put(new JsonObject(), pairs);
	}

	private static JsonObject ok(Object... pairs) {
		return put(obj("status", "ok"), pairs);
	}

	private static JsonObject error(String message) {
		return obj("status", "error", "error", message);
	}

	private synchronized JsonObject route(String path, Map<String, String> p) {
		switch (path) {
		case "/api/get_nonce":
			return getNonce(p);
		case "/api/user/register":
			return register(p);
		case "/api/user/generate_auth_cookie":
			return generateAuthCookie(p);
		case "/api/user/update_user_meta":
			return updateUserMeta(p);
		case "/api/user/get_song_post":
			return songPage(new ArrayList<Song>(songs.values()), p);
		case "/api/user/get_orderedsong_post":
			return songPage(songsOf(user(p).bought), p);
		case "/api/user/get_purchasedfreesong_post":
			return usableNotIn(p);
		case "/api/user/add_playlist_assoc_songs_post":
			return addToPlaylist(p);
		case "/api/user/get_playlist_assoc_songs_post":
			return playlistSongs(p);
		case "/api/user/remove_assoc_song_playlist_post":
			return removeFromPlaylist(p);
		case "/api/user/get_playlist_post":
			return userPlaylists(p);
		case "/api/user/add_playlist_post":
			return addPlaylist(p);
		case "/api/user/get_song_lyrics":
			return lyrics(p);
		case "/api/user/get_recordings_post":
			return userRecordings(p);
		default:
			throw new ApiError(404, "Unknown path " + path);
		}
	}

	// ---- helpers for routes

	private static String param(Map<String, String> p, String name) {
		String value = p.get(name);
		return value == null ? "" : value.trim();
	}

	private static String required(Map<String, String> p, String name) {
		String value = param(p, name);
		if (value.isEmpty()) {
			throw new ApiError("You must include '" + name + "' var in your request.");
		}
		return value;
	}

	private static int number(Map<String, String> p, String name, int fallback) {
		String value = param(p, name);
		try {
			return value.isEmpty() ? fallback : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ApiError("'" + name + "' is not a number.");
		}
	}

	private User user(Map<String, String> p) {
		User u = users.get(param(p, "user_id"));
		if (u == null) {
			throw new ApiError("Invalid user ID.");
		}
		return u;
	}

	private Playlist ownPlaylist(Map<String, String> p, User u) {
		Playlist pl = playlists.get(param(p, "playlist_id"));
		if (pl == null || !pl.userId.equals(u.id)) {
			throw new ApiError("No such playlist for this user.");
		}
		return pl;
	}

	private Song song(String id) {
		Song s = id.trim().matches("\\d{1,9}") ? songs.get(Integer.valueOf(id.trim())) : null;
		if (s == null) {
			throw new ApiError("No song with ID '" + id + "'.");
		}
		return s;
	}

	/** The songs of a list like "4,9," (empty parts skipped). */
	private List<Song> songList(String ids) {
		List<Song> list = new ArrayList<Song>();
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				list.add(song(id));
			}
		}
		if (list.isEmpty()) {
			throw new ApiError("You must include 'song_id' var in your request.");
		}
		return list;
	}

	private static boolean mayUse(User u, Song s) {
		return u.bought.contains(s.id) || Integer.parseInt(s.access) <= Integer.parseInt(u.memberAccess);
	}

	private List<Song> songsOf(Iterable<Integer> ids) {
		List<Song> list = new ArrayList<Song>();
		for (Integer id : ids) {
			list.add(songs.get(id));
		}
		return list;
	}

	private static JsonArray single(String value) {
		JsonArray a = new JsonArray();
		a.add(value);
		return a;
	}

	private static JsonObject songJson(Song s) {
		return obj("ID", s.id, "post_title", s.title, "post_date", s.date, "artist", single(s.artist),
				"difficulty", single(s.difficulty), "genre", single(s.genre), "access", s.access);
	}

	private static JsonArray songsJson(List<Song> list) {
		JsonArray a = new JsonArray();
		for (Song s : list) {
			a.add(songJson(s));
		}
		return a;
	}

	/** Search (title or artist, any case), order, then one page: total_post counts all matches. */
	private JsonObject songPage(List<Song> pool, Map<String, String> p) {
		user(p);
		String search = param(p, "search_text").toLowerCase(Locale.ROOT);
		List<Song> hits = new ArrayList<Song>();
		for (Song s : pool) {
			if ((s.title + "\n" + s.artist).toLowerCase(Locale.ROOT).contains(search)) {
				hits.add(s);
			}
		}
		String orderBy = param(p, "order_by").toLowerCase(Locale.ROOT);
		String order = param(p, "order").toLowerCase(Locale.ROOT);
		if (!orderBy.matches("|post_title|post_date") || !order.matches("|asc|desc")) {
			throw new ApiError("'order_by' must be post_title or post_date, 'order' asc or desc.");
		}
		final boolean byDate = orderBy.equals("post_date");
		Comparator<Song> comparator = new Comparator<Song>() {
			@Override
			public int compare(Song a, Song b) {
				int c = byDate ? a.date.compareTo(b.date) : a.title.compareToIgnoreCase(b.title);
				return c != 0 ? c : a.id - b.id;
			}
		};
		Collections.sort(hits, order.equals("desc") ? Collections.reverseOrder(comparator) : comparator);
		int size = number(p, "page_size", Math.max(hits.size(), 1));
		int index = number(p, "page_index", 0);
		if (size < 1 || index < 0) {
			throw new ApiError("'page_index' must be 0 or more and 'page_size' 1 or more.");
		}
		int from = (int) Math.min((long) index * size, hits.size());
		int to = Math.min(from + size, hits.size());
		return ok("total_post", hits.size() + "", "posts", songsJson(hits.subList(from, to)));
	}

	/** The fields the user object and register's answer share. */
	private static Object[] profile(User u) {
		return new Object[] { "username", u.username, "nickname", u.username, "email", u.email, "url", "",
				"registered", u.registered, "displayname", u.displayName, "description", "",
				"member_access", u.memberAccess, "avatar", "" };
	}

	private String cookie(User u) {
		long expires = System.currentTimeMillis() / 1000 + 14 * 24 * 3600;
		return u.username + "|" + expires + "|" + randomHex(16);
	}

	private static JsonObject address(String prefix) {
		JsonObject o = new JsonObject();
		for (String name : new String[] { "address1", "address2", "city", "state", "province", "postal_code", "country" }) {
			o.addProperty(prefix + name, "");
		}
		return o;
	}

	private static JsonObject playlistJson(Playlist pl) {
		return obj("playlist_id", pl.id, "user_id", pl.userId, "playlist_title", pl.title, "create_time", pl.created,
				"tracksCount", pl.songIds.size() + "");
	}

	// ---- routes

	private JsonObject getNonce(Map<String, String> p) {
		String controller = required(p, "controller");
		String method = required(p, "method");
		if (!controller.equals("user")) {
			throw new ApiError("Unknown controller '" + controller + "'.");
		}
		String nonce = randomHex(5);
		nonces.put(nonce, method);
		return ok("controller", controller, "method", method, "nonce", nonce);
	}

	private JsonObject register(Map<String, String> p) {
		String nonce = param(p, "nonce");
		if (!"register".equals(nonces.get(nonce))) {
			throw new ApiError("Invalid access, unverifiable 'nonce' value. Use the 'get_nonce' Core API method.");
		}
		String username = required(p, "username");
		String email = required(p, "email");
		required(p, "user_pass");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new ApiError("E-mail address is invalid.");
		}
		for (User u : users.values()) {
			if (u.username.equalsIgnoreCase(username) || u.email.equalsIgnoreCase(username)) {
				throw new ApiError("Username already exists.");
			}
			if (u.email.equalsIgnoreCase(email) || u.username.equalsIgnoreCase(email)) {
				throw new ApiError("E-mail address is already in use.");
			}
		}
		nonces.remove(nonce);
		User u = addUser(p);
		return put(ok("cookie", cookie(u), "user_id", u.id, "first_name", u.firstName, "last_name", u.lastName,
				"phone", u.phone), profile(u));
	}

	private JsonObject generateAuthCookie(Map<String, String> p) {
		String login = param(p, "username");
		String password = p.containsKey("password") ? p.get("password") : "";
		for (User u : users.values()) {
			if ((u.username.equalsIgnoreCase(login) || u.email.equalsIgnoreCase(login)) && u.password.equals(password)) {
				JsonObject user = put(obj("id", u.id, "firstname", u.firstName, "lastname", u.lastName, "phone", u.phone),
						profile(u));
				return ok("cookie", cookie(u), "user", user, "billing_address", address("billing_"),
						"shipping_address", address("shipping_"), "customFieldsList", obj("terms_and_conditions", 1));
			}
		}
		throw new ApiError("Invalid username/email and/or password.");
	}

	private JsonObject updateUserMeta(Map<String, String> p) {
		User u = user(p);
		if (p.containsKey("first_name")) {
			u.firstName = param(p, "first_name");
		}
		if (p.containsKey("last_name")) {
			u.lastName = param(p, "last_name");
		}
		if (p.containsKey("phone")) {
			u.phone = param(p, "phone");
		}
		return ok("userInfo", obj("firstName", u.firstName, "lastName", u.lastName, "phoneNumber", u.phone));
	}

	private JsonObject usableNotIn(Map<String, String> p) {
		User u = user(p);
		Playlist pl = ownPlaylist(p, u);
		List<Song> pool = new ArrayList<Song>();
		for (Song s : songs.values()) {
			if (mayUse(u, s) && !pl.songIds.contains(s.id)) {
				pool.add(s);
			}
		}
		return songPage(pool, p);
	}

	private JsonObject addToPlaylist(Map<String, String> p) {
		User u = user(p);
		Playlist pl = ownPlaylist(p, u);
		List<Song> list = songList(param(p, "song_id"));
		for (Song s : list) {
			if (!mayUse(u, s)) {
				throw new ApiError("'" + s.title + "' is not yours to use: buy it first.");
			}
		}
		for (Song s : list) {
			if (!pl.songIds.contains(s.id)) {
				pl.songIds.add(s.id);
			}
		}
		return ok();
	}

	private JsonObject playlistSongs(Map<String, String> p) {
		List<Song> list = songsOf(ownPlaylist(p, user(p)).songIds);
		return ok("total_songs", list.size() + "", "posts", songsJson(list));
	}

	private JsonObject removeFromPlaylist(Map<String, String> p) {
		Playlist pl = ownPlaylist(p, user(p));
		List<Song> list = songList(param(p, "song_id"));
		for (Song s : list) {
			if (!pl.songIds.contains(s.id)) {
				throw new ApiError("'" + s.title + "' is not in this playlist.");
			}
		}
		for (Song s : list) {
			pl.songIds.remove(Integer.valueOf(s.id));
		}
		return ok();
	}

	private JsonObject userPlaylists(Map<String, String> p) {
		User u = user(p);
		JsonArray a = new JsonArray();
		for (Playlist pl : playlists.values()) {
			if (pl.userId.equals(u.id)) {
				a.add(playlistJson(pl));
			}
		}
		return ok("playlists", a);
	}

	private JsonObject addPlaylist(Map<String, String> p) {
		User u = user(p);
		String title = param(p, "playlist_title");
		if (title.isEmpty()) {
			throw new ApiError("The playlist title is empty.");
		}
		Playlist pl = new Playlist();
		pl.id = String.valueOf(++lastPlaylistId);
		pl.userId = u.id;
		pl.title = title;
		pl.created = now();
		playlists.put(pl.id, pl);
		return ok("playlist", playlistJson(pl));
	}

	private JsonObject lyrics(Map<String, String> p) {
		User u = user(p);
		Song s = song(required(p, "post_id"));
		if (!mayUse(u, s)) {
			throw new ApiError("'" + s.title + "' is not part of your membership: buy it to sing it.");
		}
		StringBuilder content = new StringBuilder("<p>");
		for (int i = 0; i < s.lyrics.size(); i++) {
			content.append(i == 0 ? "" : "<br/>\n").append(s.lyrics.get(i));
		}
		content.append("</p>");
		return ok("content", content, "recording_status", "1",
				"youtube_description", u.displayName + " sings " + s.title + " by " + s.artist + " on Galnonor",
				"network", obj("composition_id", "cmp-" + s.id, "wath_user", u.wathUser, "wath_pass", u.wathPass),
				"youtube_user", "", "youtube_pass", "");
	}

	private JsonObject userRecordings(Map<String, String> p) {
		JsonArray a = new JsonArray();
		for (Recording r : recordingsOf(user(p).id)) {
			a.add(obj("post_title", r.title, "post_date", r.postDate, "composition_id", r.compositionId,
					"upload_id", r.uploadId));
		}
		return ok("posts", a);
	}

	/** /wath/upload/: JSON body, HTTP basic auth with a user's WATH login. */
	private synchronized JsonObject upload(String authorization, String body) {
		String login = "";
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				login = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// not Base64: no one's login
			}
		}
		User u = null;
		for (User candidate : users.values()) {
			if ((candidate.wathUser + ":" + candidate.wathPass).equals(login)) {
				u = candidate;
			}
		}
		if (u == null) {
			throw new ApiError(401, "Wrong WATH login.");
		}
		JsonObject json;
		try {
			json = GSON.fromJson(body, JsonObject.class);
		} catch (JsonParseException e) {
			json = null;
		}
		if (json == null) {
			throw new ApiError(400, "The body is not a JSON object.");
		}
		String compositionId = text(json, "composition_id");
		Song s = compositionId.matches("cmp-\\d{1,9}") ? songs.get(Integer.valueOf(compositionId.substring(4))) : null;
		if (s == null || !mayUse(u, s)) {
			throw new ApiError(400, (s == null ? "Unknown" : "Not your") + " composition_id '" + compositionId + "'.");
		}
		byte[] video;
		try {
			video = Base64.getMimeDecoder().decode(text(json, "video"));
		} catch (IllegalArgumentException e) {
			throw new ApiError(400, "'video' is not Base64.");
		}
		if (video.length == 0) {
			throw new ApiError(400, "'video' is empty.");
		}
		Recording r = new Recording();
		r.userId = u.id;
		r.uploadId = String.valueOf(++lastUploadId);
		r.songId = s.id;
		r.compositionId = compositionId;
		r.title = text(json, "title").isEmpty() ? s.title : text(json, "title");
		r.description = text(json, "description");
		r.fileName = text(json, "file_name");
		r.postDate = now();
		r.videoBytes = video.length;
		recordings.add(r);
		return ok("upload_id", r.uploadId);
	}

	private static String text(JsonObject json, String name) {
		return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsString().trim() : "";
	}
}
