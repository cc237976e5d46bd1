package sam.technology.dtuserapp;

import com.ironsource.mediationsdk.IronSource;

import common.RechargeProgressDialog;

import java.util.TimerTask;

/**
 * Timer tick that advances the hold-to-confirm progress by 1.2 per run; at 20 ms per run it passes
 * 96 after roughly 80 runs, about 1.6 seconds.
 */
class ProgressTask extends TimerTask {

    private final MobileBankingActivity activity;

    ProgressTask(MobileBankingActivity mobileBankingActivity) {
        this.activity = mobileBankingActivity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(this::advanceProgress);
    }

    private void advanceProgress() {
        // Past 96 the send fires once: the task cancels itself and progress restarts at 0.
        if (activity.progress > 96) {
            if (LaunchActivity.prefs.getString("send_using", "").equals("demo"))
            {
                activity.confirmButton.setProgress(100);
                IronSource.loadInterstitial();
            }
                 else {
                final RechargeProgressDialog rechargeProgressDialog = new RechargeProgressDialog();
                rechargeProgressDialog.R1(false);
                rechargeProgressDialog.U1(activity.u(), null);
                new Thread(() -> this.processTransferResult(rechargeProgressDialog)).start();
            }
            activity.progressTask.cancel();
            activity.progress = 0;
        } else {
                activity.progress = activity.progress + 1.2;
            activity.confirmButton.setProgress((int) activity.progress);
        }
    }

    /**
     * Runs off the UI thread; only the UI changes are posted back.
     */
    private void processTransferResult(final RechargeProgressDialog rechargeProgressDialog) {
        if (activity.submitTransfer()) activity.runOnUiThread(this::onProgressComplete);
        else activity.runOnUiThread(this::onProgressFailed);
        activity.runOnUiThread(rechargeProgressDialog::I1);
    }

    private void onProgressComplete() {
        activity.confirmButton.setProgress(100);
        IronSource.loadInterstitial();
    }

    private void onProgressFailed() {
        activity.confirmButton.setProgress(-1);
    }
}
