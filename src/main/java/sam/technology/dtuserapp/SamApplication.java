/*
 * Stores the application context in a static field when the process starts, so code that has no
 * context can still reach resources. getAppContext returns null, and getServerUrl throws, if
 * called before onCreate has run.
 */
package sam.technology.dtuserapp;

import android.app.Application;
import android.content.Context;

import sam.technology.shahalam.R;

/**
 * The manifest's application. Keeps the application context for static callers and reads the app
 * server's address from the server_url setting.
 */
public class SamApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /** The app server's base URL, ending with "/". */
    public static String getServerUrl() {
        return appContext.getString(R.string.server_url);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
