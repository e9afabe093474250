/*
 * Names the section types that Settings parses from each section's type string.
 */
package com.obvizo.v2.data;

/**
 * Values of the settings
 */
public class SettingsConstants {

	/** The type of a section */
	public enum ModuleType {
		LIVE,
		PODCAST
	}
}
