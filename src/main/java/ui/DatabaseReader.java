/*
 * Fetches text over HTTP GET with OkHttp. read builds a database URL from the configured base and
 * a path; get performs the call and returns the body, turning any reply outside the 2xx range into
 * an IOException.
 */
package ui;

import android.content.Context;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import sam.technology.shahalam.R;

/** Reads JSON from the app's database (R.string.firebase_database_url) and the app server. */
public class DatabaseReader {
    /** The JSON at a database path such as "usersList/01711111111": "null" where there is none. */
    public static String read(Context context, String path) throws IOException {
        // Appending .json asks for the node as JSON: the path offers becomes the base plus
        // "/offers.json".
        return get(context.getString(R.string.firebase_database_url) + "/" + path + ".json");
    }

    public static String get(String url) throws IOException {
        // execute blocks until the reply arrives, so callers must be off the main thread. A new
        // client is built for each call, and try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Connection Error! " + response.message());
            }
            return Objects.requireNonNull(response.body()).string();
        }
    }
}
