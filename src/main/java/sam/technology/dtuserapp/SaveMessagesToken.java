/*
 * Gson type token for the message list that saveMessage reads back and appends to. It keeps the
 * activity passed at construction.
 */
package sam.technology.dtuserapp;

import java.util.ArrayList;
import java.util.HashMap;

class SaveMessagesToken extends com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, Object>>> {
    final LaunchActivity activity;

    SaveMessagesToken(LaunchActivity activity) {
        this.activity = activity;
    }
}
