/*
 * Gson type token for the downloaded video list, a list of maps.
 */
package sam.technology.dtuserapp;

import java.util.ArrayList;
import java.util.HashMap;

class VideoListToken extends com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, Object>>> {
}
