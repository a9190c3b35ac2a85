/*
 * Shows the preference screen inflated from the preferences XML. Its values are stored in the
 * app's default shared preferences, where other code reads them.
 */
package com.norlaren.codex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the notifications, the fetcher and the reader read.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
