/*
 * Stand-in for the Twitter REST API v1.1, which can't be had here: a small HTTP server on the
 * loopback interface, on a free port, that answers the two requests the Twitter screen makes through
 * twitter4j. POST /oauth2/token gives a bearer token for a client's key and secret (app-only
 * authorisation); GET /1.1/statuses/user_timeline.json, with one of those tokens, gives the user's
 * tweets from a data file, newest first, honouring count (default 20, at most 200), since_id and
 * max_id. The data file is a JSON array of tweets in the API's own form, read again on each request.
 * With a rate limit set, it counts the timeline requests of each 15-minute window, sends the
 * x-rate-limit-* headers and answers 429 once the limit is spent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public final class TwitterApiServer {
	private static final long WINDOW = 15 * 60 * 1000L;

	private final HttpServer server;
	private final File tweets;
	private final int rateLimit;
	private final Set<String> tokens = new HashSet<String>();
	private long windowEnd;
	private int used;

	/** Starts serving the tweets of the data file; a rate limit of 0 sets none. */
	public TwitterApiServer(File tweets, int rateLimit) throws IOException {
		this.tweets = tweets;
		this.rateLimit = rateLimit;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/oauth2/token", this::token);
		server.createContext("/1.1/statuses/user_timeline.json", this::timeline);
		server.start();
	}

	/** The server's root, such as http://127.0.0.1:40000/ */
	public String getUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> form = query(new String(readAll(exchange), StandardCharsets.UTF_8));
		String[] keys = auth == null || !auth.startsWith("Basic ") ? new String[0]
				: new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		// Any non-empty key and secret are accepted here, whereas the real token endpoint checks
		// them against a registered app.
		if (!"POST".equals(exchange.getRequestMethod()) || keys.length != 2 || keys[0].isEmpty() || keys[1].isEmpty()
				|| !"client_credentials".equals(form.get("grant_type"))) {
			send(exchange, 403, error(99, "Unable to verify your credentials"));
			return;
		}
		// Each call makes a new random token, unlike Twitter, which gives an app the same bearer
		// token again until it is invalidated; tokens here are kept in memory until the server
		// stops.
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		send(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
	}

	private void timeline(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
			send(exchange, 401, error(89, "Invalid or expired token."));
			return;
		}
		if (rateLimit > 0) {
			long now = System.currentTimeMillis();
			if (now >= windowEnd) {
				windowEnd = now + WINDOW;
				used = 0;
			}
			exchange.getResponseHeaders().add("x-rate-limit-limit", String.valueOf(rateLimit));
			exchange.getResponseHeaders().add("x-rate-limit-remaining", String.valueOf(Math.max(rateLimit - used - 1, 0)));
			exchange.getResponseHeaders().add("x-rate-limit-reset", String.valueOf(windowEnd / 1000));
			if (used++ >= rateLimit) {
				send(exchange, 429, error(88, "Rate limit exceeded"));
				return;
			}
		}
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String screenName = query.get("screen_name");
		int count = query.containsKey("count") ? Math.min(Integer.parseInt(query.get("count")), 200) : 20;
		long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0;
		long maxId = query.containsKey("max_id") ? Long.parseLong(query.get("max_id")) : Long.MAX_VALUE;
		List<JSONObject> found = new ArrayList<JSONObject>();
		try {
			JSONArray all = new JSONArray(new String(Files.readAllBytes(tweets.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < all.length(); i++) {
				JSONObject tweet = all.getJSONObject(i);
				long id = tweet.getLong("id");
				if (tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(screenName)
						&& id > sinceId && id <= maxId) {
					found.add(tweet);
				}
			}
		} catch (JSONException e) {
			throw new IOException("The data file " + tweets + " holds no array of tweets", e);
		}
		Collections.sort(found, (a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		send(exchange, 200, new JSONArray(found.subList(0, Math.min(count, found.size()))).toString());
	}

	private static Map<String, String> query(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static String error(int code, String message) {
		return "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}";
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
