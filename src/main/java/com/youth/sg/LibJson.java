package com.youth.sg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LibJson {
	/**
	 * Returns the body of a GET on url, or "" on any failure; callers test length() for that.
	 */
	public static String readJSON(String url) {
		StringBuilder body = new StringBuilder();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.d("readJSON", url + ": " + e);
			return "";
		}
		return body.toString();
	}
}
