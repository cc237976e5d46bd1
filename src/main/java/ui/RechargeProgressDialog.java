/*
 * Shows a wait dialog whose only view is a spinning ProgressBar, padded 32 pixels above and below,
 * under a fixed title and message. It has no buttons of its own, so the wait ends only when the
 * fragment is dismissed or cancelled.
 */
package ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/** The wait dialog shown while a request is out. */
public class RechargeProgressDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(requireContext());
        progressBar.setPadding(0, 32, 0, 32);
        return new AlertDialog.Builder(requireContext())
                .setTitle("Please wait")
                .setMessage("Waiting for the server's response...")
                .setView(progressBar)
                .create();
    }
}
