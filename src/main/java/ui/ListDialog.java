/*
 * Base class for list dialogs. onCreateDialog builds an empty list at once, starts a thread that
 * calls load, and posts the returned strings into the adapter on the main thread. A tap passes the
 * row's position to onPick. Subclasses supply title and load, and onPick if taps should act.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

/** A dialog that lists what load() gives, read on a worker thread. */
public abstract class ListDialog extends DialogFragment {
    protected abstract String title();

    /** Runs on a worker thread. */
    protected abstract List<String> load() throws Exception;

    /**
     * The default does nothing, so rows in subclasses that do not override it are for reading
     * only.
     */
    protected void onPick(int position) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = new ListView(activity);
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onPick(position));
        new Thread(() -> {
            try {
                List<String> items = load();
                // Adapter changes must happen on the main thread, and addAll notifies the list
                // itself.
                activity.runOnUiThread(() -> adapter.addAll(items));
            } catch (Exception e) {
                // A failed load leaves the list empty and shows a toast.
                PermissionHelper.showToast(activity, "Loading failed! " + e.getLocalizedMessage());
            }
        }).start();
        return new AlertDialog.Builder(activity).setTitle(title()).setView(list)
                .setNegativeButton("Close", null).create();
    }
}
