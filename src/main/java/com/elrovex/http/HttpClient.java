/*
 * Sends a form-encoded POST over HttpURLConnection and parses the whole response body as a JSON
 * object. Any exception, including an HTTP error status, a failed connection or a body that isn't
 * JSON, is logged and turned into an empty JSONObject. Because of this, callers can't tell a
 * failure from a reply of "{}".
 */
package com.elrovex.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class HttpClient {

	/**
	 * Posts the pairs form-encoded to url and returns the answer as a JSONObject,
	 * or an empty one when the request fails or the answer is not JSON.
	 */
	public static JSONObject SendHttpPost(String url, List<NameValuePair> pairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : pairs) {
				// Pairs are joined with '&' and each name and value is URL-encoded, so ("q","a b")
				// and ("x","&") give "q=a+b&x=%26".
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// setDoOutput must come before getOutputStream, because the connection only accepts a
			// request body once output is enabled.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// For an error status of 400 or above, getInputStream throws an IOException, which
			// leads to the empty-object path.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder answer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine strips line endings, so they are put back as '\n' before the body is
				// parsed as JSON.
				answer.append(line).append('\n');
			}
			in.close();
			return new JSONObject(answer.toString());
		} catch (Exception e) {
			Log.e("HttpClient", "Post to " + url + " failed", e);
			return new JSONObject();
		}
	}
}
