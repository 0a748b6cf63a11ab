/*
 * Null-aware string tests and a helper that cuts a URL down to its last path segment.
 */
package com.wellario.util;

public class StringUtil {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True where both strings are equal or both are null.
	 */
	public static boolean isEqual(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * The text after the last "/" of the URL (all of it where there is none).
	 */
	public static String getLastPathComponentFromUrl(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
