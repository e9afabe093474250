/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags from API 23 on; older versions lack the flag and get
 * the flags unchanged.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Helpers for intents
 */
public class IntentUtils {

	/**
	 * Adds FLAG_IMMUTABLE, where the platform has it, to the flags of a PendingIntent.
	 *
	 * @param flags the PendingIntent flags
	 * @return the flags to use
	 */
	public static int getPendingIntentFlags(int flags) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}
}
