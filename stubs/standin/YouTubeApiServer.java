/*
 * Stand-in for the YouTube Data API v3 server, which can't be had here: a small HTTP server on a
 * loopback port that answers the channels, playlistItems and search list requests that
 * YouTubeConnector makes, from a data file of channels and videos. It pages with page tokens and
 * maxResults (default 5, at most 50) and answers in the API's JSON error shape for a bad key
 * (keyInvalid), a used-up quota (quotaExceeded, one unit a request) and an unknown playlist.
 * The "fields" parameter is not applied: every answer carries all the fields it has.
 *
 * Data file (JSON): {"keys": [...], "quota": units or absent for no limit,
 *   "channels": [{"id", "username", "uploads", "videos": [{"id", "title", "description",
 *   "publishedAt"}, ...]}, ...]}; a channel's videos are its uploads playlist, in that order.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class YouTubeApiServer {
	private final HttpServer server;
	private final Map<String, Object> data;
	private int quotaLeft;

	/** Serves the data file on an ephemeral loopback port until stop(). */
	@SuppressWarnings("unchecked")
	public YouTubeApiServer(File dataFile) throws IOException {
		try (Reader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
			data = new Gson().fromJson(reader, Map.class);
		}
		quotaLeft = data.containsKey("quota") ? ((Number) data.get("quota")).intValue() : -1;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/youtube/v3/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** The root URL to give the client in place of the library's own. */
	public String getRootUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String request = path.substring(path.lastIndexOf('/') + 1);
		Object keys = data.get("keys");
		int status = 200;
		Map<String, Object> body;
		if (!(keys instanceof List) || !((List<?>) keys).contains(query.get("key"))) {
			status = 400;
			body = error(status, "usageLimits", "keyInvalid", "API key not valid. Please pass a valid API key.");
		} else if (quotaLeft == 0) {
			status = 403;
			body = error(status, "youtube.quota", "quotaExceeded",
					"The request cannot be completed because you have exceeded your quota.");
		} else {
			// Every request spends one unit here, while the real quota charges most list calls one
			// unit but a search call 100.
			if (quotaLeft > 0) {
				quotaLeft--;
			}
			// The part parameter is ignored and each answer carries every part this stub builds,
			// while the real API requires part and returns only the parts it names.
			if (request.equals("channels")) {
				body = channels(query);
			} else if (request.equals("playlistItems")) {
				body = playlistItems(query);
				if (body == null) {
					status = 404;
					body = error(status, "youtube.playlistItem", "playlistNotFound",
							"The playlist identified with the request's playlistId parameter cannot be found.");
				}
			} else if (request.equals("search")) {
				body = search(query);
			} else {
				status = 404;
				body = error(status, "global", "notFound", "Not Found");
			}
		}
		byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> channelList() {
		Object channels = data.get("channels");
		return channels instanceof List ? (List<Map<String, Object>>) channels
				: Collections.<Map<String, Object>>emptyList();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> videos(Map<String, Object> channel) {
		Object videos = channel.get("videos");
		return videos instanceof List ? (List<Map<String, Object>>) videos
				: Collections.<Map<String, Object>>emptyList();
	}

	private Map<String, Object> channels(Map<String, String> query) {
		List<String> ids = query.containsKey("id") ? Arrays.asList(query.get("id").split(","))
				: Collections.<String>emptyList();
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> channel : channelList()) {
			if (ids.contains(channel.get("id")) || (query.containsKey("forUsername")
					&& query.get("forUsername").equalsIgnoreCase(String.valueOf(channel.get("username"))))) {
				items.add(map("id", channel.get("id"), "contentDetails",
						map("relatedPlaylists", map("uploads", channel.get("uploads")))));
			}
		}
		Map<String, Object> body = map("kind", "youtube#channelListResponse",
				"pageInfo", map("totalResults", items.size(), "resultsPerPage", items.size()));
		// Like the API, no items field when nothing matches.
		if (!items.isEmpty()) {
			body.put("items", items);
		}
		return body;
	}

	private Map<String, Object> playlistItems(Map<String, String> query) {
		for (Map<String, Object> channel : channelList()) {
			if (String.valueOf(channel.get("uploads")).equals(query.get("playlistId"))) {
				List<Object> items = new ArrayList<Object>();
				for (Map<String, Object> video : videos(channel)) {
					Map<String, Object> snippet = snippet(video);
					snippet.put("playlistId", channel.get("uploads"));
					snippet.put("resourceId", map("kind", "youtube#video", "videoId", video.get("id")));
					items.add(map("kind", "youtube#playlistItem", "snippet", snippet));
				}
				return page("youtube#playlistItemListResponse", items, query);
			}
		}
		return null;
	}

	// Videos of every channel whose title or description holds q, ignoring case.
	private Map<String, Object> search(Map<String, String> query) {
		String q = query.containsKey("q") ? query.get("q").toLowerCase() : "";
		List<Object> items = new ArrayList<Object>();
		// Only videos are returned, in data-file order, while the real search also finds channels
		// and playlists unless type is set, and orders by relevance by default.
		for (Map<String, Object> channel : channelList()) {
			for (Map<String, Object> video : videos(channel)) {
				if ((video.get("title") + " " + video.get("description")).toLowerCase().contains(q)) {
					Map<String, Object> snippet = snippet(video);
					snippet.put("channelId", channel.get("id"));
					items.add(map("kind", "youtube#searchResult", "id", map("kind", "youtube#video", "videoId",
							video.get("id")), "snippet", snippet));
				}
			}
		}
		return page("youtube#searchListResponse", items, query);
	}

	private static Map<String, Object> snippet(Map<String, Object> video) {
		String thumbnail = "https://i.ytimg.com/vi/" + video.get("id") + "/";
		// Only the default and high thumbnail sizes are given, while the real snippet also carries
		// medium, and for some videos standard and maxres.
		return map("publishedAt", video.get("publishedAt"), "title", video.get("title"),
				"description", video.get("description"), "thumbnails", map(
						"default", map("url", thumbnail + "default.jpg", "width", 120, "height", 90),
						"high", map("url", thumbnail + "hqdefault.jpg", "width", 480, "height", 360)));
	}

	// A page token is the index of the page's first item.
	private static Map<String, Object> page(String kind, List<Object> items, Map<String, String> query) {
		int maxResults = 5;
		int start = 0;
		try {
			if (query.containsKey("maxResults")) {
				maxResults = Math.max(0, Math.min(50, Integer.parseInt(query.get("maxResults"))));
			}
			if (query.containsKey("pageToken") && !query.get("pageToken").isEmpty()) {
				// Real page tokens are opaque, but here the first character is dropped and the
				// rest is read as the start index, so P5 starts at the sixth item.
				start = Integer.parseInt(query.get("pageToken").substring(1));
			}
		} catch (RuntimeException e) {
			// A token or number that does not parse starts at the first page with the default size.
		}
		int end = Math.min(items.size(), start + maxResults);
		Map<String, Object> body = map("kind", kind,
				"pageInfo", map("totalResults", items.size(), "resultsPerPage", maxResults),
				"items", start < end ? items.subList(start, end) : Collections.emptyList());
		if (end < items.size()) {
			body.put("nextPageToken", "P" + end);
		}
		if (start > 0) {
			body.put("prevPageToken", "P" + Math.max(0, start - maxResults));
		}
		return body;
	}

	private static Map<String, Object> error(int code, String domain, String reason, String message) {
		List<Object> errors = new ArrayList<Object>();
		errors.add(map("domain", domain, "reason", reason, "message", message));
		return map("error", map("code", code, "message", message, "errors", errors));
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}
