package sam.technology.dtuserapp;

import java.util.HashMap;

class DynamicButtonToken extends f4.a_2<HashMap<String, Object>> {
}
