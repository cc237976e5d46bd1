/*
 * Builds a form of two text fields and a charge line, then joins the two values with the
 * subclass's service code into one text when Send is pressed. That text goes out on a worker
 * thread, and the dialog closes only if sending succeeded. Subclasses fix the title, the hints,
 * the second field's input type, the code and the charge preference key through the constructor.
 * The caller must set a "parent" string argument before Send is pressed, because send reads it
 * from the fragment arguments.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

import sam.technology.dtuserapp.LaunchActivity;

/**
 * A two-field request for the "parent" argument's account. The text code*first*second goes out
 * the way the send screens send theirs: online to the app server, or by SMS.
 */
abstract class RequestDialog extends DialogFragment {
    private final int title;
    private final String firstHint, secondHint, code, chargeKey;
    private final int secondInputType;

    RequestDialog(int title, String firstHint, String secondHint, int secondInputType, String code,
                  String chargeKey) {
        this.title = title;
        this.firstHint = firstHint;
        this.secondHint = secondHint;
        this.secondInputType = secondInputType;
        this.code = code;
        this.chargeKey = chargeKey;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        EditText first = new EditText(activity);
        first.setHint(firstHint);
        // The first field is always a phone-number input, whatever the subclass; only the second
        // field's input type varies.
        first.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText second = new EditText(activity);
        second.setHint(secondHint);
        second.setInputType(secondInputType);
        TextView charge = new TextView(activity);
        // The preference is read once, when the dialog is built, and reads "0" if chargeKey is
        // unset; the line does not change while the dialog is open.
        charge.setText("Charge: " + LaunchActivity.prefs.getString(chargeKey, "0"));
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 0);
        form.addView(first);
        form.addView(second);
        form.addView(charge);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(form)
                .setPositiveButton("Send", null).setNegativeButton("Cancel", null).create();
        // Set after show, so that a refused request leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                send(activity, first.getText().toString().trim(), second.getText().toString().trim())));
        return dialog;
    }

    private void send(Activity activity, String first, String second) {
        // Both values were trimmed by the click listener, so a field holding only spaces counts as
        // empty and keeps the dialog open with a toast.
        if (first.isEmpty() || second.isEmpty()) {
            PermissionHelper.showToast(activity, "Please fill in both fields.");
            return;
        }
        // For example, code C, first value 123 and second value 50 give C*123*50; a "*" typed into
        // a field goes into the text as it is.
        String message = code + "*" + first + "*" + second;
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("parent", requireArguments().getString("parent"));
        // The mode is read on the UI thread before the worker starts; any value other than
        // "online" or "sms", including the empty default, leaves sent false, so the dialog stays
        // open.
        String sendUsing = LaunchActivity.prefs.getString("send_using", "");
        new Thread(() -> {
            // The && short-circuits, so only the channel that matches the mode is tried, and only
            // the online path carries the payload with the parent.
            boolean sent = (sendUsing.equals("online") && LaunchActivity.sendUserMessage(message, payload))
                    || (sendUsing.equals("sms") && LaunchActivity.sendSms(activity, message));
            // The result is reported from the worker thread, but dismiss must run on the UI
            // thread, hence runOnUiThread.
            PermissionHelper.showSendResult(activity, sent);
            if (sent) {
                activity.runOnUiThread(this::dismiss);
            }
        }).start();
    }
}
