package sam.technology.dtuserapp;

import java.util.ArrayList;
import java.util.HashMap;

class LoadMessagesToken extends f4.a_2<ArrayList<HashMap<String, Object>>> {
    final LaunchActivity activity;

    LoadMessagesToken(LaunchActivity activity) {
        this.activity = activity;
    }
}
