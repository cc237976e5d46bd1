package sam.technology.dtuserapp;

import android.annotation.SuppressLint;

import java.util.TimerTask;

/**
 * A one-shot task scheduled 20 ms after release. On the UI thread it clears the button and sets
 * the shared progress back to 0.
 */
class ResetProgressTask extends TimerTask {
    private final BillPayActivity activity;

    ResetProgressTask(BillPayActivity activity){super();this.activity = activity;}

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void run() {
        activity.runOnUiThread(this::resetProgress);
    }

    private void resetProgress() {
        activity.confirmButton.setProgress(0);
        activity.progress = 0;
    }
}
