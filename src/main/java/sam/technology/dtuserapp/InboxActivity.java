/*
 * Shows one list that merges the server messages saved as JSON in the online_messages preferences
 * with, in sms mode, matching texts from the device inbox. showMessages rebuilds the whole list
 * each time it runs: once in onCreate and again when the permission request is answered, so
 * granting READ_SMS adds the SMS rows without leaving the screen. Each row is a map keyed
 * message_body, message_address and message_date, and the display-only message_from key is filled
 * just before binding. send_using and inbox_filter are read from LaunchActivity.prefs, which must
 * be set before this screen starts.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ui.PermissionHelper;

/**
 * The saved server messages, newest first; in sms mode they are followed by the SMS inbox's
 * messages from the numbers in the inbox_filter pref, newest first, once READ_SMS is granted.
 */
public class InboxActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyLanguage(this, ActivityThemeHelper.loadLanguage(this));
        ActivityThemeHelper.applyFontSize(this, ActivityThemeHelper.loadFontSize(this));
        super.onCreate(savedInstanceState);
        // The answer to this request comes later through onRequestPermissionsResult. Meanwhile
        // showMessages below already lists the saved messages.
        if (LaunchActivity.prefs.getString("send_using", "").equals("sms")
                && !PermissionHelper.hasPermission(this, Manifest.permission.READ_SMS)) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 0);
        }
        showMessages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The list is rebuilt whatever the answer. If READ_SMS was refused, it shows the same
        // saved messages as before.
        showMessages();
    }

    private void showMessages() {
        ListView list = new ListView(this);
        // Each call sets a new ListView as the content, so a rebuild never appends to the old
        // rows.
        setContentView(list);
        String saved = getSharedPreferences("online_messages", MODE_PRIVATE).getString("messages", "");
        ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
        if (!saved.isEmpty()) {
            // The saved text must be a JSON array of objects. Each object becomes one row map,
            // with the object's fields as its keys.
            messages = new Gson().fromJson(saved, new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType());
            // The saved array is reversed, so its last entry shows first. SMS rows are appended
            // after it, already newest first from the query.
            Collections.reverse(messages);
        }
        if (LaunchActivity.prefs.getString("send_using", "").equals("sms")
                && PermissionHelper.hasPermission(this, Manifest.permission.READ_SMS)) {
            // Checked again because the permission may have been refused.
            addSmsMessages(messages);
        }
        for (HashMap<String, Object> message : messages) {
            // The date and address are joined with two spaces, e.g. D and A give "D  A". A row
            // that lacks either key shows the text null in its place.
            message.put("message_from", message.get("message_date") + "  " + message.get("message_address"));
        }
        // simple_list_item_2 has two lines: the body is the main text, and the date and address
        // sit beneath it.
        list.setAdapter(new SimpleAdapter(this, messages, android.R.layout.simple_list_item_2,
                new String[]{"message_body", "message_from"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void addSmsMessages(ArrayList<HashMap<String, Object>> messages) {
        String filter = LaunchActivity.prefs.getString("inbox_filter", "");
        // Only address, body and date are fetched, sorted newest first by the provider.
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
                null, null, Telephony.Sms.DATE + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // The filter is a substring test on the whole pref string: "X,Y" keeps texts whose
                // address is X or Y. An empty filter drops every text that has a non-empty
                // address.
                if (cursor.getString(0) == null || !filter.contains(cursor.getString(0))) {
                    continue;
                }
                HashMap<String, Object> message = new HashMap<>();
                message.put("message_address", cursor.getString(0));
                message.put("message_body", cursor.getString(1));
                // The provider stores the date in epoch milliseconds, and
                // LaunchActivity.formatTime turns it into the text shown.
                message.put("message_date", LaunchActivity.formatTime(cursor.getLong(2)));
                messages.add(message);
            }
        }
    }
}
