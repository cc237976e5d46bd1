package sam.technology.dtuserapp;

import java.util.ArrayList;
import java.util.HashMap;

class VideoListToken extends f4.a_2<ArrayList<HashMap<String, Object>>> {
}
