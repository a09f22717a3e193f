/*
 * Exercises the downloader service against a local com.sun HttpServer. Each test builds a request
 * intent, starts the service through a Robolectric ServiceController and reads the outcome from
 * broadcasts. The recorder is registered for the downloading, progress, downloaded, error and
 * cancelled actions when the test instance is built. Tests read those broadcasts with
 * recorder.first and clear recorder.received between phases so that an earlier phase's broadcasts
 * cannot satisfy a later wait. Each test assigns the server field, and stopServer stops it
 * afterwards.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Registered in the field initializer, so it is listening before any service is started and
	 * catches the first DOWNLOADING broadcast.
	 */
	private final TestSupport.Recorder recorder = new TestSupport.Recorder(context,
		FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
		FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
	private HttpServer server;

	@After
	public void stopServer() {
		// Skips the stop when a test failed before assigning a server.
		if (server != null) {
			server.stop(0);
		}
	}

	private ServiceController<FileDownloader> start(Intent intent) {
		// Flags 0 and start id 1; the cancel test sends further commands with ids 2 and 3 to this
		// same controller, so the service sees one queue.
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	private Intent request(String fromUri, File to) {
		Intent intent = new Intent(context, FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
		// The downloader has no use for this extra itself; the test checks that it is carried onto
		// the progress broadcast unchanged.
		intent.putExtra("com.mivorio.dev341420.app698346.extra.KEY", "request-extra");
		return intent;
	}

	@Test
	public void downloadsIntoFileAndFolderWithProgressAndRequestExtras() throws Exception {
		byte[] body = "sound of music".getBytes("UTF-8");
		server = TestSupport.serve("/track.mp3", "audio/mpeg", body);
		File file = new File(context.getCacheDir(), "one.mp3");
		start(request(TestSupport.url(server, "/track.mp3"), file));
		TestSupport.waitFor(() -> recorder.first(FileDownloader.ACTION_DOWNLOADED) != null);
		assertTrue(Arrays.equals(body, Files.readAllBytes(file.toPath())));
		assertNotNull(recorder.first(FileDownloader.ACTION_DOWNLOADING));
		Intent progress = recorder.first(FileDownloader.ACTION_PROGRESS);
		// "sound of music" is 14 bytes in UTF-8, and the first progress broadcast already reports
		// all 14 bytes.
		assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals("request-extra", progress.getStringExtra("com.mivorio.dev341420.app698346.extra.KEY"));

		recorder.received.clear();
		File folder = new File(context.getCacheDir(), "folder");
		folder.mkdirs();
		// The target here is an existing directory, so the file name comes from the URL path:
		// /track.mp3 lands at folder/track.mp3, and the DOWNLOADED broadcast gives that absolute
		// path.
		start(request(TestSupport.url(server, "/track.mp3"), folder));
		TestSupport.waitFor(() -> recorder.first(FileDownloader.ACTION_DOWNLOADED) != null);
		File named = new File(folder, "track.mp3");
		assertEquals(named.getAbsolutePath(),
			recorder.first(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertTrue(named.exists());
	}

	@Test
	public void refusedContentTypeAndMissingParametersAreErrors() throws Exception {
		server = TestSupport.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
		File file = new File(context.getCacheDir(), "page.mp3");
		Intent intent = request(TestSupport.url(server, "/page"), file);
		// The refused list holds "text/html" while the server answers "text/html; charset=utf-8",
		// so the check must look past the parameters; the error message names the type, and no
		// file is left behind.
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
		start(intent);
		TestSupport.waitFor(() -> recorder.first(FileDownloader.ACTION_ERROR) != null);
		assertTrue(recorder.first(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertFalse(file.exists());
		assertNull(recorder.first(FileDownloader.ACTION_DOWNLOADED));

		recorder.received.clear();
		// FROM_URI is left out, so the service reports the invalid-parameters string instead of
		// attempting a download.
		start(new Intent(context, FileDownloader.class).putExtra(FileDownloader.EXTRA_TO_PATH, file.getPath()));
		TestSupport.waitFor(() -> recorder.first(FileDownloader.ACTION_ERROR) != null);
		assertEquals(context.getString(R.string.error_invalid_parameters),
			recorder.first(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelStopsTheRunningDownloadLeavingNoFileAndTheQueueGoesOn() throws Exception {
		// Port 0 lets the system choose a free port, which TestSupport.url then reads back.
		server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// The response is 200 chunks of 1024 bytes sent 25 ms apart, about five seconds in total,
		// so the transfer is still running when the cancel arrives.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(25);
				}
			} catch (Exception e) {
				// The client went away.
			}
		});
		server.start();
		File file = new File(context.getCacheDir(), "slow.mp3");
		String uri = TestSupport.url(server, "/slow.mp3");
		ServiceController<FileDownloader> controller = start(request(uri, file));
		// Waiting for a progress broadcast ensures the cancel hits a download that is in progress
		// rather than one still queued.
		TestSupport.waitFor(() -> recorder.first(FileDownloader.ACTION_PROGRESS) != null);
		// A second download waits behind the first, and is still made after the cancel.
		server.createContext("/next.mp3", exchange -> TestSupport.reply(exchange, "audio/mpeg", new byte[]{1, 2, 3}));
		File next = new File(context.getCacheDir(), "next.mp3");
		controller.withIntent(request(TestSupport.url(server, "/next.mp3"), next)).startCommand(0, 2);
		// The cancel intent names only the source URI; it has no component because the controller
		// delivers it straight to the running service.
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		controller.withIntent(cancel).startCommand(0, 3);
		// The second download finishes only after the first has been dealt with, so waiting for
		// its DOWNLOADED also means the cancel has been handled.
		TestSupport.waitFor(() -> recorder.first(FileDownloader.ACTION_DOWNLOADED) != null);
		assertEquals(uri, recorder.first(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertEquals(next.getAbsolutePath(),
			recorder.first(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertNull(recorder.first(FileDownloader.ACTION_ERROR));
		assertFalse(file.exists());
		assertTrue(next.exists());
	}
}
