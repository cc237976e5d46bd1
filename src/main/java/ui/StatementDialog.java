/*
 * Gives ListDialog a title and a list of display strings, choosing the source by the boolean
 * "statement" argument. In statement mode it reads the JSON array stored at statements/<number>
 * through DatabaseReader.read and shows each entry as its date, then its details, amount and
 * balance. Otherwise it fetches the app server's messageManager USER path filtered by target, and
 * shows each message as its formatted time and body.
 */
package ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.SamApplication;
import sam.technology.shahalam.R;

/**
 * With the "statement" argument, the statement entries the database holds for the "number"
 * argument; without it, the requests that number sent to the app server.
 */
public class StatementDialog extends ListDialog {
    @Override
    protected String title() {
        return requireArguments().getBoolean("statement") ? getString(R.string.statements) : "History";
    }

    @Override
    protected List<String> load() throws Exception {
        String number = requireArguments().getString("number");
        List<String> items = new ArrayList<>();
        // A missing "statement" argument reads as false, so the history branch is the default.
        if (requireArguments().getBoolean("statement")) {
            String statement = DatabaseReader.read(requireContext(), "statements/" + number);
            // the database answers "null" for a number with no statements
            JSONArray entries = statement.equals("null") ? new JSONArray() : new JSONArray(statement);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Each entry must carry all four keys; getString throws on a missing one, and the
                // exception leaves load through its throws clause.
                items.add(entry.getString("date") + "\n" + entry.getString("details") + ": "
                        + entry.getString("amount") + " (balance " + entry.getString("balance") + ")");
            }
            return items;
        }
        // requireNonNull turns an unparseable server URL into an immediate NullPointerException;
        // the project id becomes the first path segment.
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(SamApplication.getServerUrl())).newBuilder()
                .addPathSegment(getString(R.string.project_id))
                .addPathSegment("messageManager")
                .addPathSegment("USER")
                .addQueryParameter("target", number)
                .build();
        JSONArray messages = new JSONArray(DatabaseReader.get(url.toString()));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            items.add(LaunchActivity.formatTime(message.getLong("timestamp")) + "\n" + message.getString("body"));
        }
        return items;
    }
}
