package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's back end, which can't be had here: the login service (POST
 * /sms/smsauth/index on both login hosts, HTTPS on port 443), the SMS API at the host that login
 * returns (/sms/list, /sms/unsubscribe, /sms/resubscribe, /sms/incoming, /sms/appstatus, HTTPS on
 * port 443) and the device-report server (/smsapi/sms_api_v3.php, HTTP on port 80). It listens on
 * 127.0.0.1; stubs/hosts maps the app's host names there. Accounts, queued texts and instructions
 * come from stubs/backend.properties at start and from a test's own calls. Every request is
 * printed and kept for a test to read.
 *
 * Alone: java stubs/backend/standin/BackEnd.java [stubs folder]   (as root, for ports 80 and 443)
 */
public class BackEnd {

	/** One request as the stand-in saw it. */
	public static class Request {
		public final String method, host, path, query;
		public final Map<String, String> params;
		public final boolean https;

		Request(String method, String host, String path, String query, Map<String, String> params, boolean https) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.params = params;
			this.https = https;
		}

		public String toString() {
			return method + " " + host + path + (query == null ? "" : "?" + query) + " " + params;
		}
	}

	private static BackEnd running;

	private final Map<String, String[]> accounts = new HashMap<>(); // login -> pin, key, host
	private final Map<String, Deque<String[]>> queues = new HashMap<>(); // key -> phone, body
	private final Map<String, Deque<String>> nextAnswers = new HashMap<>(); // path -> raw answer
	private final Map<String, Object> instructions = new LinkedHashMap<>();
	private final Map<String, List<Object>> checks = new LinkedHashMap<>();
	private final Set<String> udids = new HashSet<>(), retired = new HashSet<>();
	private final List<Request> requests = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	/** Starts the stand-in once per JVM, from the given stubs folder, and returns it. */
	public static synchronized BackEnd start(String stubs) throws Exception {
		if (running == null) {
			BackEnd backEnd = new BackEnd();
			backEnd.load(stubs + "/backend.properties");
			backEnd.listen(stubs + "/standin.p12");
			running = backEnd;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs");
		System.out.println("stand-in back end listening on 127.0.0.1:80 and 127.0.0.1:443");
	}

	private void load(String file) throws IOException {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			data.load(in);
		}
		for (String name : data.stringPropertyNames()) {
			String[] value = data.getProperty(name).split(",", 3);
			if (name.startsWith("account.")) {
				accounts.put(name.substring(8), value);
			} else if (name.startsWith("queue.")) {
				queue(value[0], value[1], value[2]);
			} else if (name.startsWith("instruction.")) {
				instructions.put(name.substring(12), data.getProperty(name));
			}
		}
	}

	private void listen(String keyStoreFile) throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", this::handle);
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
	}

	// ---- what a test (or the data file) may set ----

	/** Adds an account and returns its new app key. */
	public synchronized String account(String login, String pin, String host) {
		String key = newId(32);
		accounts.put(login, new String[] { pin, key, host });
		return key;
	}

	public synchronized void queue(String key, String phone, String body) {
		queues.computeIfAbsent(key, k -> new ArrayDeque<>()).add(new String[] { phone, body });
	}

	/** The next request to this path gets this text as its whole answer. */
	public synchronized void answerNext(String path, String text) {
		nextAnswers.computeIfAbsent(path, k -> new ArrayDeque<>()).add(text);
	}

	/** Sets one instruction field of every sync answer (reporting, restart, version, ...); null unsets it. */
	public synchronized void instruct(String field, Object value) {
		if (value == null) {
			instructions.remove(field);
		} else {
			instructions.put(field, value);
		}
	}

	/** Hands out one check list entry (http_check, ping_check, sms_check, config_change) once. */
	public synchronized void check(String list, Object entry) {
		checks.computeIfAbsent(list, k -> new ArrayList<>()).add(entry);
	}

	/** Every device registered so far gets reporting false from now on. */
	public synchronized void retireDevices() {
		retired.addAll(udids);
	}

	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	// ---- the back end ----

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new LinkedHashMap<>();
		parse(query, params);
		parse(body, params);
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
				path, query, params, exchange instanceof HttpsExchange);
		System.out.println("[stand-in] " + request);
		String answer;
		synchronized (this) {
			requests.add(request);
			Deque<String> next = nextAnswers.get(path);
			answer = next != null && !next.isEmpty() ? next.poll() : answer(path, query, params);
		}
		byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String path, String query, Map<String, String> params) {
		switch (path) {
		case "/sms/smsauth/index":
			String[] account = accounts.get(params.get("company_id"));
			if (account == null || !account[0].equals(params.get("password"))) {
				return "{\"body\":false}";
			}
			return json(Map.of("body", Map.of("smsauth", Map.of("host", account[2], "app_key", account[1]))));
		case "/sms/list":
			String key = params.get("app_key");
			if (!knownKey(key)) {
				return "{\"error\":true}";
			}
			List<Object> sms = new ArrayList<>();
			Deque<String[]> queued = queues.getOrDefault(key, new ArrayDeque<>());
			while (!queued.isEmpty()) {
				String[] text = queued.poll();
				sms.add(Map.of("phone", text[0], "body", text[1]));
			}
			return json(Map.of("body", Map.of("sms", sms)));
		case "/sms/unsubscribe":
		case "/sms/resubscribe":
		case "/sms/incoming":
		case "/sms/appstatus":
			return "{\"body\":{\"result\":\"success\"}}";
		case "/smsapi/sms_api_v3.php":
			return device(query == null ? "" : query, params);
		default:
			return null;
		}
	}

	private boolean knownKey(String key) {
		for (String[] account : accounts.values()) {
			if (account[1].equals(key)) {
				return true;
			}
		}
		return queues.containsKey(key);
	}

	private String device(String query, Map<String, String> params) {
		if (query.startsWith("register")) {
			String udid = newId(16);
			udids.add(udid);
			return json(Map.of("body", Map.of("result", "success", "udid", udid)));
		}
		if (query.startsWith("sync")) {
			if (retired.contains(params.get("udid"))) {
				return "{\"body\":{\"reporting\":false}}";
			}
			Map<String, Object> body = new LinkedHashMap<>();
			body.put("reporting", true);
			body.put("restart", false);
			body.put("version", params.getOrDefault("version", ""));
			body.put("slow_down", false);
			body.put("sleep_sms", 2000);
			body.put("sleep", "5000");
			body.putAll(instructions);
			Map<String, Object> settings = new LinkedHashMap<>();
			for (String list : new String[] { "http_check", "ping_check", "sms_check", "config_change" }) {
				List<Object> entries = checks.remove(list);
				settings.put(list, entries == null ? List.of() : entries);
			}
			body.put("settings", settings);
			return json(Map.of("body", body));
		}
		return "{\"body\":{\"result\":\"success\"}}";
	}

	private String newId(int length) {
		StringBuilder id = new StringBuilder();
		while (id.length() < length) {
			id.append(Integer.toHexString(random.nextInt(16)));
		}
		return id.toString();
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(out.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return out.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				out.append(out.length() > 1 ? "," : "").append(json(item));
			}
			return out.append(']').toString();
		}
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
		}
		return String.valueOf(value);
	}
}
