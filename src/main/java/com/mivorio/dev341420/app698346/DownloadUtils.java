/*
 * Fetches a URL into a file and rejects error codes and listed MIME types. The body is streamed to
 * dest plus .part in chunks of the listener's buffer size, and the running total is reported after
 * each chunk. The part file is renamed onto dest only after a transfer that was not stopped.
 */
package com.mivorio.dev341420.app698346;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads into a file. The body goes to a temporary file beside the destination, which
 * takes its place only when the transfer is complete, so no partial file is ever left behind.
 */
final class DownloadUtils {

	interface ProgressListener {
		int getBufferSize();

		/** Called after each chunk; returning true stops the transfer. */
		boolean onProgress(long bytesSoFar);

		void setTotalBytes(long total);
	}

	private DownloadUtils() {
	}

	static void download(String fromUri, File dest, String acceptHeader,
		Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File partial = new File(dest.getPath() + ".part");
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the semicolon are dropped and the match ignores case:
				// Audio/MPEG; charset=x becomes audio/mpeg.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
					}
				}
			}
			// getContentLengthLong gives -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLengthLong());
			byte[] buffer = new byte[listener.getBufferSize()];
			long total = 0;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				int read;
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					// When the listener asks to stop, the loop ends and the part file is deleted
					// below. The method then returns normally, leaving dest untouched.
					stopped = listener.onProgress(total);
				}
			}
			if (!stopped && !partial.renameTo(dest)) {
				throw new IOException("Unable to write " + dest);
			}
		} finally {
			// After a successful rename the part file no longer exists and this does nothing;
			// otherwise it removes the leftover.
			partial.delete();
			connection.disconnect();
		}
	}
}
