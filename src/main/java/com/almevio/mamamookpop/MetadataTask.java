/*
 * Turns a stream URL into its /7.html status URL and requests it with timeouts and a browser-like
 * agent. It reads at most 8 KB of the body and parses it with ShoutcastMetadata.parse.
 * doInBackground stores the stream URL and an error code in fields. onPostExecute reads them
 * afterwards on the UI thread to call either onResult alone, or onError followed by an empty
 * result. A null result from doInBackground always comes with errorCode already set.
 */
package com.almevio.mamamookpop;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches the /7.html status page of a SHOUTcast stream and hands the parsed
 * {@link ShoutcastMetadata} to the listener on the UI thread.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

	/** Both methods run on the UI thread; nothing is called once the task is cancelled. */
	interface ResultListener {
		/** Called once per lookup; with {@link ShoutcastMetadata#empty()} after a failure. */
		void onResult(ShoutcastMetadata metadata);

		/**
		 * Called before {@link #onResult} when the lookup failed.
		 *
		 * @param url  the stream URL given to execute()
		 * @param code {@link #ERROR_NOT_STATUS_LINE}, {@link #ERROR_IO} or {@link #ERROR_HTTP}
		 */
		void onError(String url, int code);
	}

	/** A response came, but its body is not a 7-field status line. */
	static final int ERROR_NOT_STATUS_LINE = -1;
	/** The request failed (unknown host, timeout, refused or reset); worth trying again later. */
	static final int ERROR_IO = -2;
	/** The server answered with a code other than 200, or the URL is unusable. */
	static final int ERROR_HTTP = -3;

	/**
	 * Applies to both connecting and reading, so a stalled server ends the task with ERROR_IO
	 * after at most 10 s per phase.
	 */
	private static final int TIMEOUT_MS = 10000;
	/**
	 * Size of the single read buffer; a longer body is cut at this many bytes, never grown.
	 */
	private static final int MAX_BYTES = 8192;
	// SHOUTcast v1 servers send the audio stream instead of the page to agents that are not browsers.
	private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

	private final ResultListener listener;
	private String streamUrl;
	private int errorCode;

	MetadataTask(ResultListener listener) {
		this.listener = listener;
	}

	/** The status page of a stream: same scheme, host and port, path /7.html. */
	static URL statusPageUrl(String streamUrl) throws MalformedURLException {
		// Rejects other schemes and URLs without a host here, so doInBackground reports them as
		// ERROR_HTTP instead of trying a connection.
		URL url = new URL(streamUrl);
		if (!("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
				|| url.getHost() == null || url.getHost().length() == 0) {
			throw new MalformedURLException("Not an http(s) URL with a host: " + streamUrl);
		}
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... params) {
		streamUrl = params[0];
		URL pageUrl;
		try {
			pageUrl = statusPageUrl(streamUrl);
		} catch (MalformedURLException e) {
			errorCode = ERROR_HTTP;
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// getResponseCode() sends the request; an unreachable host or a timeout throws
			// IOException here rather than returning a code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_HTTP;
				return null;
			}
			// parse returns null for a body that is not a status line; that null is passed on,
			// with ERROR_NOT_STATUS_LINE set for onPostExecute.
			ShoutcastMetadata metadata = ShoutcastMetadata.parse(readBody(connection.getInputStream()));
			if (metadata == null) {
				errorCode = ERROR_NOT_STATUS_LINE;
			}
			return metadata;
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Reads at most MAX_BYTES; the status page is far smaller. */
	private String readBody(InputStream in) throws IOException {
		try {
			byte[] buffer = new byte[MAX_BYTES];
			int length = 0;
			int count;
			// Loops because one read may return fewer bytes than asked. It stops at a full buffer,
			// at end of stream or on cancellation, so a cancelled task decodes only what has
			// arrived.
			while (length < buffer.length && !isCancelled()
					&& (count = in.read(buffer, length, buffer.length - length)) != -1) {
				length += count;
			}
			// Decodes only the filled length; a multi-byte character cut at the 8 KB boundary
			// becomes a replacement character.
			return new String(buffer, 0, length, Charset.forName("UTF-8"));
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata result) {
		if (isCancelled()) {
			return;
		}
		if (result != null) {
			listener.onResult(result);
		} else {
			// onError comes first, so the listener learns the failure and its code before the
			// empty metadata arrives.
			listener.onError(streamUrl, errorCode);
			listener.onResult(ShoutcastMetadata.empty());
		}
	}
}
