/*
 * Sends a byte body by POST over HTTP or HTTPS and returns the status code. Both public methods
 * open a connection from the URL and pass it to one helper that sets headers, writes the body and
 * disconnects even when a step throws.
 */
package com.privofen.appsealing.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpUtils {

	private HttpUtils() {
	}

	public static int requestHttpPost(String url, byte[] body, Map<String, String> header) throws IOException {
		return post((HttpURLConnection) new URL(url).openConnection(), body, header);
	}

	public static int requestHttpsPost(String url, byte[] body, Map<String, String> header) throws IOException {
		// The cast throws ClassCastException when the URL does not open an HTTPS connection, as
		// with an http URL.
		return post((HttpsURLConnection) new URL(url).openConnection(), body, header);
	}

	// sends the body with the given headers and returns the response code
	private static int post(HttpURLConnection conn, byte[] body, Map<String, String> header) throws IOException {
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			for( Map.Entry<String, String> entry : header.entrySet() ) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			return conn.getResponseCode();
		} finally {
			conn.disconnect();
		}
	}
}
