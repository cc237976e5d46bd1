/*
 * Runs a mobile recharge screen: the user types a number, which picks an operator row by its
 * prefix, enters an amount, and holds the confirm button until a timer-driven progress ring fills.
 * A completed hold builds a star-separated command and sends it online or by SMS through
 * LaunchActivity on a worker thread, or only shows success in demo mode. Alert amounts and the
 * number history load from two SharedPreferences files on background threads, and history is
 * written back when the screen stops. Intent extras can switch the screen into a drive mode that
 * locks the amount and prefixes commands. ironSource banner and interstitial ads load alongside.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import sam.technology.shahalam.R;

import ui.CheckOffersDialog;
import ui.ContactPickerDialog;
import ui.OperatorAdapter;
import ui.PermissionHelper;
import ui.RechargeProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileRechargeActivity extends AppCompatActivity {

	/**
	 * Appended right after the operator code when prepaid is false; see submitRecharge.
	 */
	private final String postpaidSuffix = RechargeCodes.PostPaid_Extention.getValue();

	/**
	 * Spinner rows in a fixed order; each row's index is the position used by the number watcher,
	 * onItemSelected and submitRecharge.
	 */
	private final ArrayList<HashMap<String, Object>> operatorList = new ArrayList<>();
	/**
	 * Set from the driveKey extra in drive mode and sent with drv messages; empty otherwise.
	 */
	public String driveKey = "";
	/**
	 * progressTask is the running hold ticker, replaced on each press; resetTask restores the
	 * button after release.
	 */
	TimerTask progressTask, resetTask;
	// One timer runs the screen's hold and reset ticks; it stops with the screen.
	private final Timer timer = new Timer();
	/**
	 * Hold progress shared by both tasks; it climbs by 1.2 per tick, and a tick past 96 triggers
	 * the action.
	 */
	double progress = 0;
	private RadioGroup numberTypeGroup;
	CircularProgressButton confirmButton;
	private TextView powerLoadAlert, mobileNumberWarning;
	private LinearLayout checkOffersLayout;
	private MaterialButton allowSmsButton;
	private RadioButton postpaidRadio;
	private SharedPreferences rechargePrefs, historyPrefs;
	/**
	 * Each of the first three stays empty until its input is valid, and submitRecharge refuses to
	 * send while any is empty. commandPrefix becomes drv in drive mode.
	 */
	private String operatorCode = "", mobileNumber = "", amount = "", commandPrefix = "";
	/**
	 * Follows the prepaid radio's checked state; only that radio has a listener.
	 */
	private boolean prepaid = true;
	/**
	 * Amounts, stored as strings, that show powerLoadAlert for each operator. loadSavedPreferences
	 * replaces these lists, and the parse threads then extend them while the amount watcher reads
	 * them, so those four are copy-on-write lists.
	 */
	private List<String> gpPowers = new ArrayList<>(),
			blPowers = new ArrayList<>(),
			rbPowers = new ArrayList<>(),
			atPowers = new ArrayList<>(),
			ttPowers = new ArrayList<>(),
			historyList = new ArrayList<>();
	private AutoCompleteTextView mobileNumberInput;
	public Spinner operatorSpinner;
	public LinearLayout offerDetailsLayout;
	public TextView driveAlert;
	public EditText moneyAmount;

	private void onNavigationClick(@SuppressWarnings("unused") View v) {
		onBackPressed();
	}

	private void openInbox(@SuppressWarnings("unused") View v) {
		startActivity(new Intent(this, InboxActivity.class));
	}

	/**
	 * Puts the cursor at the end of the text whenever the field gains focus.
	 */
	private void onNumberFocusChanged(@SuppressWarnings("unused") View v, boolean hasFocus) {
		if (hasFocus) mobileNumberInput.setSelection(mobileNumberInput.getText().toString().length());
	}

	private void onAmountFocusChanged(@SuppressWarnings("unused") View v, boolean hasFocus) {
		if (hasFocus) moneyAmount.setSelection(moneyAmount.getText().toString().length());
	}

	/**
	 * Press-and-hold confirm. A press starts a new task ticking every 20 ms, and release or
	 * cancel stops it and resets the button 20 ms later. Returning true consumes every event, so
	 * the button never receives a plain click.
	 */
	private boolean onConfirmTouch(@SuppressWarnings("unused") View v, MotionEvent event) {
		// Release or cancel stops the ticks; the reset then sets progress 0, so it clears the
		// button even after a completed hold.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { //Check if finger released
			progressTask.cancel();
			resetTask = new ResetProgressTask(this);
			timer.schedule(resetTask, 20);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each press starts from empty, so a hold interrupted earlier does not carry over.
			progress = 0;
			confirmButton.setProgress(0);
			progressTask = new ProgressTask(this);
			// Fixed rate with no delay: the first tick runs at once, then one every 20 ms.
			timer.scheduleAtFixedRate(progressTask, 0, 20);
		}
		return true;
	}

	private void openContactPicker(@SuppressWarnings("unused") View v) {
		// Launching contacts dialog
		new ContactPickerDialog(mobileNumberInput).show(getSupportFragmentManager(), "");
	}

	private void onPrepaidCheckedChanged(@SuppressWarnings("unused") CompoundButton buttonView, boolean isChecked) {
		prepaid = isChecked;
	}

	private void openCheckOffers(@SuppressWarnings("unused") View v) {
		new CheckOffersDialog().show(getSupportFragmentManager(), "");
	}

	/**
	 * Asks for send, receive and phone state permissions with request code 0; onStart decides
	 * again whether the confirm button can show.
	 */
	private void requestSmsPermission(@SuppressWarnings("unused") View v) {
		PermissionHelper.requestPermissions(this,
				new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
				0);
	}

	/**
	 * Adds the leading number of every item that fully matches the pattern to blPowers; items that
	 * don't match are skipped.
	 */
	private void parseBlPowers(ArrayList<String> tempBlProblem, Pattern pattern) {
		// Splitting problem load list
		for (String item : tempBlProblem) {
			Matcher powerMatcher = pattern.matcher(item);
			if (powerMatcher.matches())
				blPowers.add(powerMatcher.group(1));
		}
	}

	/**
	 * Same as parseBlPowers, filling rbPowers.
	 */
	private void parseRbPowers(ArrayList<String> tempRbProblem, Pattern pattern) {
		// Splitting problem load list
		for (String item : tempRbProblem) {
			Matcher powerMatcher = pattern.matcher(item);
			if (powerMatcher.matches())
				rbPowers.add(powerMatcher.group(1));
		}
	}

	/**
	 * Same as parseBlPowers, filling atPowers.
	 */
	private void parseAtPowers(ArrayList<String> tempAtProblem, Pattern pattern) {
		// Splitting problem load list
		for (String item : tempAtProblem) {
			Matcher powerMatcher = pattern.matcher(item);
			if (powerMatcher.matches())
				atPowers.add(powerMatcher.group(1));
		}
	}

	/**
	 * Must run on the UI thread; loadSavedPreferences posts it there after history is read.
	 */
	private void setHistoryAdapter() {
		mobileNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, historyList));
	}

	/**
	 * Runs on a worker thread started by setupOperators. Each power key holds a comma list, split
	 * with spaces around commas trimmed; an empty value gives one empty entry, which the amount
	 * watcher never looks up because empty text takes its other branch. History is replaced only
	 * when the saved string is non-empty, so a first run keeps the empty list, and the adapter is
	 * then set on the UI thread.
	 */
	private void loadSavedPreferences() {
		gpPowers = new CopyOnWriteArrayList<>(Arrays.asList(rechargePrefs.getString("gpPower", "").split("\\s*,\\s*")));
		blPowers = new CopyOnWriteArrayList<>(Arrays.asList(rechargePrefs.getString("blPower", "").split("\\s*,\\s*")));
		rbPowers = new CopyOnWriteArrayList<>(Arrays.asList(rechargePrefs.getString("rbPower", "").split("\\s*,\\s*")));
		atPowers = new CopyOnWriteArrayList<>(Arrays.asList(rechargePrefs.getString("atPower", "").split("\\s*,\\s*")));
		// ttPowers gets no parse step, so it holds only the saved list.
		ttPowers = new ArrayList<>(Arrays.asList(rechargePrefs.getString("ttPower", "").split("\\s*,\\s*")));

		// Problem lists split on bare commas, so an item with spaces around it fails the full
		// match below and is dropped.
		ArrayList<String> tempGpProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("gpProblem", "").split(","))),
				tempBlProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("blProblem", "").split(","))),
				tempRbProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("rbProblem", "").split(","))),
				tempAtProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("atProblem", "").split(",")));

		// group(1) is the digits before the colon: 50:30 gives 50, and 100:25>7 gives 100.
		// matches() needs the whole item to fit, so 50 alone is skipped.
		Pattern problemsPattern = Pattern.compile("(\\d+):(\\d+(>)?(\\d+)?)+");

		// Splitting problem load list
		new Thread(() -> parseGpPowers(tempGpProblem, problemsPattern)).start();
		// Each operator's list is extended by its own thread, so entries can arrive after this
		// method returns and the amount watcher may see a partial list meanwhile.
		new Thread(() -> parseBlPowers(tempBlProblem, problemsPattern)).start();
		new Thread(() -> parseRbPowers(tempRbProblem, problemsPattern)).start();
		new Thread(() -> parseAtPowers(tempAtProblem, problemsPattern)).start();

		// Getting history from preferences
		if (!historyPrefs.getString("history", "").isEmpty())
			historyList = new Gson().fromJson(historyPrefs.getString("history", ""), new HistoryTypeToken().getType());
		// Setting history data to mobileNumberInput
		runOnUiThread(this::setHistoryAdapter);
	}

	/**
	 * Same as parseBlPowers, filling gpPowers.
	 */
	private void parseGpPowers(ArrayList<String> tempGpProblem, Pattern pattern) {
		for (String item : tempGpProblem) {
			Matcher powerMatcher = pattern.matcher(item);
			if (powerMatcher.matches())
				gpPowers.add(powerMatcher.group(1));
		}
	}

	/**
	 * commit writes synchronously, which is why onStop calls this on a separate thread; the JSON
	 * is read back with HistoryTypeToken.
	 */
	private void saveHistory() {
		// Saving history to shared preferences
		historyPrefs.edit().putString("history", new Gson().toJson(historyList)).commit();
	}

	/**
	 * Finds the views, opens the two preference files and wires all listeners; it must run before
	 * setupOperators, which uses these fields.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindViews() {
		// Initialize views
		Toolbar toolBar = findViewById(R.id.toolBar);
		ImageView inboxIcon = findViewById(R.id.toolbarInboxIcon);
		ImageView contactsIcon = findViewById(R.id.selectNumberFromContactsIcon);

		numberTypeGroup = findViewById(R.id.number_type_radioGroup);
		mobileNumberInput = findViewById(R.id.mobile_number);
		mobileNumberWarning = findViewById(R.id.mobile_number_warning);
		powerLoadAlert = findViewById(R.id.powerLoad_alert);
		operatorSpinner = findViewById(R.id.operatorSpinner);
		RadioButton prepaidRadio = findViewById(R.id.type_prepaid);
		postpaidRadio = findViewById(R.id.type_postpaid);
		checkOffersLayout = findViewById(R.id.check_offers_linear);

		offerDetailsLayout = findViewById(R.id.offer_details_linear);
		driveAlert = findViewById(R.id.drive_alert);
		moneyAmount = findViewById(R.id.money_amount);

		allowSmsButton = findViewById(R.id.allow_sms_permission);
		confirmButton = findViewById(R.id.confirm_button);

		rechargePrefs = getSharedPreferences("mobile_recharge_data", MODE_PRIVATE);
		historyPrefs = getSharedPreferences("mobilenumber_history", MODE_PRIVATE);

		// SetOnClickListener
		toolBar.setNavigationOnClickListener(this::onNavigationClick);
		// Shows the send mode from the launch preferences in upper case.
		toolBar.setSubtitle("Using " + LaunchActivity.prefs.getString("send_using", "").toUpperCase());
		inboxIcon.setOnClickListener(this::openInbox);

		// setOnFocusChangeListener
		mobileNumberInput.setOnFocusChangeListener(this::onNumberFocusChanged);
		moneyAmount.setOnFocusChangeListener(this::onAmountFocusChanged);

		// On confirm click
		confirmButton.setOnTouchListener(this::onConfirmTouch);

		// Contacts picker
		contactsIcon.setOnClickListener(this::openContactPicker);

		mobileNumberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// A complete number is 11 characters starting with 01; for example 01700000000 is
				// stored and focus moves to the amount. Any other text clears mobileNumber so
				// submitRecharge rejects it.
				if (mobileNumberInput.getText().toString().length() == 11 && mobileNumberInput.getText().toString().startsWith("01")) {
					mobileNumberWarning.setVisibility(View.INVISIBLE);
					mobileNumber = mobileNumberInput.getText().toString();
					moneyAmount.requestFocus();
				} else {
					mobileNumberWarning.setVisibility(View.VISIBLE);
					mobileNumber = "";
				}
				// Fewer than three characters resets the spinner to the empty-code row. Prefixes
				// map to row positions from setupOperators: 017 and 013 to 1, 019 and 014 to 2,
				// 018 to 3, 016 to 4, 015 to 5. Any other prefix leaves the selection as it was.
				if (mobileNumberInput.getText().toString().length() < 3)
					operatorSpinner.setSelection(0);
				else if (mobileNumberInput.getText().toString().startsWith("015"))
					operatorSpinner.setSelection(5);
				else if (mobileNumberInput.getText().toString().startsWith("016"))
					operatorSpinner.setSelection(4);
				else if (mobileNumberInput.getText().toString().startsWith("017") || mobileNumberInput.getText().toString().startsWith("013"))
					operatorSpinner.setSelection(1);
				else if (mobileNumberInput.getText().toString().startsWith("018"))
					operatorSpinner.setSelection(3);
				else if (mobileNumberInput.getText().toString().startsWith("019") || mobileNumberInput.getText().toString().startsWith("014"))
					operatorSpinner.setSelection(2);
				// Read right away from the current position; the selection listener also sets
				// operatorCode when it fires.
				operatorCode = ((OperatorAdapter) operatorSpinner.getAdapter()).getCode(operatorSpinner.getSelectedItemPosition());
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Choosing a row hides the alert until the amount changes again.
				operatorCode = ((OperatorAdapter) operatorSpinner.getAdapter()).getCode(position);
				powerLoadAlert.setVisibility(View.GONE);
				// With any drive extra the number type controls stay as setupOperators left them.
				if (getIntent().hasExtra("drive")) return;
				// Row 6 only accepts prepaid, so the type choice is hidden and prepaid is forced,
				// which also sets prepaid true through its listener.
				if (position == 6) {
					// Number type is fixed to prepaid for Skitto
					numberTypeGroup.setVisibility(View.GONE);
					prepaidRadio.setChecked(true);
					postpaidRadio.setChecked(false);
				} else numberTypeGroup.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		prepaidRadio.setOnCheckedChangeListener(this::onPrepaidCheckedChanged);

		// Check offers
		checkOffersLayout.setOnClickListener(this::openCheckOffers);

		// Amount textChanged
		moneyAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Empty text, or a value of zero or less, clears amount and re-enables the
				// operator and postpaid controls.
				if (moneyAmount.getText().length() == 0 || Double.parseDouble(moneyAmount.getText().toString()) <= 0) {
					moneyAmount.setCursorVisible(false);
					amount = "";
					operatorSpinner.setEnabled(true);
					postpaidRadio.setEnabled(true);
				} else {
					moneyAmount.setCursorVisible(true);
					amount = moneyAmount.getText().toString();
					// Each prefix block shows the alert when the amount text exactly equals a
					// listed entry; 50 matches a saved 50 but not 50.0.
					if ((mobileNumberInput.getText().toString().startsWith("017") || mobileNumberInput.getText().toString().startsWith("013"))) {
						if (gpPowers.contains(moneyAmount.getText().toString()))
							powerLoadAlert.setVisibility(View.VISIBLE);
						else powerLoadAlert.setVisibility(View.GONE);
					}
					if ((mobileNumberInput.getText().toString().startsWith("019") || mobileNumberInput.getText().toString().startsWith("014"))) {
						if (blPowers.contains(moneyAmount.getText().toString()))
							powerLoadAlert.setVisibility(View.VISIBLE);
						else powerLoadAlert.setVisibility(View.GONE);
					}
					if (mobileNumberInput.getText().toString().startsWith("018")) {
						if (rbPowers.contains(moneyAmount.getText().toString()))
							powerLoadAlert.setVisibility(View.VISIBLE);
						else powerLoadAlert.setVisibility(View.GONE);
					}
					if (mobileNumberInput.getText().toString().startsWith("016")) {
						if (atPowers.contains(moneyAmount.getText().toString()))
							powerLoadAlert.setVisibility(View.VISIBLE);
						else powerLoadAlert.setVisibility(View.GONE);
					}
					// Any number not starting with 015 returns here, so for unknown prefixes the
					// alert keeps its previous visibility.
					if (!mobileNumberInput.getText().toString().startsWith("015")) return;
					if (ttPowers.contains(moneyAmount.getText().toString())) {
						powerLoadAlert.setVisibility(View.VISIBLE);
						return;
					}
				}
				// Reached for empty or non-positive amounts and for 015 numbers whose amount is
				// not listed.
				powerLoadAlert.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// Request sms permission
		allowSmsButton.setOnClickListener(this::requestSmsPermission);
	}

	/**
	 * Adds a banner to the container and registers an interstitial listener that shows each
	 * interstitial as soon as it is loaded.
	 */
	private void loadAds(final Activity activity) {
		/* ironSource Banner */
		IronSourceBannerLayout bannerLayout = IronSource.createBanner(activity, ISBannerSize.BANNER);
		FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
		// Index 0 makes the banner the container's first child, stretched to full width.
		bannerContainer.addView(bannerLayout, 0, bannerParams);
		// The banner is made visible only when its load succeeds; failures are only logged.
		bannerLayout.setBannerListener(new BannerListener() {
			@Override
			public void onBannerAdLoaded() {
				// banner ad is loaded successfully
				bannerLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onBannerAdLoadFailed(IronSourceError error) {
				// Banner ad failed to load
				Log.d("MobileRechargeActivity | BannerError " + error.getErrorCode(), error.getErrorMessage());
			}

			@Override
			public void onBannerAdClicked() {
				// banner ad has been clicked
			}

			@Override
			public void onBannerAdScreenPresented() {
				// banner ad is showing fullScreen content
			}

			@Override
			public void onBannerAdScreenDismissed() {
				// banner ad is returned from fullScreen content
			}

			@Override
			public void onBannerAdLeftApplication() {
				// when banner ad caused another app left the foreground ( like google play )
			}
		});
		IronSource.loadBanner(bannerLayout);

		IronSource.setInterstitialListener(new InterstitialListener() {
			/*
			 * Invoked when Interstitial Ad is ready to be shown after load function was called
			 */
			@Override
			public void onInterstitialAdReady() {
				// Shows on every ready event, so each loadInterstitial call, here or after a
				// completed hold, leads to a display once loaded.
				IronSource.showInterstitial();
			}

			/*
			 * invoked when there is no Interstitial Ad available after calling load function
			 */
			@Override
			public void onInterstitialAdLoadFailed(IronSourceError error) {
				Log.d("MobileRechargeActivity | IntestinalError " + error.getErrorCode(), error.getErrorMessage());
			}

			/*
			 * Invoked when the Interstitial Ad Unit has opened, and user left the application screen and is geting background
			 */
			@Override
			public void onInterstitialAdOpened() {
			}

			/*
			 * Invoked when the Interstitial is Closed, and the background become active again
			 */
			@Override
			public void onInterstitialAdClosed() {
			}

			/*
			 * Invoked when the Interstitial Ad Unit was failed to show for some reason
			 */
			@Override
			public void onInterstitialAdShowFailed(IronSourceError error) {
			}

			// may invoked when you open and close Interstitial Ad for more than once
			@Override
			public void onInterstitialAdShowSucceeded() {
			}

			//may invoked when you click on Interstitial Ad
			@Override
			public void onInterstitialAdClicked() {
			}
		});

		// First load; later ones come from ProgressTask after a completed hold.
		IronSource.loadInterstitial();
	}

	/**
	 * Builds the seven spinner rows. Their order is the position contract used elsewhere; row 0
	 * has an empty code and no service key, so submitRecharge rejects it through operatorCode.
	 * Each service value is the preference key checked in submitRecharge.
	 */
	private void setupOperators() {
		HashMap<String, Object> unknownItem = new HashMap<>();
		unknownItem.put("name", "Unknown");
		unknownItem.put("icon", R.drawable.no_operator_black);
		unknownItem.put("code", "");

		HashMap<String, Object> gpItem = new HashMap<>();
		gpItem.put("name", "Grameenphone");
		gpItem.put("icon", R.drawable.operator_gp);
		gpItem.put("service", "gpService");
		gpItem.put("code", RechargeCodes.GP_Code.getValue());

		HashMap<String, Object> blItem = new HashMap<>();
		blItem.put("name", "Banglalink");
		blItem.put("icon", R.drawable.operator_bl);
		blItem.put("service", "blService");
		blItem.put("code", RechargeCodes.BL_Code.getValue());

		HashMap<String, Object> robiItem = new HashMap<>();
		robiItem.put("name", "Robi");
		robiItem.put("icon", R.drawable.operator_robi);
		robiItem.put("service", "rbService");
		robiItem.put("code", RechargeCodes.RB_Code.getValue());

		HashMap<String, Object> airtelItem = new HashMap<>();
		airtelItem.put("name", "Airtel");
		airtelItem.put("icon", R.drawable.operator_airtel);
		airtelItem.put("service", "atService");
		airtelItem.put("code", RechargeCodes.AT_Code.getValue());

		HashMap<String, Object> teletalkItem = new HashMap<>();
		teletalkItem.put("name", "Teletalk");
		teletalkItem.put("icon", R.drawable.operator_teletalk);
		teletalkItem.put("service", "ttService");
		teletalkItem.put("code", RechargeCodes.TT_Code.getValue());

		HashMap<String, Object> skittoItem = new HashMap<>();
		skittoItem.put("name", "Skitto");
		skittoItem.put("icon", R.drawable.operator_skitto);
		skittoItem.put("service", "skService");
		skittoItem.put("code", RechargeCodes.SK_Code.getValue());

		operatorList.add(unknownItem);
		operatorList.add(gpItem);
		operatorList.add(blItem);
		operatorList.add(robiItem);
		operatorList.add(airtelItem);
		operatorList.add(teletalkItem);
		operatorList.add(skittoItem);

		// The adapter is set before intent extras are read so the operator extra can select a row.
		operatorSpinner.setAdapter(new OperatorAdapter(this, operatorList));

		// Processing drive intent data
		if (getIntent().hasExtra("amount")) {
			// Setting the text runs the amount watcher, so amount is filled too before the field
			// is locked.
			moneyAmount.setText(getIntent().getStringExtra("amount"));
			moneyAmount.setEnabled(false);
		}
		// The operator extra is a row index into the list above.
		if (getIntent().hasExtra("operator")) operatorSpinner.setSelection(getIntent().getIntExtra("operator", 0));
		// Only the exact string true enables drive mode, while onItemSelected skips its type logic
		// for any drive extra.
		if (getIntent().hasExtra("drive") && getIntent().getStringExtra("drive").equals("true")) {
			commandPrefix = "drv";
			driveKey = getIntent().getStringExtra("driveKey");
			// Hiding number type option
			numberTypeGroup.setVisibility(View.GONE);
			checkOffersLayout.setVisibility(View.GONE);
			offerDetailsLayout.setVisibility(View.VISIBLE);
			driveAlert.setText(getIntent().getStringExtra("drive_details"));
		}

		mobileNumberInput.requestFocus();
		// Preferences load off the UI thread, so power alerts can lag until the threads finish.
		new Thread(this::loadSavedPreferences).start();
	}

	/**
	 * Runs on the UI thread after a send. The number is added to history before the field is
	 * cleared, since clearing it would leave empty text to add.
	 */
	private void onRechargeSuccess() {
		addToHistory(mobileNumberInput.getText().toString());
		PermissionHelper.showSendResult(this, true);
		mobileNumberInput.setText("");
		// Drive mode keeps the locked, prefilled amount for the next send.
		if (!getIntent().hasExtra("drive") || !getIntent().getStringExtra("drive").equals("true"))
			moneyAmount.setText("");
	}

	/**
	 * Called on a worker thread from ProgressTask. Returns true only when the configured sender
	 * accepted the message.
	 */
	public boolean submitRecharge() {
		if (mobileNumber.isEmpty() || amount.isEmpty() || operatorCode.isEmpty()) return false;

		// Checking if a service is active or not (only if drive is not active)
		if (!getIntent().hasExtra("drive") || !getIntent().getStringExtra("drive").equals("true"))
			switch (operatorSpinner.getSelectedItemPosition()) {
				// Cases follow row positions and read the matching service key; only the exact
				// value false blocks sending, so a missing key lets it through.
				case 1:
					if (LaunchActivity.prefs.getString("gpService", "").equals("false")) return false;
					break;

				case 2:
					if (LaunchActivity.prefs.getString("blService", "").equals("false")) return false;
					break;

				case 3:
					if (LaunchActivity.prefs.getString("rbService", "").equals("false")) return false;
					break;

				case 4:
					if (LaunchActivity.prefs.getString("atService", "").equals("false")) return false;
					break;

				case 5:
					if (LaunchActivity.prefs.getString("ttService", "").equals("false")) return false;
					break;

				case 6:
					if (LaunchActivity.prefs.getString("skService", "").equals("false")) return false;
					break;
			}

		// With code C, number 01700000000 and amount 50, prepaid gives C*01700000000*50, postpaid
		// puts the suffix right after C, and drive mode adds drv in front.
		String sms = operatorCode + (prepaid ? "" : postpaidSuffix) + "*" + mobileNumber + "*" + amount,
				message = commandPrefix.concat(sms);

		// Sending sms
		HashMap<String, Object> socketData = new HashMap<>();
		// The key goes with the socket data only for drive messages.
		if (!driveKey.isEmpty() && message.startsWith("drv"))
			socketData.put("driveKey", driveKey);

		// Only the online and sms modes send; the checks short-circuit, so sendSms is never tried
		// in online mode.
		if ((LaunchActivity.prefs.getString("send_using", "").equals("online") && LaunchActivity.sendUserMessage(message, socketData))
				|| (LaunchActivity.prefs.getString("send_using", "").equals("sms") && LaunchActivity.sendSms(this, message))) {
			runOnUiThread(this::onRechargeSuccess);
			return true;
		}
		// Any other mode, or a failed send, reports failure.
		PermissionHelper.showSendResult(this, false);
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme, language and status bar are applied before setContentView inflates the layout.
		ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
		ActivityThemeHelper.applyLanguage(this, ActivityThemeHelper.loadLanguage(this));
		ActivityThemeHelper.applyStatusBar(this, ActivityThemeHelper.readStatusBar(this));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_recharge);
		IronSource.setMetaData("Facebook_IS_CacheFlag", "ALL");
		// The ad library is initialised before loadAds creates the banner.
		IronSource.init(this, getString(R.string.ironSourceAppId));

		// Order matters: setupOperators uses the views and preferences bound here.
		bindViews();
		setupOperators();
		loadAds(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwarded so the ad library follows the activity lifecycle; onResume does the same.
		IronSource.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IronSource.onResume(this);
	}

	@Override
	public void onStart() {
		// Runs on each return to the screen, clearing any success or error state left by a
		// previous hold. Confirm then shows unless the mode is sms and SEND_SMS is not granted, in
		// which case the permission button replaces it.
		super.onStart();
		// Resetting progress button
		confirmButton.setProgress(0);
		// Checking if allow sms permission button needed to be displayed
		if ((LaunchActivity.prefs.getString("send_using", "").equals("sms") && PermissionHelper.hasPermission(this, Manifest.permission.SEND_SMS)) || !LaunchActivity.prefs.getString("send_using", "").equals("sms")) {
			confirmButton.setVisibility(View.VISIBLE);
			allowSmsButton.setVisibility(View.GONE);
		} else {
			confirmButton.setVisibility(View.GONE);
			allowSmsButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		// History is written on a worker thread because saveHistory commits synchronously.
		super.onStop();
		// Saving history to shared preferences
		new Thread(this::saveHistory).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending ticks and resets; a cancelled Timer cannot schedule again.
		timer.cancel();
	}

	/**
	 * An existing number stays where it is instead of moving to the front. Since at most one entry
	 * is added per call, removing one tail item keeps the list at 100 or fewer. The adapter is
	 * rebuilt so suggestions include the new number.
	 */
	public void addToHistory(String number) {
		// Prevent duplicates
		if (!historyList.contains(number))
			historyList.add(0, number);

		// Limit history to last 100 items
		if (historyList.size() > 100)
			historyList.remove(historyList.size() - 1);

		// Setting history as suggestion
		mobileNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, historyList));
	}

	/**
	 * Hold ticker: the timer thread runs it every 20 ms and each tick posts advanceProgress to the
	 * UI thread, which owns the button and progress.
	 */
	static class ProgressTask extends TimerTask {
		final MobileRechargeActivity owner;

		ProgressTask(MobileRechargeActivity context) {
			owner = context;
		}

		/**
		 * Marks the hold as done and starts another interstitial load, which the listener shows
		 * once ready.
		 */
		private void onProgressComplete() {
			owner.confirmButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

			// Loading interstitial ad
			IronSource.loadInterstitial();
		}

		/**
		 * Shows the error state when submitRecharge returned false.
		 */
		private void onProgressFailed() {
			owner.confirmButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
		}

		/**
		 * Runs on its own thread so the send in submitRecharge stays off the UI thread; the button
		 * state and the dialog dismissal are posted back.
		 */
		private void onRechargeResult(final RechargeProgressDialog dialog) {
			// Processing recharge information based on result
			if (owner.submitRecharge()) owner.runOnUiThread(this::onProgressComplete);
			else owner.runOnUiThread(this::onProgressFailed);
			owner.runOnUiThread(dialog::dismiss);
		}

		// A tick posted before the task was cancelled must not move the button again.
		private boolean cancelled;

		/**
		 * Sets the flag before cancelling so advanceProgress calls already queued do nothing.
		 */
		@Override
		public boolean cancel() {
			cancelled = true;
			return super.cancel();
		}

		/**
		 * From 0, about 80 ticks of 1.2 pass 96, roughly 1.6 seconds of holding.
		 */
		private void advanceProgress() {
			if (cancelled) return;
			if (owner.progress > 96) {
				// Demo mode sends nothing and goes straight to success.
				if (LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
					// Setting progress complete
					owner.confirmButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

					// Loading interstitial ad
					IronSource.loadInterstitial();
				} else {
					// Showing waiting for response dialog
					RechargeProgressDialog rechargeProgressDialog = new RechargeProgressDialog();
					// Not cancelable, so it stays until onRechargeResult dismisses it.
					rechargeProgressDialog.setCancelable(false);
					rechargeProgressDialog.show(owner.getSupportFragmentManager(), null);

					// Waiting for recharge response data
					new Thread(() -> onRechargeResult(rechargeProgressDialog)).start();
				}

				// Stopping this task
				owner.progressTask.cancel();
				// Cancelling this task and zeroing progress stops further ticks; the button keeps
				// its state until release runs the reset.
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

	/**
	 * Runs once, 20 ms after release, and posts the reset to the UI thread, returning the button
	 * to idle and progress to 0.
	 */
	static class ResetProgressTask extends TimerTask {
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
}
