/*
 * Reads the user's display settings from the default shared preferences and applies them to an
 * activity: night mode, locale, font scale and the two bar colours. Each setting has a read or
 * load method that returns the stored string converted, or its default, and a matching apply
 * method; screens pair them, as in applyTheme(this, readTheme(this)). Locale and font scale both
 * go through updateConfiguration, which copies the current configuration, changes one field and
 * writes it back.
 */
package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Reads the settings PreferencesActivity saves and applies them to a screen. Screens call it
 * before super.onCreate, so the views they inflate use them.
 */
public class ActivityThemeHelper {
    /**
     * PreferenceFragment writes to this same default file, so the keys read here must match the
     * keys R.xml.preferences declares.
     */
    private static SharedPreferences settings(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public static String readTheme(Activity activity) {
        return settings(activity).getString("theme", "light");
    }

    /** "dark" selects the night resources (values-night), anything else the day ones. */
    public static void applyTheme(Activity activity, String theme) {
        // The default night mode is process-wide in AppCompat, so it affects every activity. Any
        // value other than "dark", including the "light" default, gives day mode.
        AppCompatDelegate.setDefaultNightMode(theme.equals("dark") ?
                AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public static String loadLanguage(Activity activity) {
        return settings(activity).getString("language", "en");
    }

    /** "bn" selects the values-bn resources. */
    public static void applyLanguage(Activity activity, String language) {
        // Locale.setDefault also changes the JVM-wide default, so formatting elsewhere in the
        // process follows the chosen language, not only this activity's resources.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        updateConfiguration(activity, config -> config.setLocale(locale));
    }

    public static float loadFontSize(Activity activity) {
        // The scale is stored as text: "1.3" parses to 1.3f. A value that is not a number throws
        // NumberFormatException into the caller's onCreate.
        return Float.parseFloat(settings(activity).getString("font_size", "1.0"));
    }

    public static void applyFontSize(Activity activity, float fontScale) {
        // fontScale multiplies sp sizes: at 1.3, 14sp text renders at about 18sp.
        updateConfiguration(activity, config -> config.fontScale = fontScale);
    }

    public static int readStatusBar(Activity activity) {
        // parseColor accepts "#RRGGBB" or "#AARRGGBB" and returns an ARGB int. A malformed stored
        // value throws IllegalArgumentException.
        return Color.parseColor(settings(activity).getString("status_bar", "#0D47A1"));
    }

    public static void applyStatusBar(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static int readNavBar(Activity activity) {
        return Color.parseColor(settings(activity).getString("nav_bar", "#000000"));
    }

    public static void applyNavBar(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    private static void updateConfiguration(Activity activity, Consumer<Configuration> change) {
        Resources resources = activity.getResources();
        // A copy is edited, so the change reaches the resources only through the
        // updateConfiguration call below.
        Configuration config = new Configuration(resources.getConfiguration());
        change.accept(config);
        // After this, later resource lookups on the activity use the new locale and font scale,
        // including the layouts inflated after super.onCreate.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
