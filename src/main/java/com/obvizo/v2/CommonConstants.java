package com.obvizo.v2;

/**
 * Constants shared by the whole application
 */
public class CommonConstants {

	/** The application's own scheme for the links that open a screen of the app */
	public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";
}
