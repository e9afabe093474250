/*
 * Holds small static checks: whether a string has content and whether the device runs API 26 or
 * later.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

/**
 * General helpers
 */
public class Utils {

	/**
	 * Checks that a string holds something.
	 *
	 * @param value the string
	 * @return true when it is neither null nor empty
	 */
	public static boolean isStringValid(String value) {
		// A string of only spaces counts as valid.
		return value != null && !value.isEmpty();
	}

	/**
	 * Checks for Android 8 (API 26) or newer.
	 *
	 * @return true from API 26 on
	 */
	public static boolean hasOreo_API26() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
}
