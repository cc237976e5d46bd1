/*
 * Hosts a preference fragment, built from R.xml.preferences, that writes into the default shared
 * preferences, and listens to that file while the screen is in the foreground. Any change triggers
 * recreate. onCreate then reads every setting through ActivityThemeHelper before super.onCreate,
 * and that is how a new value appears on this screen.
 */
package sam.technology.dtuserapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import sam.technology.shahalam.R;

/**
 * Theme, language, font size, status bar and navigation bar settings. A change is saved at once and
 * the screen is recreated to show it; other screens apply it when they are created.
 */
public class PreferencesActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyLanguage(this, ActivityThemeHelper.loadLanguage(this));
        ActivityThemeHelper.applyFontSize(this, ActivityThemeHelper.loadFontSize(this));
        // The bar colours are set on the window, which exists once the activity is attached, so
        // they can be applied before super.onCreate.
        ActivityThemeHelper.applyStatusBar(this, ActivityThemeHelper.readStatusBar(this));
        ActivityThemeHelper.applyNavBar(this, ActivityThemeHelper.readNavBar(this));
        super.onCreate(savedInstanceState);
        // After a recreate, the fragment manager restores the existing fragment, so adding another
        // would stack two lists.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so a change made while
        // another screen is in front does not recreate this one.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every key recreates the screen, whichever setting changed.
        recreate();
    }
}
