/*
 * Finds the one request header kept for a URL's host; the first matching entry wins.
 */
package com.wellario.util;

import android.net.Uri;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.R;

import java.util.HashMap;

public class HTTPUtil {
	/**
	 * The request header that the app sends to the URL's host, as header name to value, or null
	 * where the app keeps none for that host. The app keeps them in the string-array
	 * request_properties, one "host|Header-Name|value" entry each.
	 */
	public static HashMap<String, String> getRequestPropertyForDomain(String url) {
		String host = Uri.parse(url).getHost();
		for (String entry : App.getInstance().getResources().getStringArray(R.array.request_properties)) {
			// The limit of 3 keeps any further "|" in the value, so "h|X-Key|a|b" gives the value
			// "a|b"; entries with fewer parts are skipped.
			String[] parts = entry.split("\\|", 3);
			// Host matching ignores case; a URL with no host gives a null host, which matches
			// nothing.
			if (parts.length == 3 && parts[0].equalsIgnoreCase(host)) {
				HashMap<String, String> header = new HashMap<String, String>();
				header.put(parts[1], parts[2]);
				return header;
			}
		}
		return null;
	}
}
