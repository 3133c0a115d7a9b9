package com.zaltazo.policestream.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its values go to the default shared preferences, where MainActivity's listener
 * picks up a change of show_notifications.
 */
public class PrefActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(ResourceIds.PreferenceIds.prefs);
    }
}
