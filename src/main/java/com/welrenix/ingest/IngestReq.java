package com.welrenix.ingest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts a JSON body to an endpoint */
class IngestReq {

	/**
	 * @param url     endpoint to post to
	 * @param body    JSON text
	 * @param timeout connect and read timeout (in ms)
	 * @return "" if the endpoint answered 2xx, otherwise what failed
	 */
	String do_request(String url, String body, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			// Any 2xx status, for example 204, counts as success.
			if (status / 100 == 2) {
				return "";
			}
			// When the response has no error stream this is just "HTTP 500: ".
			return "HTTP " + status + ": " + read(conn.getErrorStream());
		} catch (IOException | RuntimeException e) {
			// A timeout gives a message containing "timed out", which FailureTest checks for.
			return e.toString();
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	String read(InputStream in) throws IOException { // the whole stream as UTF-8 text, then closed
		if (null == in) {
			return "";
		}
		try (InputStream is = in) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = is.read(chunk)) > 0;) {
				buf.write(chunk, 0, n);
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
