/*
 * Stand-in for a live stream's Shoutcast server, which can't be had here. On loopback it serves
 * the status page, /7.html, built from the values it is given, and the files it is given (a
 * remote track's host).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShoutcastStatusServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private volatile String statusLine = "0,0,0,0,0,0,";

	/** Listens on the loopback port (0 picks a free one). */
	public ShoutcastStatusServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = "/7.html".equals(path)
						? ("<html><body>" + statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8)
						: files.get(path);
				exchange.getResponseHeaders().set("Content-Type", "/7.html".equals(path) ? "text/html" : "audio/x-wav");
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if (body != null) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** The values the next status pages report; online is 1 for a stream on the air, 0 for one off it. */
	public void setStatus(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String song) {
		statusLine = currentListeners + "," + online + "," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners + "," + bitrate + "," + song.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** Serves the bytes at the path, "/files/chime.wav" for example. */
	public void serveFile(String path, byte[] content) {
		files.put(path, content);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
