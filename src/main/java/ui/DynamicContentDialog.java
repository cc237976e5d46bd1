/*
 * Shows the entry held in LaunchActivity.dynamicButtonData in an AlertDialog. Its content value is
 * rendered as HTML in a padded TextView, and the title key is chosen from the app's current locale
 * string.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.shahalam.R;

/** The home's dynamic button content: its label and its HTML content with working links. */
public class DynamicContentDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The map is read when the dialog is created, so it must be set before the dialog is
        // shown.
        HashMap<String, Object> data = LaunchActivity.dynamicButtonData;
        TextView content = new TextView(requireContext());
        content.setPadding(48, 24, 48, 24);
        // A missing content key renders as the text null.
        content.setText(Html.fromHtml(String.valueOf(data.get("content"))));
        content.setMovementMethod(LinkMovementMethod.getInstance());
        return new AlertDialog.Builder(requireContext())
                .setTitle(String.valueOf(data.get(getString(R.string.locale).equals("en") ? "label" : "label-bn")))
                .setView(content)
                .setPositiveButton("Dismiss", null)
                .create();
    }
}
