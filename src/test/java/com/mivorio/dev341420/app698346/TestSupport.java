/*
 * Gives tests a local HTTP server that answers one path with a fixed body, a way to get its URL, a
 * polling wait that drives the Robolectric main looper, and a receiver that records local
 * broadcasts. serve and url work as a pair: the server binds a port chosen by the system, and url
 * reads that port back.
 */
package com.mivorio.dev341420.app698346;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: an HTTP server on 127.0.0.1, a broadcast recorder, waiting. */
final class TestSupport {

	private TestSupport() {
	}

	/** Serves fixed bodies on 127.0.0.1; a path without a body answers 404. */
	static HttpServer serve(String path, String contentType, byte[] body) throws IOException {
		// Port 0 lets the system pick a free port, so several servers do not clash, and url
		// reports the port that was chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> reply(exchange, contentType, body));
		server.start();
		return server;
	}

	static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The declared length matches the body exactly, and closing the stream in
		// try-with-resources ends the response.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling the main looper runs queued main-thread work, such as broadcast delivery,
			// before each check. Without it, a condition that depends on that thread could never
			// change.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			// Polls every 20 ms. The deadline is only checked after a failed check, so a condition
			// that becomes true just at the end still passes.
			Thread.sleep(20);
		}
	}

	/** Records the local broadcasts of the given actions. */
	static final class Recorder extends BroadcastReceiver {
		/**
		 * A copy-on-write list lets first iterate safely while a broadcast adds to it.
		 */
		final List<Intent> received = new CopyOnWriteArrayList<>();

		Recorder(Context context, String... actions) {
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			// A filter matches an intent only if it holds every category the intent carries, so
			// the default category is added to accept intents that include it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}

		/**
		 * Returns the earliest recorded intent with the given action, or null if none has arrived.
		 */
		Intent first(String action) {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
			return null;
		}
	}
}
