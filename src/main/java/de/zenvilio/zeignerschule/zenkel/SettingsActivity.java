package de.zenvilio.zeignerschule.zenkel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores the log-in data of pupils and tutors and the personal data of the absence notice in the
 * default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
