/*
 * Fetches a URL with one blocking GET and returns the whole response body decoded as UTF-8,
 * releasing the connection whether reading succeeds or throws.
 */
package id.talledor.plninfotok;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleHttpClient {

	// HTTP GET; returns the answer's body, throws when there is none
	public static String executeHttpGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Throws on a refused connection or an HTTP status of 400 or above, so an error body
			// is never returned.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
