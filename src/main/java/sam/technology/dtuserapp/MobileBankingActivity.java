/*
 * Runs a screen for sending a mobile banking transfer: the user types or picks a number, chooses
 * one of three services from a spinner, enters an amount and holds a circular confirm button until
 * its progress fills. Text and selection listeners copy valid input into the mobileNumber, amount
 * and serviceCode fields, which submitTransfer later reads on a worker thread. One Timer drives
 * the hold: ProgressTask ticks the shared progress value on the UI thread, and ResetProgressTask
 * clears it after release. The number history is kept as JSON in private preferences, loaded in
 * loadServices and written in onStop. IronSource banner and interstitial ads are set up after the
 * views.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import ui.ContactPickerDialog;
import ui.OperatorAdapter;
import ui.PermissionHelper;
import ui.RechargeProgressDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sam.technology.shahalam.R;

public class MobileBankingActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * One map per service with keys name, icon, service and code; the spinner position indexes
     * this list.
     */
    private final ArrayList<HashMap<String, Object>> serviceList = new ArrayList<>();
    /**
     * Hold progress in percent, shared by the touch handler and both timer tasks, all of which
     * change it on the UI thread.
     */
    double progress = 0;
    private AutoCompleteTextView mobileNumberField;
    private Spinner operatorSpinner;
    private EditText moneyAmountField;
    private MaterialButton smsPermissionButton;
    /**
     * These hold the last valid input, or "" when the field is invalid or empty; submitTransfer
     * refuses to send while any of them is "".
     */
    private String mobileNumber = "";
    private String amount = "";
    private String serviceCode = "";
    private TextView mobileNumberWarning;
    /**
     * Most recent number first, at most 100 entries, backing the number field's autocomplete.
     */
    private ArrayList<String> historyList = new ArrayList<>();
    private SharedPreferences historyPrefs;
    CircularProgressButton confirmButton;
    /**
     * Replaced on every press; the release branch of onConfirmTouch and advanceProgress both
     * cancel the current one.
     */
    TimerTask progressTask;
    TimerTask resetTask;
    // One timer runs the screen's hold and reset ticks; it stops with the screen.
    private final Timer timer = new Timer();

    /**
     * Binds the views and wires every listener; it must run before loadServices, which uses
     * operatorSpinner and historyPrefs set here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        ImageView toolbarInboxIcon = findViewById(R.id.toolbarInboxIcon);
        ImageView selectNumberFromContactsIcon = findViewById(R.id.selectNumberFromContactsIcon);
        mobileNumberField = findViewById(R.id.mobile_number);
        mobileNumberWarning = findViewById(R.id.mobile_number_warning);
        operatorSpinner = findViewById(R.id.operatorSpinner);
        moneyAmountField = findViewById(R.id.money_amount);
        
        smsPermissionButton = findViewById(R.id.allow_sms_permission);
        confirmButton = findViewById(R.id.confirm_button);

        // Separate private file that holds only the serialized number history under the key
        // "history".
        historyPrefs = getSharedPreferences("mbanknumber_history", Context.MODE_PRIVATE);


        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // Shows the chosen sending mode, such as "online" or "sms", in upper case under the title.
        toolbar.setSubtitle("Using " + LaunchActivity.prefs.getString("send_using", "").toUpperCase());

        toolbarInboxIcon.setOnClickListener(this::openInbox);
        mobileNumberField.setOnFocusChangeListener(this::onMobileFocusChanged);
        moneyAmountField.setOnFocusChangeListener(this::onAmountFocusChanged);
        selectNumberFromContactsIcon.setOnClickListener(this::pickContact);

        mobileNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A number counts only when it starts with "01" and has more than 10 characters,
                // so "01" plus nine digits (11 characters) is accepted while 10 characters are
                // not, and any rejected text clears the stored number.
                if (mobileNumberField.getText().toString().length() > 10 && mobileNumberField.getText().toString().startsWith("01")) {
                    mobileNumberWarning.setVisibility(View.INVISIBLE);
                    mobileNumber = mobileNumberField.getText().toString();
                } else {
                    mobileNumberWarning.setVisibility(View.VISIBLE);
                    mobileNumber = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The code comes from the adapter by position, so it follows the order in which
                // loadServices added the services.
                serviceCode = ((OperatorAdapter) operatorSpinner.getAdapter()).getCode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        moneyAmountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String moneyAmount = moneyAmountField.getText().toString();
                // An empty amount hides the cursor and clears the stored amount, so submitTransfer
                // will refuse to send.
                if (moneyAmount.equals("")) {
                    moneyAmountField.setCursorVisible(false);
                    amount = "";
                } else {
                    moneyAmountField.setCursorVisible(true);
                    amount = moneyAmountField.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        smsPermissionButton.setOnClickListener(this::requestSmsPermission);
        confirmButton.setOnTouchListener(this::onConfirmTouch);
    }

    /**
     * Inserts a banner at the top of the banner container, shown only once it loads, and registers
     * an interstitial listener before requesting the first interstitial.
     */
    private void setupBannerAndInterstitialAds(Activity activity) {
        final IronSourceBannerLayout banner = IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams ISLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        ((FrameLayout) findViewById(R.id.bannerContainer)).addView(banner, 0, ISLayoutParams);

        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) { // Called after a banner has attempted to load an ad but failed.
                Log.d("MobileBankingActivity | BannerError " + error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }
        });
        IronSource.loadBanner(banner);

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                // An interstitial is shown as soon as it is ready, so every loadInterstitial call,
                // here and after each successful send, leads to a full-screen ad.
                IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.d("MobileBankingActivity | IntestinalError " + error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClosed() {
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });

        IronSource.loadInterstitial();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, language and font size are applied before super.onCreate and setContentView so
        // the inflated layout uses them.
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyLanguage(this, ActivityThemeHelper.loadLanguage(this));
        ActivityThemeHelper.applyFontSize(this, ActivityThemeHelper.loadFontSize(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_banking);
        IronSource.setMetaData("Facebook_IS_CacheFlag", "ALL");
        // The SDK is initialised before setupBannerAndInterstitialAds creates the banner and loads
        // ads.
        IronSource.init(this, getString(R.string.ironSourceAppId));
        initViews();
        loadServices();
        setupBannerAndInterstitialAds(this);
    }

    /**
     * Fills the service spinner and restores the number history into the autocomplete field.
     */
    private void loadServices() {
        HashMap<String, Object> bkashServiceInfo = new HashMap<>();
        bkashServiceInfo.put("name", "Bkash");
        bkashServiceInfo.put("icon", R.drawable.service_bkash);
        bkashServiceInfo.put("service", "bkService");
        bkashServiceInfo.put("code", ServiceCodes.Bkash_Code.getCode());
        serviceList.add(bkashServiceInfo);

        HashMap<String, Object> nagadServiceInfo = new HashMap<>();
        nagadServiceInfo.put("name", "Nagad");
        nagadServiceInfo.put("icon", R.drawable.service_nagad);
        nagadServiceInfo.put("service", "ngService");
        nagadServiceInfo.put("code", ServiceCodes.Nagad_Code.getCode());
        serviceList.add(nagadServiceInfo);

        HashMap<String, Object> rocketServiceInfo = new HashMap<>();
        rocketServiceInfo.put("name", "Rocket");
        rocketServiceInfo.put("icon", R.drawable.service_rocket);
        rocketServiceInfo.put("service", "rkService");
        rocketServiceInfo.put("code", ServiceCodes.Rocket_Code.getCode());
        serviceList.add(rocketServiceInfo);

        // The add order fixes the positions 0, 1 and 2 that submitTransfer checks against the
        // matching enable flags.
        operatorSpinner.setAdapter(new OperatorAdapter(this, serviceList));

        // Restore the saved number history (stored as JSON)
        if (!historyPrefs.getString("history", "").equals(""))
            historyList = new Gson().fromJson(historyPrefs.getString("history", ""), new TypeToken<ArrayList<String>>() {
            }.getType());
        // With no saved history the adapter wraps the initial empty list.
        mobileNumberField.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, historyList));
    }

    /**
     * Runs on the UI thread after a send: stores the number in history, clears both fields and
     * reports success.
     */
    private void onTransferSucceeded() {
        addToHistory(mobileNumberField.getText().toString());
        mobileNumberField.setText("");
        moneyAmountField.setText("");
        PermissionHelper.showSendResult(MobileBankingActivity.this, true);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void openInbox(View view) {
        startActivity(new Intent(this, InboxActivity.class));
    }

    /**
     * On focus, the cursor moves to the end of the existing text; the amount field does the same
     * below.
     */
    private void onMobileFocusChanged(View view, boolean hasFocus) {
        if (hasFocus)
            mobileNumberField.setSelection(mobileNumberField.getText().toString().length());
    }

    private void onAmountFocusChanged(View view, boolean hasFocus) {
        if (hasFocus)
            moneyAmountField.setSelection(moneyAmountField.getText().toString().length());
    }

    private void pickContact(View view) {
        ContactPickerDialog contactPickerDialog = new ContactPickerDialog(mobileNumberField);
        contactPickerDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Asks for the SMS send, SMS receive and phone state permissions together with request code 0.
     */
    private void requestSmsPermission(View view) {
        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, 0);
    }

    // Holding the button fills the progress; releasing it resets the progress
    private boolean onConfirmTouch(View view, final MotionEvent motionEvent) {
        // Releasing or cancelling the touch stops the filling task and, 20 ms later, returns the
        // button to 0, even after a completed hold.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            progressTask.cancel();
            resetTask = new ResetProgressTask(MobileBankingActivity.this);
            timer.schedule(resetTask, 20);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Each press starts from 0 with a new task, ticking every 20 ms with no initial
            // delay.
            progress = 0;
            confirmButton.setProgress(0);
            progressTask = new ProgressTask(MobileBankingActivity.this);
            // Returning true keeps this handler receiving the rest of the gesture, including the
            // matching up or cancel event.
            timer.scheduleAtFixedRate(progressTask, 0, 20);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any success or error state left from an earlier hold when the screen becomes
        // visible again.
        confirmButton.setProgress(0);
        // The confirm button is shown unless sending is set to "sms" and SEND_SMS
        // is not granted, in which case only the permission button shows.
        if (!LaunchActivity.prefs.getString("send_using", "").equals("sms") || PermissionHelper.hasPermission(this, Manifest.permission.SEND_SMS)) {
            confirmButton.setVisibility(View.VISIBLE);
            smsPermissionButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.GONE);
            smsPermissionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The history is written off the UI thread because saveHistory uses the blocking commit.
        new Thread(this::saveHistory).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops all pending hold and reset ticks so none run after the screen is gone.
        timer.cancel();
    }

    private void saveHistory() {
        // Serializes the whole list, overwriting the previous JSON.
        historyPrefs.edit().putString("history", new Gson().toJson(historyList)).commit();
    }

    /**
     * Called on a worker thread from ProgressTask; returns true only when the message was handed
     * off, and returns false without any message when input is missing or the selected service is
     * switched off.
     */
    public boolean submitTransfer() {
        if ((mobileNumber.isEmpty()) || (amount.isEmpty()) || (serviceCode.isEmpty()))
            return false;
        String mobileMessage;

        // A service switched off in the settings cannot be used
        switch (operatorSpinner.getSelectedItemPosition()) {
            case 0: {
                if (LaunchActivity.prefs.getString("bkService", "").equals("false"))
                    return false;
                break;
            }
            case 1: {
                if (LaunchActivity.prefs.getString("ngService", "").equals("false"))
                    return false;
                break;
            }
            case 2: {
                if (LaunchActivity.prefs.getString("rkService", "").equals("false"))
                    return false;
                break;
            }
        }
        // The message joins code, number and amount with "*", so a code C, a valid number N and
        // the amount 500 give "C*N*500".
        mobileMessage = serviceCode + "*" + mobileNumber + "*" + amount;

        // Only the transport named by send_using is tried, because the && stops the other one from
        // being called; any other setting falls through to the failure report.
        if ((LaunchActivity.prefs.getString("send_using", "").equals("online") && LaunchActivity.sendUserMessage(mobileMessage, null)) || (LaunchActivity.prefs.getString("send_using", "").equals("sms") && LaunchActivity.sendSms(this, mobileMessage))) {
            runOnUiThread(
                    this::onTransferSucceeded);
            return true;
        } else PermissionHelper.showSendResult(this, false);
        return false;
    }

    /**
     * A number already present is left where it is; a new one goes to the front, and the adapter
     * is rebuilt so the dropdown shows the new order.
     */
    public void addToHistory(String entry) {
        if (!historyList.contains(entry))
            historyList.add(0, entry);
        // Adding the 101st entry drops the oldest one at the end, keeping the list at 100.
        if (historyList.size() > 100)
            historyList.remove(historyList.size() - 1);
        mobileNumberField.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, historyList));
    }

    /**
     * Timer task behind one press-and-hold; it only posts work to the UI thread, where the
     * activity's progress and button are changed.
     */
    static class ProgressTask extends TimerTask {

        private final MobileBankingActivity activity;

        ProgressTask(MobileBankingActivity mobileBankingActivity) {
            this.activity = mobileBankingActivity;
        }

        @Override
        public void run() {
            // Runs on the timer thread every 20 ms, so the UI change is posted rather than made
            // here.
            activity.runOnUiThread(this::advanceProgress);
        }

        // A tick posted before the task was cancelled must not move the button again.
        private boolean cancelled;

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        /**
         * Adds 1.2 to the progress per tick until it passes 96, which takes about 80 ticks,
         * roughly 1.6 seconds of holding, then acts once and stops itself.
         */
        private void advanceProgress() {
            if (cancelled) return;
            if (activity.progress > 96) {
                // In demo mode the button shows success and an ad is loaded without any message
                // being sent.
                if (LaunchActivity.prefs.getString("send_using", "").equals("demo"))
                {
                    activity.confirmButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
                    IronSource.loadInterstitial();
                }
                     else {
                    // The dialog cannot be dismissed by the user; the send runs on a new thread so
                    // network or SMS work stays off the UI thread.
                    final RechargeProgressDialog rechargeProgressDialog = new RechargeProgressDialog();
                    rechargeProgressDialog.setCancelable(false);
                    rechargeProgressDialog.show(activity.getSupportFragmentManager(), null);
                    new Thread(() -> this.processTransferResult(rechargeProgressDialog)).start();
                }
                // Cancelling the current task sets its cancelled flag, so ticks already queued do
                // nothing and the action above cannot run twice.
                activity.progressTask.cancel();
                activity.progress = 0;
            } else {
                    activity.progress = activity.progress + 1.2;
                activity.confirmButton.setProgress((int) activity.progress);
            }
        }

        /**
         * Sets the button to success or error on the UI thread, then dismisses the dialog; both
         * are posted in that order, so the dialog closes after the result shows.
         */
        private void processTransferResult(final RechargeProgressDialog rechargeProgressDialog) {
            if (activity.submitTransfer()) activity.runOnUiThread(this::onProgressComplete);
            else activity.runOnUiThread(this::onProgressFailed);
            activity.runOnUiThread(rechargeProgressDialog::dismiss);
        }

        private void onProgressComplete() {
            activity.confirmButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
            IronSource.loadInterstitial();
        }

        private void onProgressFailed() {
            activity.confirmButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
        }
    }

    /**
     * Scheduled once, 20 ms after release, to clear the hold on the UI thread.
     */
    static class ResetProgressTask extends TimerTask {
        private final MobileBankingActivity activity;

        ResetProgressTask(MobileBankingActivity mobileBankingActivity) {
            this.activity = mobileBankingActivity;
        }

        @Override
        public void run() {
            activity.runOnUiThread(this::resetProgressUi);
        }

        private void resetProgressUi() {
            // The button and the shared progress are both set to 0, so the next press starts from
            // empty.
            activity.confirmButton.setProgress(0);
            activity.progress = 0;
        }
    }
}
