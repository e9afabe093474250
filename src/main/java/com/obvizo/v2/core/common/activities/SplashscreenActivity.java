package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher screen, which the player notification opens with a link to its item
 */
public class SplashscreenActivity extends Activity {
}
