/*
 * Fetches an XML response over HTTP and hands it to a Parser. buildUrl joins the configurable base
 * address, the key, the xml type, the action and the raw params. load opens the connection, reads
 * the body as UTF-8 and returns whatever the parser returns, closing the reader and disconnecting
 * afterwards.
 */
package com.zaltazo.feeds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public final class FeedLoader {
	private static final String API_KEY = "YOUR_API_KEY";

	private static URL buildUrl(String action, String... params) {
		// The API address is a setting, so runs and tests can point it at a local server.
		StringBuilder sb = new StringBuilder(System.getProperty("policestream.api", "http://api.broadcastify.com/audio/") + "?key=");
		sb.append(API_KEY);
		sb.append("&type=xml&a=").append(action);
		for (String p : params) {
			// Each param is appended verbatim, so callers pass ready-made name=value pairs.
			sb.append("&").append(p);
		}
		String url = sb.toString();
		URL res = null;
		try {
			// A malformed address leaves res null, so null is returned.
			res = new URL(url);
		} catch (MalformedURLException e) {
		}
		return res;
	}

	public static <T> Object load(Parser<T> parser,
			Callback<T> callback,
			String action, String... params) throws XmlPullParserException {
		HttpURLConnection urlConnection = null;
		URL u = FeedLoader.buildUrl(action, params);
		Reader reader = null;

		try {
			urlConnection = (HttpURLConnection) u.openConnection();
			// Both timeouts are 10000 ms, ten seconds each.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.setUseCaches(false);
			InputStream input = urlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

			return parser.parse(reader, callback);
		} catch (IOException ioex) {
			// Network and read failures yield null, while an XmlPullParserException from the
			// parser propagates to the caller.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
