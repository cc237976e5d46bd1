/*
 * Reads the whole usersList object, keyed by phone number, and keeps only the users whose parent
 * field equals the "parent" argument. Each is shown as name, number and balance in BDT.
 */
package ui;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sam.technology.shahalam.R;

/** The users in the database whose parent is the "parent" argument. */
public class UsersListDialog extends ListDialog {
    @Override
    protected String title() {
        return getString(R.string.users_list);
    }

    @Override
    protected List<String> load() throws Exception {
        String parent = requireArguments().getString("parent");
        JSONObject users = new JSONObject(DatabaseReader.read(requireContext(), "usersList"));
        List<String> items = new ArrayList<>();
        for (Iterator<String> numbers = users.keys(); numbers.hasNext(); ) {
            String number = numbers.next();
            JSONObject user = users.getJSONObject(number);
            // optString gives an empty string for a missing field, so a user with no parent
            // matches only an empty argument; items follow the order that keys() yields.
            if (user.optString("parent").equals(parent)) {
                items.add(user.optString("name") + " (" + number + ")\nBalance: "
                        + user.optString("balance") + " BDT");
            }
        }
        return items;
    }
}
