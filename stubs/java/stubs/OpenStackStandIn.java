package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.brivefen.ason.Ason;

/**
 * STAND-IN, not OpenStack: a small HTTP server on 127.0.0.1 that answers the Keystone v3, Nova
 * v2.1, Cinder v3 and Swift calls the billing program makes, from a JSON data file that is read
 * again whenever it changes (see stubs/cloud.json for its shape). Logins check the user and
 * password of the file, every other call needs a token from a login, listings page with limit and
 * marker, and Swift uploads are kept as files under the uploads folder.
 */
public final class OpenStackStandIn implements AutoCloseable {
	private final Path dataFile;
	private final Path uploads;
	private final HttpServer server;
	/**
	 * Tokens here never expire and are never revoked, though login reports expires_at a day ahead,
	 * whereas Keystone rejects a token once that time has passed.
	 */
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
	private Map<String, Object> data;
	private long dataModified = -1;

	public OpenStackStandIn(Path dataFile, Path uploads, int port) throws IOException {
		this.dataFile = dataFile;
		this.uploads = uploads;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private synchronized Map<String, Object> data() throws IOException {
		long modified = Files.getLastModifiedTime(dataFile).toMillis();
		if (data == null || modified != dataModified) {
			data = (Map<String, Object>) new Ason().fromJson(Files.readString(dataFile));
			dataModified = modified;
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(String key) throws IOException {
		Object l = data().get(key);
		return l == null ? List.of() : (List<Map<String, Object>>) l;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/v3/auth/tokens")) {
				login(ex);
			} else if (!tokens.contains(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
				send(ex, 401, Map.of("error", Map.of("code", 401, "message", "The request you have made requires authentication.")));
			} else if (path.startsWith("/v1/AUTH_")) {
				swift(ex, path.substring("/v1/AUTH_".length()), query);
			} else {
				Object answer = get(path.split("/"), query);
				if (answer == null)
					send(ex, 404, Map.of("error", Map.of("code", 404, "message", "Could not find " + path)));
				else
					send(ex, 200, answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, Map.of("error", Map.of("code", 500, "message", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void login(HttpExchange ex) throws IOException {
		Map<String, Object> body = (Map<String, Object>) new Ason().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String name = Ason.getStr(body, "auth.identity.password.user.name", null);
		String password = Ason.getStr(body, "auth.identity.password.user.password", null);
		Map<String, Object> user = find(list("users"), "name", name);
		if (user == null || password == null || !password.equals(user.get("password"))) {
			send(ex, 401, Map.of("error", Map.of("code", 401, "message", "The request you have made requires authentication.")));
			return;
		}
		// The scope in the request body is not read, so the token is always scoped to the user's
		// token_project or else the first project, whereas Keystone scopes it as auth.scope asks.
		String projectId = (String) user.getOrDefault("token_project", list("projects").get(0).get("id"));
		Map<String, Object> project = find(list("projects"), "id", projectId);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		String swiftUrl = "http://127.0.0.1:" + getPort() + "/v1/AUTH_" + projectId;
		Map<String, Object> t = new LinkedHashMap<>();
		t.put("methods", List.of("password"));
		t.put("issued_at", iso(Instant.now()));
		t.put("expires_at", iso(Instant.now().plus(1, ChronoUnit.DAYS)));
		t.put("user", Map.of("id", user.get("id"), "name", name, "domain", Map.of("id", user.getOrDefault("domain_id", "default"))));
		t.put("project", Map.of("id", projectId, "name", project.get("name"), "domain", Map.of("id", project.getOrDefault("domain_id", "default"))));
		// Every token carries the admin role whatever the role assignments of the data file say,
		// unlike Keystone, which lists the roles held on the scoped project.
		t.put("roles", List.of(Map.of("id", "admin", "name", "admin")));
		// The catalog lists only the object store, while Keystone lists an endpoint for each
		// registered service.
		t.put("catalog", List.of(Map.of("type", "object-store", "name", "swift", "id", "swift", "endpoints",
				List.of(Map.of("id", "swift-public", "interface", "public", "region", "RegionOne", "region_id", "RegionOne", "url", swiftUrl)))));
		ex.getResponseHeaders().add("X-Subject-Token", token);
		send(ex, 201, Map.of("token", t));
	}

	/**
	 * The answer of a GET under /v3 or /v2.1, or null when there is no such resource.
	 */
	private Object get(String[] p, Map<String, String> q) throws IOException {
		if (p.length < 3)
			return null;
		String api = p[1];
		String res = p[2];
		if (api.equals("v3") && res.equals("users")) {
			if (p.length == 3)
				return Map.of("users", page(hide(list("users")), q));
			if (p.length == 5 && p[4].equals("groups"))
				return Map.of("groups", groupsOf(p[3]));
			if (p.length == 5 && p[4].equals("projects"))
				return Map.of("projects", projectsOf(p[3]));
		} else if (api.equals("v3") && res.equals("projects")) {
			if (p.length == 3)
				return Map.of("projects", page(list("projects"), q));
			if (p.length == 4) {
				Map<String, Object> project = find(list("projects"), "id", p[3]);
				return project == null ? null : Map.of("project", project);
			}
			if (p.length == 7 && p[6].equals("roles"))
				return Map.of("roles", roles(p[3], p[4].equals("users") ? "user" : "group", p[5]));
		} else if (api.equals("v3") && p.length == 5 && p[3].equals("volumes") && p[4].equals("detail")) {
			return Map.of("volumes", page(filter(list("volumes"), "os-vol-tenant-attr:tenant_id", q.get("project_id")), q));
		} else if (api.equals("v2.1") && p.length == 4 && p[3].equals("detail")) {
			if (res.equals("flavors") || res.equals("images"))
				return Map.of(res, page(list(res), q));
			if (res.equals("servers"))
				return Map.of("servers", page(filter(list("servers"), "tenant_id", q.get("project_id")), q));
		} else if (api.equals("v2.1") && res.equals("servers") && p.length == 5 && p[4].equals("os-instance-actions")) {
			// An unknown server id gives an empty list here, while Nova answers 404.
			Object actions = Ason.getObj(data(), "instance_actions", Map.of()).get(p[3]);
			return Map.of("instanceActions", actions == null ? List.of() : actions);
		}
		return null;
	}

	private static List<Map<String, Object>> hide(List<Map<String, Object>> users) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> u : users) {
			Map<String, Object> c = new LinkedHashMap<>(u);
			c.remove("password");
			c.remove("token_project");
			l.add(c);
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> groupsOf(String userId) throws IOException {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> g : list("groups"))
			if (((List<String>) g.getOrDefault("members", List.of())).contains(userId)) {
				Map<String, Object> c = new LinkedHashMap<>(g);
				c.remove("members");
				l.add(c);
			}
		return l;
	}

	private List<Map<String, Object>> projectsOf(String userId) throws IOException {
		Set<String> actors = new HashSet<>();
		actors.add(userId);
		for (Map<String, Object> g : groupsOf(userId))
			actors.add((String) g.get("id"));
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> p : list("projects"))
			for (Map<String, Object> a : list("role_assignments"))
				if (p.get("id").equals(a.get("project")) && (actors.contains(a.get("user")) || actors.contains(a.get("group")))) {
					l.add(p);
					break;
				}
		return l;
	}

	private List<Map<String, Object>> roles(String projectId, String kind, String actorId) throws IOException {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> a : list("role_assignments"))
			if (projectId.equals(a.get("project")) && actorId.equals(a.get(kind)))
				l.add(Map.of("id", a.get("role"), "name", a.get("role")));
		return l;
	}

	private static Map<String, Object> find(List<Map<String, Object>> l, String key, Object value) {
		for (Map<String, Object> m : l)
			if (value != null && value.equals(m.get(key)))
				return m;
		return null;
	}

	private static List<Map<String, Object>> filter(List<Map<String, Object>> l, String key, String value) {
		if (value == null)
			return l;
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> m : l)
			if (value.equals(m.get(key)))
				r.add(m);
		return r;
	}

	/**
	 * At most limit items, starting after the one whose id is marker.
	 */
	private static List<Map<String, Object>> page(List<Map<String, Object>> l, Map<String, String> q) {
		int from = 0;
		if (q.containsKey("marker")) {
			Map<String, Object> m = find(l, "id", q.get("marker"));
			from = m == null ? l.size() : l.indexOf(m) + 1;
		}
		int to = q.containsKey("limit") ? Math.min(l.size(), from + Integer.parseInt(q.get("limit"))) : l.size();
		return l.subList(from, to);
	}

	/**
	 * Swift under /v1/AUTH_<project>: the account listing (containers of the data file and those
	 * made here), making a container, and storing an object.
	 */
	@SuppressWarnings("unchecked")
	private void swift(HttpExchange ex, String rest, Map<String, String> q) throws IOException {
		String[] parts = rest.split("/", 3);
		String project = parts[0];
		Path account = uploads.resolve(project);
		// The account listing is always JSON and ignores limit and marker, whereas Swift gives
		// plain-text names unless JSON is asked for, and it pages with limit and marker.
		if ("GET".equals(ex.getRequestMethod()) && (parts.length == 1 || parts[1].isEmpty())) {
			Map<String, Map<String, Object>> containers = new LinkedHashMap<>();
			for (Map<String, Object> c : (List<Map<String, Object>>) Ason.getObj(data(), "containers", Map.of()).getOrDefault(project, List.of()))
				containers.put((String) c.get("name"), c);
			if (Files.isDirectory(account))
				try (Stream<Path> dirs = Files.list(account)) {
					for (Path d : dirs.sorted().toList())
						containers.put(d.getFileName().toString(), usage(d));
				}
			String prefix = q.getOrDefault("prefix", "");
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> c : containers.values())
				if (((String) c.get("name")).startsWith(prefix))
					l.add(c);
			send(ex, 200, l);
		} else if ("PUT".equals(ex.getRequestMethod()) && parts.length == 2) {
			// This always answers 201, even when the container already exists, where Swift answers
			// 202.
			Files.createDirectories(account.resolve(parts[1]));
			send(ex, 201, null);
		} else if ("PUT".equals(ex.getRequestMethod()) && parts.length == 3) {
			Path object = account.resolve(parts[1]).resolve(parts[2]).normalize();
			if (!object.startsWith(account.resolve(parts[1]))) {
				send(ex, 400, null);
				return;
			}
			Files.createDirectories(object.getParent());
			byte[] bytes;
			try (InputStream in = ex.getRequestBody()) {
				bytes = in.readAllBytes();
			}
			Files.write(object, bytes);
			ex.getResponseHeaders().add("ETag", md5(bytes));
			send(ex, 201, null);
		} else {
			send(ex, 404, null);
		}
	}

	private static Map<String, Object> usage(Path container) throws IOException {
		long count = 0, bytes = 0;
		try (Stream<Path> files = Files.walk(container)) {
			for (Path f : files.filter(Files::isRegularFile).toList()) {
				count++;
				bytes += Files.size(f);
			}
		}
		return Map.of("name", container.getFileName().toString(), "count", count, "bytes", bytes);
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(bytes))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String iso(Instant i) {
		return i.truncatedTo(ChronoUnit.MICROS).toString().replace("Z", "") + "Z";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : new Ason().toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
	}
}
