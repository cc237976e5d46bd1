package sam.technology.dtuserapp;

import java.util.TimerTask;

/**
 * Timer task that zeroes the confirm button and the hold progress on the UI thread.
 */
class ResetProgressTask extends TimerTask {
	final MobileRechargeActivity owner;

	ResetProgressTask(MobileRechargeActivity context) {
		owner = context;
	}

	private void resetProgress() {
		owner.confirmButton.setProgress(0);
		owner.progress = 0;
	}

	@Override
	public void run() {
		owner.runOnUiThread(this::resetProgress);
	}
}
