package sam.technology.dtuserapp;

import java.util.TimerTask;

class ResetProgressTask extends TimerTask {
    private final MobileBankingActivity activity;

    ResetProgressTask(MobileBankingActivity mobileBankingActivity) {
        this.activity = mobileBankingActivity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(this::resetProgressUi);
    }

    /**
     * Clears both the button and the shared counter so the next press starts from 0.
     */
    private void resetProgressUi() {
        activity.confirmButton.setProgress(0);
        activity.progress = 0;
    }
}
