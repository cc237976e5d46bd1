/*
 * Ends a pending balance request once its wait is over. The activity schedules one per request,
 * and run moves the reset onto the UI thread, the only thread that may touch the balance view.
 */
package sam.technology.dtuserapp;

import ui.PermissionHelper;

import java.util.TimerTask;

import sam.technology.shahalam.R;

class BalanceTimeout extends TimerTask {
    final LaunchActivity activity;

    BalanceTimeout(LaunchActivity activity) {
        this.activity = activity;
    }

    /**
     * If the requesting text is still shown, no answer arrived, so the user gets an error toast.
     * Either way the tap prompt returns and the blink stops.
     */
    private void resetBalanceText() {
        if (activity.balanceView.getText().toString().equals(activity.getString(R.string.requesting))) {
            PermissionHelper.showToast(activity.getApplicationContext(), activity.getString(R.string.balance_check_errr));
        }
        activity.balanceView.setText(activity.getString(R.string.tap_for_balance));
        activity.balanceView.clearAnimation();
    }

    @Override
    public void run() {
        activity.runOnUiThread(this::resetBalanceText);
    }
}
