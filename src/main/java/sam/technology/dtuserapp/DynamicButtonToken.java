/*
 * Gson type token that reads the dynamic button's JSON object as a string-keyed map.
 */
package sam.technology.dtuserapp;

import java.util.HashMap;

class DynamicButtonToken extends com.google.gson.reflect.TypeToken<HashMap<String, Object>> {
}
