/*
 * Stand-in for a live stream's Shoutcast server, which can't be had here. On loopback it serves
 * the status page, /7.html, built from the values it is given, and the station's files (its M3U
 * playlist and a track) from a folder: stubs/standin/files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ShoutcastStatusServer implements AutoCloseable {
	private final HttpServer server;
	private volatile String statusLine = "0,0,0,0,0,0,";

	/** Listens on the loopback port (0 picks a free one) and serves the files in the folder. */
	public ShoutcastStatusServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path);
				byte[] body = "/7.html".equals(path)
						? ("<html><body>" + statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8)
						: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.getResponseHeaders().set("Content-Type", "/7.html".equals(path) ? "text/html"
						: path.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/x-wav");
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

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
