/*
 * Helpers for the SDK: reading an asset as text, logging under one tag when asked, and plain HTTP
 * GETs. Both readers drain their stream through read, which closes the stream and decodes the
 * bytes as UTF-8.
 */
package com.mellevex.east2westsdk;

import android.content.Context;
import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

public class Util {
	public static final String TAG = "East2WestSDK";

	/**
	 * The text of an asset, or null when it can't be read.
	 */
	public static String getAssers(Context context, String name) {
		try {
			return read(context.getAssets().open(name));
		} catch (IOException e) {
			return null;
		}
	}

	public static void LOGE(String msg, boolean show) {
		if (show) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * The body of a GET of url with params as its query, or "" when the request fails.
	 */
	public static String httpGet(String url, List<NameValuePair> params) {
		try {
			URL u = new URL(url);
			// An empty list gives no query at all, rather than a bare "?".
			String query = params.isEmpty() ? null : URLEncodedUtils.format(params, "UTF-8");
			// The multi-part URI constructor escapes the path and the query. Only the protocol,
			// host, port and path of url are kept, so any query or fragment already in it is
			// replaced.
			URI uri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), query, null);
			HttpURLConnection conn = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
			try {
				return read(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			LOGE("httpGet " + url + ": " + e, true);
			// Any failure, including an error status that makes getInputStream throw, is logged
			// and ends here as an empty string.
			return "";
		}
	}

	/**
	 * Reads to the end of the stream in 4 KB chunks and closes the stream even when a read throws.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
