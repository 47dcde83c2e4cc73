package com.pririvik.app.ui;

import android.os.Bundle;

/**
 * Developer settings screen: hosts PreferencesFragment as its whole content. The fragment closes
 * this activity when the settings are saved.
 */
public class PreferencesActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the FragmentManager brings the fragment back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}
