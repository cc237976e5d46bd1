/*
 * Builds an AlertDialog listing the device's phone entries, sorted by contact name. It writes the
 * chosen number into the field the caller passed in, after localNumber reduces it to local form.
 * Without READ_CONTACTS, it requests the permission and shows a short message instead, so the user
 * opens the dialog again once permission is granted.
 */
package ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/** Lists the phone's contacts that have numbers; a pick puts the number in the given field. */
public class ContactPickerDialog extends DialogFragment {
    private final AutoCompleteTextView field;

    public ContactPickerDialog(AutoCompleteTextView field) {
        this.field = field;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle("Select a contact");
        if (!PermissionHelper.hasPermission(requireContext(), Manifest.permission.READ_CONTACTS)) {
            PermissionHelper.requestPermissions(requireActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
            // The answer to request code 1 goes to the host activity; this dialog only shows the
            // message.
            return builder.setMessage("Allow access to the contacts, then try again.")
                    .setPositiveButton("OK", null).create();
        }
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        try (Cursor cursor = requireContext().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC")) {
            // A contact with several numbers gives one row per number, each under the same name.
            while (cursor != null && cursor.moveToNext()) {
                labels.add(cursor.getString(0) + "\n" + cursor.getString(1));
                numbers.add(cursor.getString(1));
            }
        }
        // labels and numbers share indexes, so which selects the matching number.
        return builder.setItems(labels.toArray(new String[0]),
                (dialog, which) -> field.setText(localNumber(numbers.get(which)))).create();
    }

    /** "+880 1712-345678" becomes "01712345678", the form the send screens check. */
    static String localNumber(String number) {
        // Every non-digit goes, including the plus sign, spaces, dashes and brackets.
        String digits = number.replaceAll("[^0-9]", "");
        // Only digit strings longer than 11 that start with 88 lose those two digits: a 13-digit
        // number starting 880 keeps its last 11 digits. An 11-digit number is returned as it is.
        return digits.length() > 11 && digits.startsWith("88") ? digits.substring(2) : digits;
    }
}
