package sam.technology.dtuserapp;

import com.ironsource.mediationsdk.IronSource;

import ui.RechargeProgressDialog;

import java.util.TimerTask;

/**
 * Runs every 20 ms while confirm is held. Each tick works on the UI thread and adds 1.2 until
 * progress passes 96, then starts one submission and cancels itself.
 */
class ProgressTask extends TimerTask {
	final MobileRechargeActivity owner;

	ProgressTask(MobileRechargeActivity context) {
		owner = context;
	}

	private void onProgressComplete() {
		owner.confirmButton.setProgress(100);

		// Loading interstitial ad
		IronSource.loadInterstitial();
	}

	private void onProgressFailed() {
		owner.confirmButton.setProgress(-1);
	}

	/**
	 * Runs on a worker thread because submitRecharge sends the command. Button updates and the
	 * dismissal go back to the UI thread.
	 */
	private void onRechargeResult(final RechargeProgressDialog dialog) {
		// Processing recharge information based on result
		if (owner.submitRecharge()) owner.runOnUiThread(this::onProgressComplete);
		else owner.runOnUiThread(this::onProgressFailed);
		owner.runOnUiThread(dialog::dismiss);
	}

	private void advanceProgress() {
		if (owner.progress > 96) {
			// Demo mode only completes the button and sends nothing.
			if (LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
				// Setting progress complete
				owner.confirmButton.setProgress(100);

				// Loading interstitial ad
				IronSource.loadInterstitial();
			} else {
				// Showing waiting for response dialog
				RechargeProgressDialog rechargeProgressDialog = new RechargeProgressDialog();
				// Not cancelable, so the dialog stays until the result arrives.
				rechargeProgressDialog.setCancelable(false);
				rechargeProgressDialog.show(owner.getSupportFragmentManager(), null);

				// Waiting for recharge response data
				new Thread(() -> onRechargeResult(rechargeProgressDialog)).start();
			}

			// Stopping this task
			owner.progressTask.cancel();
			owner.progress = 0;
		} else {
			// Increasing progress count
			owner.progress = owner.progress + 1.2;
			// Setting updated progress
			owner.confirmButton.setProgress((int) owner.progress);
		}
	}

	@Override
	public void run() {
		owner.runOnUiThread(this::advanceProgress);
	}
}
