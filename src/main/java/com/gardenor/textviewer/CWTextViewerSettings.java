/*
 * Settings screen built entirely from the R.xml.settings preference resource.
 */
package com.gardenor.textviewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class CWTextViewerSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
