package com.mivorio.dev341420.app698346;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status page, /7.html on the stream's server. */
class HtmlTrackInfoTask extends TrackInfoTask<String> {
	/** The server could not be reached. */
	static final int ERROR_CONNECTION = -1;
	/** The server answered without a status page. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	interface TrackListener {
		void onTrackInfo(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private final TrackListener listener;
	private String url;

	HtmlTrackInfoTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Stream servers answer the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ERROR_NO_STATUS_PAGE;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, read);
				}
			}
			return ShoutcastInfo.parse(page.toString("UTF-8"));
		} catch (IOException e) {
			return ERROR_CONNECTION;
		} catch (IllegalArgumentException e) {
			return ERROR_NO_STATUS_PAGE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A failed lookup is reported, then the empty info follows so that the screen shows what it has. */
	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			listener.onTrackInfo((ShoutcastInfo) result);
		} else {
			listener.onError(url, (Integer) result);
			listener.onTrackInfo(ShoutcastInfo.empty());
		}
	}
}
