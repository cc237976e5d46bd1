/*
 * Runs a bill payment screen where the user picks one of four operators, enters a bill number,
 * mobile number and amount, and holds the confirm button to send. While the button is held,
 * ProgressTask ticks on the shared timer and raises progress. Past 96 it calls trySendBill from a
 * background thread. trySendBill builds the request text with buildBillMessage and sends it by SMS
 * or online, depending on the "send_using" preference. On success the fields are cleared and the
 * bill number goes to a recent-numbers list, which is saved as JSON in SharedPreferences when the
 * screen stops. IronSource banner and interstitial ads are set up alongside.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import ui.OperatorAdapter;
import ui.PermissionHelper;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sam.technology.shahalam.R;

public class BillPayActivity extends AppCompatActivity {
    private Spinner operatorSpinner;
    private RadioGroup numberTypeGroup;
    private RadioButton prepaidRadio;
    private RadioButton postpaidRadio;
    private RadioButton palliLocalRadio;
    private AutoCompleteTextView billNumberInput;
    private EditText mobileInput;
    private EditText amountInput;
    /**
     * Replaced with a new task on every press, because a TimerTask can be scheduled only once;
     * ProgressTask cancels the current one through this field.
     */
    TimerTask progressTask;
    CircularProgressButton confirmButton;
    /**
     * Shared with ProgressTask and ResetProgressTask. It climbs by 1.2 per tick from 0 and is set
     * back to 0 after a send or a release.
     */
    double progress = 0.0;
    private MaterialButton allowSmsButton;
    private SharedPreferences historyPrefs;
    /**
     * Bill numbers with the newest first, capped at 100. It is replaced by the saved list in
     * loadOperatorsAndHistory.
     */
    private ArrayList<String> history = new ArrayList<>();
    TimerTask resetTask;
    // One timer runs the screen's hold and reset ticks; it stops with the screen.
    private final Timer timer = new Timer();

    /**
     * Called on ProgressTask's worker thread. It returns true only when the message was handed off
     * by the selected channel.
     */
    final boolean trySendBill() {
        String message = buildBillMessage();
        // An empty message means the bill number or amount is missing, so nothing is sent and no
        // result is shown.
        if (message.isEmpty()) return false;
        // DESCO (position 3) is blocked when "ngService" is "false"; every operator is blocked
        // when "bkService" is "false". Both cases return false without showing a result.
        if ((operatorSpinner.getSelectedItemPosition() == 3 && LaunchActivity.prefs.getString("ngService", "").equals("false")) || LaunchActivity.prefs.getString("bkService", "").equals("false"))
            return false;
        else if (!(LaunchActivity.prefs.getString("send_using", "").equals("sms") && LaunchActivity.sendSms(BillPayActivity.this, message)) && !(LaunchActivity.prefs.getString("send_using", "").equals("online") && LaunchActivity.sendUserMessage(message, null)))
            PermissionHelper.showSendResult(BillPayActivity.this, false);
        else {
            // Posted to the UI thread because this method runs off it and the reset touches views.
            runOnUiThread(this::resetAfterSend);
            return true;
        }
        return false;
    }

    /**
     * A number already in the list keeps its place rather than moving to the front. With 101
     * entries after an add, the last (oldest) entry is dropped to return to 100.
     */
    private void addToHistory(String numberInput) {
        if (!history.contains(numberInput))
            history.add(0, numberInput);
        if (history.size() > 100)
            history.remove(history.size() - 1);
        // The adapter is rebuilt so the autocomplete suggestions include the new entry.
        billNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, history));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        // The subtitle shows the send channel in upper case, for example "Using SMS".
        toolbar.setSubtitle("Using " + LaunchActivity.prefs.getString("send_using", "").toUpperCase());

        numberTypeGroup = findViewById(R.id.number_type_radioGroup);
        operatorSpinner = findViewById(R.id.operatorSpinner);
        prepaidRadio = findViewById(R.id.type_prepaid);
        postpaidRadio = findViewById(R.id.type_postpaid);
        palliLocalRadio = findViewById(R.id.palliPostLocal);
        billNumberInput = findViewById(R.id.bill_number);
        mobileInput = findViewById(R.id.mobile);
        amountInput = findViewById(R.id.money_amount);
        allowSmsButton = findViewById(R.id.allow_sms_permission);
        confirmButton = findViewById(R.id.confirm_button);
        final ImageView inboxButton = findViewById(R.id.toolbarInboxIcon);
        historyPrefs = getSharedPreferences("billnumber_history", Context.MODE_PRIVATE);

        // Spinner positions follow the order of the operator list built in
        // loadOperatorsAndHistory: 0 BPDB, 1 Palli Bidduth, 2 Akash DTH, 3 DESCO.
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((LinearLayout) mobileInput.getParent()).setVisibility(View.VISIBLE);
                switch (i) {
                    case 0:
                        numberTypeGroup.setVisibility(View.VISIBLE);
                        prepaidRadio.setEnabled(true);
                        palliLocalRadio.setVisibility(View.GONE);
                        palliLocalRadio.setChecked(false);
                        break;
                    // Palli Bidduth has no prepaid type: postpaid is forced and the extra local
                    // option is offered.
                    case 1:
                        numberTypeGroup.setVisibility(View.VISIBLE);
                        prepaidRadio.setChecked(false);
                        postpaidRadio.setChecked(true);
                        prepaidRadio.setEnabled(false);
                        palliLocalRadio.setVisibility(View.VISIBLE);
                        break;
                    // Akash and DESCO have no type choice; prepaid is checked in the hidden group.
                    case 2:
                    case 3:
                        numberTypeGroup.setVisibility(View.GONE);
                        palliLocalRadio.setVisibility(View.GONE);
                        palliLocalRadio.setChecked(false);
                        postpaidRadio.setChecked(false);
                        prepaidRadio.setChecked(true);
                        if (i == 3)
                            ((LinearLayout) mobileInput.getParent()).setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        allowSmsButton.setOnClickListener(this::requestSmsPermission);
        // A touch listener, not a click listener, because the send needs press-and-hold.
        confirmButton.setOnTouchListener(this::onConfirmTouch);
        inboxButton.setOnClickListener(this::openInbox);
    }

    private void loadBanners(final Activity activity) {
        final IronSourceBannerLayout banner = IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.WRAP_CONTENT);

        ((FrameLayout) findViewById(R.id.bannerContainer)).addView(banner, 0, layoutParams);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                banner.setVisibility(View.VISIBLE);

            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                Log.d("MobileRechargeActivity | BannerError " + error.getErrorCode(), error.getErrorMessage());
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
                // The interstitial is shown as soon as it loads. Each later loadInterstitial call,
                // here or after a send in ProgressTask, therefore leads to an ad being shown.
                IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.d("MobileRechargeActivity | IntestinalError " + error.getErrorCode(), error.getErrorMessage());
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

    /**
     * The "service" value of each operator names the preference flag that trySendBill checks.
     */
    private void loadOperatorsAndHistory() {
        final ArrayList<HashMap<String, Object>> operatorsList = new ArrayList<>();
        HashMap<String, Object> operatorItem = new HashMap<>();
        operatorItem.put("name", "BPDB");
        operatorItem.put("icon", R.drawable.payment_bpdb);
        operatorItem.put("code", ServiceCodes.BPDB_Pos_Code.getCode());
        operatorItem.put("service", "bkService");
        operatorsList.add(operatorItem);

        operatorItem = new HashMap<>();
        operatorItem.put("name", "Palli Bidduth");
        operatorItem.put("icon", R.drawable.payment_palli);
        operatorItem.put("code", ServiceCodes.Palli_Post_Code.getCode());
        operatorItem.put("service", "bkService");
        operatorsList.add(operatorItem);

        operatorItem = new HashMap<>();
        operatorItem.put("name", "Akash DTH");
        operatorItem.put("service", "bkService");
        operatorItem.put("icon", R.drawable.payment_akash);
        operatorItem.put("code", ServiceCodes.Akash_DTH_Code.getCode());
        operatorsList.add(operatorItem);

        operatorItem = new HashMap<>();
        operatorItem.put("name", "DESCO");
        operatorItem.put("service", "ngService");
        operatorItem.put("icon", R.drawable.bill_desco);
        operatorItem.put("code", ServiceCodes.DESCO.getCode());
        operatorsList.add(operatorItem);
        operatorSpinner.setAdapter(new OperatorAdapter(this, operatorsList));

        // With no saved history, the empty list from the field is kept. Otherwise the JSON written
        // by saveHistory is parsed back into a list of strings.
        if (!historyPrefs.getString("history", "").equals(""))
            history = new Gson().fromJson(historyPrefs.getString("history", ""), new TypeToken<ArrayList<String>>() {
            }.getType());
        billNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, history));
    }

    private void resetAfterSend() {
        // Reads the bill number before the fields are cleared, so the number just sent is saved.
        addToHistory(billNumberInput.getText().toString());
        billNumberInput.setText("");
        mobileInput.setText("");
        amountInput.setText("");
        PermissionHelper.showSendResult(BillPayActivity.this, true);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void requestSmsPermission(View v) {
        // Asks for SMS sending and receiving and phone state together, with request code 0.
        PermissionHelper.requestPermissions(BillPayActivity.this
                , new String[]{Manifest.permission.SEND_SMS
                        , Manifest.permission.RECEIVE_SMS
                        , Manifest.permission.READ_PHONE_STATE
                },
                0);
    }

    // Holding the button fills the progress; releasing it resets the progress.
    private boolean onConfirmTouch(View v, MotionEvent event) {
        // On release or cancel, the ticks stop and the button is cleared 20 ms later. Any success
        // or error state it shows is cleared too.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            progressTask.cancel();
            resetTask = new ResetProgressTask(this);
            timer.schedule(resetTask, 20);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each press starts from 0. At 1.2 per 20 ms tick, progress passes 96 after about 81
            // ticks, roughly 1.6 seconds of holding.
            progress = 0;
            confirmButton.setProgress(0);
            buildBillMessage();
            progressTask = new ProgressTask(BillPayActivity.this);
            timer.scheduleAtFixedRate(progressTask, 0, 20);
        }
        return true;
    }

    private void openInbox(View v) {
        startActivity(new Intent(BillPayActivity.this, InboxActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void saveHistory() {
        // commit writes synchronously; this is why onStop calls it on a new thread.
        historyPrefs.edit().putString("history", new Gson().toJson(history)).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and bar styles are applied before super.onCreate and setContentView, so the
        // inflated views use them.
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyNavBar(this, ActivityThemeHelper.readNavBar(this));
        ActivityThemeHelper.applyStatusBar(this, ActivityThemeHelper.readStatusBar(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bill_pay);
        IronSource.setMetaData("Facebook_IS_CacheFlag", "ALL");
        // IronSource is initialised before loadBanners creates and loads ads.
        IronSource.init(this, getString(R.string.ironSourceAppId));
        // setupViews must run first, since loadOperatorsAndHistory uses the spinner, history
        // preferences and bill number field it looks up.
        setupViews();
        loadOperatorsAndHistory();
        loadBanners(BillPayActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // IronSource is told about pause and resume so it can follow the activity lifecycle.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    // Request text: code*bill number*mobile*amount; DESCO carries no mobile number.
    private String buildBillMessage() {
        // An empty result tells trySendBill that no message could be built.
        if (billNumberInput.getText().toString().isEmpty() || amountInput.getText().toString().isEmpty())
            return "";
        switch (operatorSpinner.getSelectedItemPosition()) {
            case 0:
                if (prepaidRadio.isChecked())
                    return ServiceCodes.BPDB_Pre_Code.getCode() + "*" + billNumberInput.getText().toString() + "*" + mobileInput.getText().toString() + "*" + amountInput.getText().toString();
                else
                    return ServiceCodes.BPDB_Pos_Code.getCode() + "*" + billNumberInput.getText().toString() + "*" + mobileInput.getText().toString() + "*" + amountInput.getText().toString();
            case 1:
                // With the local option checked, "local" is put before the bill number: bill 12345
                // becomes code*local12345*mobile*amount.
                if (!postpaidRadio.isChecked())
                    return ServiceCodes.Palli_Post_Code.getCode() + "*local" + billNumberInput.getText().toString() + "*" + mobileInput.getText().toString() + "*" + amountInput.getText().toString();
                else
                    return ServiceCodes.Palli_Post_Code.getCode() + "*" + billNumberInput.getText().toString() + "*" + mobileInput.getText().toString() + "*" + amountInput.getText().toString();
            case 2:
                return ServiceCodes.Akash_DTH_Code.getCode() + "*" + billNumberInput.getText().toString() + "*" + mobileInput.getText().toString() + "*" + amountInput.getText().toString();
            case 3:
                return ServiceCodes.DESCO.getCode() + "*" + billNumberInput.getText().toString() + "*" + amountInput.getText().toString();
            default:
                return "";
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any success or error state left on the button from an earlier send.
        confirmButton.setProgress(0);
        // Checked on every start, so the confirm button comes back once SEND_SMS has been granted.
        // The online and demo channels never need the permission.
        if (LaunchActivity.prefs.getString("send_using", "").equals("sms") && !PermissionHelper.hasPermission(BillPayActivity.this, Manifest.permission.SEND_SMS)) {
            confirmButton.setVisibility(View.GONE);
            allowSmsButton.setVisibility(View.VISIBLE);

        } else {
            confirmButton.setVisibility(View.VISIBLE);
            allowSmsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // History is saved on each stop, so the list survives the screen being destroyed.
        new Thread(this::saveHistory).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
