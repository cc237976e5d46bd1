/*
 * Shows the agent numbers kept in the agent_menu_data preferences file, one labelled line per
 * service. ListDialog calls load on a worker thread and fills the list. Picking a line does
 * nothing, because onPick keeps ListDialog's empty default.
 */
package sam.technology.dtuserapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import ui.ListDialog;

/** The agent numbers that take balance payments, as fetchConfig stored them. */
public class AddBalanceDialog extends ListDialog {
    @Override
    protected String title() {
        return "Add Balance";
    }

    @Override
    protected List<String> load() {
        SharedPreferences agents = requireContext().getSharedPreferences("agent_menu_data", Context.MODE_PRIVATE);
        List<String> items = new ArrayList<>();
        // A missing number still yields its line, with nothing after the colon.
        items.add("Bkash: " + agents.getString("bkash_agent", ""));
        items.add("Rocket: " + agents.getString("rocket_agent", ""));
        items.add("Nagad: " + agents.getString("nagad_agent", ""));
        items.add("Upay: " + agents.getString("upay_agent", ""));
        return items;
    }
}
