/*
 * STAND-IN for the stream and podcast host that the playlists' remote entries name
 * (http://127.0.0.1:8790/...). It is not part of the app. Run from the project's root:
 *
 *     java stubs/StreamServer.java [port] [folder]
 *
 * (defaults 8790 and stubs/media). It serves the folder's files (the podcast feed and its
 * episodes, audio at 20 KB/s), an endless live stream at /live that loops remote.wav at its own bit rate, and
 * the stream's status page /7.html, computed from the live connections:
 * <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StreamServer {
	private static final int MAX_LISTENERS = 32;
	private static final String LIVE_FILE = "remote.wav";
	private static final String SONG_TITLE = "Remote Tone";

	private final Path folder;
	private final Set<String> listeners = ConcurrentHashMap.newKeySet();
	private volatile int peakListeners;

	StreamServer(Path folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/media");
		StreamServer stream = new StreamServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", stream::handle);
		server.start();
		System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/ (live stream at /live)");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/live")) {
				live(exchange);
			} else if (path.equals("/7.html")) {
				int bitrate = bitrate(Files.readAllBytes(folder.resolve(LIVE_FILE)));
				String page = "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
					+ listeners.size() + "," + bitrate + "," + SONG_TITLE + "</body></html>";
				send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
			} else {
				Path file = folder.resolve(path.substring(1)).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String name = file.getFileName().toString();
					if (name.endsWith(".xml")) {
						send(exchange, 200, "application/rss+xml", Files.readAllBytes(file));
					} else {
						sendSlowly(exchange, Files.readAllBytes(file));
					}
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Audio files go out at 20 KB/s, as over a slow line, so that a download can be cancelled. */
	private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0; offset < body.length; offset += 1024) {
				out.write(body, offset, Math.min(1024, body.length - offset));
				out.flush();
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Kilobits per second of a WAV file, from its header's byte rate. */
	private static int bitrate(byte[] wav) {
		return ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
	}

	/** Loops the live file's samples at their own rate until the listener goes away. */
	private void live(HttpExchange exchange) throws IOException {
		byte[] wav = Files.readAllBytes(folder.resolve(LIVE_FILE));
		int byteRate = bitrate(wav) * 1000 / 8;
		String listener = exchange.getRemoteAddress().toString();
		listeners.add(listener);
		peakListeners = Math.max(peakListeners, listeners.size());
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(wav, 0, 44);
			int chunk = byteRate / 10;
			for (int offset = 44; ; offset = offset + chunk >= wav.length ? 44 : offset + chunk) {
				out.write(wav, offset, Math.min(chunk, wav.length - offset));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			listeners.remove(listener);
		}
	}
}
