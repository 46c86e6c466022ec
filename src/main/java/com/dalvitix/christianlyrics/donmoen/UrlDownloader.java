/*
 * Opens HTTP connections with optional headers and timeouts, checks a response's MIME type against
 * a list, and streams a body to a file while reporting progress in steps. A caller opens a
 * connection with openConnection, may inspect its type, and then hands it to downloadToFile, which
 * disconnects it in every case. Through ProgressCallback the caller learns the size, chooses how
 * often it hears about progress and can cancel mid-transfer.
 */
package com.dalvitix.christianlyrics.donmoen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HttpURLConnection downloads for FileDownloader.
 */
public final class UrlDownloader {
	private UrlDownloader() {
	}

	/**
	 * Implemented by the caller of downloadToFile; getProgressStep is read once, before any bytes
	 * are read.
	 */
	public interface ProgressCallback {
		int getProgressStep();

		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	/**
	 * Opens a GET connection with the Accept header (when given), the extra request headers (when
	 * given) and the connect and read timeouts in milliseconds.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * True when the response's content type (without parameters) is one of the given MIME types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
			throws IOException {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are dropped and case is ignored, so text/html; charset=UTF-8 matches
		// TEXT/HTML; a response with no content type counts as acceptable.
		String mimeType = contentType.split(";")[0].trim();
		for (String unacceptable : mimeTypes) {
			if (mimeType.equalsIgnoreCase(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the response body into the file. A response other than 2xx is a FileNotFoundException.
	 */
	public static void downloadToFile(HttpURLConnection connection, File toFile, ProgressCallback callback)
			throws IOException {
		try {
			int code = connection.getResponseCode();
			// The status is checked before the output file is opened, so a 404 leaves no file
			// behind.
			if (code < 200 || code >= 300) {
				throw new FileNotFoundException(connection.getURL() + ": " + code);
			}
			long total = connection.getContentLength();
			// getContentLength is -1 when the length is unknown, and that is passed on as 0.
			callback.setTotalBytes(Math.max(total, 0));
			long step = callback.getProgressStep();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextProgress = step;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					// The next threshold counts from the current total, not from the old
					// threshold: with a step of 100000 and full 8192-byte reads, the first
					// callback comes at 106496 bytes and the next threshold is 206496. A step of 0
					// or less calls back after every read.
					if (bytes >= nextProgress) {
						nextProgress = bytes + step;
						if (callback.onProgress(bytes)) {
							// Stopping keeps the bytes written so far in the file; the streams and
							// the connection are still closed.
							break;
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
