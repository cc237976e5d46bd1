/*
 * Captures the ArrayList<String> type so Gson can read back saved number history.
 */
package sam.technology.dtuserapp;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class HistoryTypeToken extends TypeToken<ArrayList<String>> {
}
