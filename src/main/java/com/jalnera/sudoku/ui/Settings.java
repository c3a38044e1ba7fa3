package com.jalnera.sudoku.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalnera.sudoku.R;

/**
 * The settings screen: every preference that MainActivity's getters read.
 */
public final class Settings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
