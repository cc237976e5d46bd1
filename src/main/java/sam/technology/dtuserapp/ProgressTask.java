/*
 * A timer task that fires every 20 ms while the confirm button is held. Each tick is posted to the
 * UI thread, where progress grows by 1.2. Once progress passes 96, demo mode just shows success.
 * Otherwise a non-cancellable dialog appears and trySendBill runs on a new thread, and the button
 * then shows success or error.
 */
package sam.technology.dtuserapp;

import com.dd.CircularProgressButton;
import com.ironsource.mediationsdk.IronSource;

import ui.RechargeProgressDialog;

import java.util.TimerTask;

class ProgressTask extends TimerTask {
    private final BillPayActivity activity;

    ProgressTask(BillPayActivity activity){super();this.activity = activity;}

    @Override
    public void run() {
        // The Timer thread cannot touch views, so each tick is posted to the UI thread.
        activity.runOnUiThread(this::advanceProgress);
    }

    // A tick posted before the task was cancelled must not move the button again.
    private boolean cancelled;

    @Override
    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    private void advanceProgress(){
        if (cancelled) return;
        if (activity.progress > 96) {
            if (LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
                activity.confirmButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                IronSource.loadInterstitial();
            } else {
                final RechargeProgressDialog progressDialog = new RechargeProgressDialog();
                progressDialog.setCancelable(false);
                progressDialog.show(activity.getSupportFragmentManager(), null);
                // The send runs off the UI thread; the dialog stays up until dismiss is posted
                // back afterward.
                new Thread(()-> sendInBackground(progressDialog)).start();
            }
            // Stops further ticks, so one hold triggers at most one send.
            activity.progressTask.cancel();
            activity.progress = 0;
        } else {
            activity.progress = activity.progress + 1.2;
            activity.confirmButton.setProgress((int) activity.progress);
        }
    }

    private void completeProgress(){
        activity.confirmButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
        IronSource.loadInterstitial();
    }

    private void sendInBackground(RechargeProgressDialog progressDialog){
        if(activity.trySendBill())
            activity.runOnUiThread(this::completeProgress);
        else
            activity.runOnUiThread(this::failProgress);
        activity.runOnUiThread(progressDialog::dismiss);
    }

    private void failProgress(){
        activity.confirmButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
    }
}
