/*
 * Gson type token for reading the stored message list as a list of string-keyed maps. It keeps the
 * activity it was created with.
 */
package sam.technology.dtuserapp;

import java.util.ArrayList;
import java.util.HashMap;

class LoadMessagesToken extends com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, Object>>> {
    final LaunchActivity activity;

    LoadMessagesToken(LaunchActivity activity) {
        this.activity = activity;
    }
}
