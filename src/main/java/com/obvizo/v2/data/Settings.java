/*
 * Reads settings.json from the assets once, keeps its gbsettings.sections object in a static
 * field, and answers per-section lookups from it. getSection returns an empty object for an
 * unknown section, so booleans default to false and the type to null. GBApplication.onCreate must
 * have run first, since the assets come from its context.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The per-section settings, read from assets/settings.json
 */
public class Settings {

	private static JSONObject mSections;

	private static synchronized JSONObject getSection(String sectionId) {
		if (mSections == null) {
			try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
				// With \A as delimiter, next returns the whole stream as one token.
				mSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
						.getJSONObject("gbsettings").getJSONObject("sections");
			} catch (IOException | JSONException e) {
				// mSections stays null after a failure, so the next call tries to read the file
				// again.
				throw new IllegalStateException("Cannot read settings.json", e);
			}
		}
		JSONObject section = mSections.optJSONObject(sectionId);
		return section != null ? section : new JSONObject();
	}

	/**
	 * Whether the section shows no player notification.
	 *
	 * @param sectionId the section id
	 * @return true when disabled, false when unset
	 */
	public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
		return getSection(sectionId).optBoolean("disableNotificationPlayer");
	}

	/**
	 * Whether stopping the live stream of the section drops what was buffered.
	 *
	 * @param sectionId the section id
	 * @return true when set, false when unset
	 */
	public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
		return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
	}

	/**
	 * The type of the section.
	 *
	 * @param sectionId the section id
	 * @return the type, null when unset
	 */
	public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
		String type = getSection(sectionId).optString("type", null);
		// valueOf throws IllegalArgumentException for a type string other than LIVE or PODCAST.
		return type != null ? SettingsConstants.ModuleType.valueOf(type) : null;
	}
}
