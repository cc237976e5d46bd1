/*
 * Loads the offers array from the database on ListDialog's worker thread and keeps each offer's
 * JSON beside its label, so a picked position maps straight back to its offer. onPick then does
 * one of two things: it starts MobileRechargeActivity with the offer passed as extras, or it
 * writes the offer into the fields of the MobileRechargeActivity that opened the dialog.
 */
package ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sam.technology.dtuserapp.MobileRechargeActivity;
import sam.technology.shahalam.R;

/**
 * The offers the database holds. Opened from home (the "home" argument), a pick opens the recharge
 * screen with the offer; opened from the recharge screen, a pick fills that screen, but a drive offer
 * opens a recharge screen in drive mode in its place, as from home.
 */
public class CheckOffersDialog extends ListDialog {
    /**
     * Filled in the same order as the labels, so list position i is offers.get(i).
     */
    private final List<JSONObject> offers = new ArrayList<>();

    @Override
    protected String title() {
        return getString(R.string.offers);
    }

    @Override
    protected List<String> load() throws Exception {
        // The database text must be a JSON array. With no offers the reply is null, which makes
        // this throw, and ListDialog then shows its failure toast.
        JSONArray array = new JSONArray(DatabaseReader.read(requireContext(), "offers"));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject offer = array.getJSONObject(i);
            offers.add(offer);
            // getString throws when amount or details is missing, which fails the whole load.
            // Amount 99 and details "1GB" give "99 BDT: 1GB".
            labels.add(offer.getString("amount") + " BDT: " + offer.getString("details"));
        }
        return labels;
    }

    @Override
    protected void onPick(int position) {
        JSONObject offer = offers.get(position);
        // Without arguments, the dialog counts as opened from the recharge screen.
        boolean home = getArguments() != null && getArguments().getBoolean("home");
        if (home || offer.optString("drive").equals("true")) {
            startActivity(new Intent(requireContext(), MobileRechargeActivity.class)
                    .putExtra("amount", offer.optString("amount"))
                    .putExtra("operator", offer.optInt("operator"))
                    .putExtra("drive", offer.optString("drive", "false"))
                    .putExtra("driveKey", offer.optString("driveKey"))
                    .putExtra("drive_details", offer.optString("details")));
            // When opened from the recharge screen, that screen closes, so the new drive-mode
            // screen replaces it rather than sitting above it.
            if (!home) {
                requireActivity().finish();
            }
        } else {
            // The cast throws ClassCastException if any other activity hosts the dialog without
            // the home argument.
            MobileRechargeActivity screen = (MobileRechargeActivity) requireActivity();
            screen.moneyAmount.setText(offer.optString("amount"));
            // The offer's operator number is used directly as the spinner position, so offers must
            // number operators in spinner order.
            screen.operatorSpinner.setSelection(offer.optInt("operator"));
            screen.driveKey = offer.optString("driveKey");
            screen.driveAlert.setText(offer.optString("details"));
            screen.offerDetailsLayout.setVisibility(View.VISIBLE);
        }
        dismiss();
    }
}
