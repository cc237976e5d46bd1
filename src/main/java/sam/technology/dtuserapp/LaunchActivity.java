/*
 * Drives the app's home screen: it builds the service grid, banners, notice marquee and profile
 * picture, and answers balance taps over HTTP or by SMS, following the saved send_using mode.
 * onCreate must assign the shared prefs first, because the views, the menu and most static helpers
 * read them. Remote config is fetched on worker threads into SharedPreferences and pushed to the
 * UI with runOnUiThread. A Socket.IO connection delivers per-user server messages and config
 * reload events. Each message is shown as a toast, appended to a locally stored list and then
 * deleted on the server with retries.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import ui.CheckOffersDialog;
import ui.DynamicContentDialog;
import ui.PermissionHelper;
import ui.RegisterDialog;
import ui.StatementDialog;
import ui.TransferDialog;
import ui.UsersListDialog;
import ui.VideosDialog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.failsafe.Failsafe;
import dev.failsafe.FailsafeExecutor;
import dev.failsafe.RetryPolicy;
import dev.failsafe.okhttp.FailsafeCall;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import slider.ImageSlider;
import slides.BaseSlide;
import slides.DefaultSlide;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sam.technology.shahalam.R;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class LaunchActivity extends androidx.appcompat.app.AppCompatActivity {
    // Process-wide login details. An empty map, together with loggedIn and loginNumber, makes
    // onMenuItemClick refuse entries that are marked as needing a user.
    public static HashMap<String, Object> loginData = new HashMap<>();
    public static boolean loggedIn;
    // Read from prefs in onCreate and forced empty in demo mode. An empty value means no user, so
    // the per-user socket event, server message loading, balance requests and user messages are
    // all skipped.
    public static String loginNumber = "";
    // Replaced as a whole by loadMessages and saveMessage rather than edited in place, so a
    // reference taken earlier can go stale.
    public static ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
    public static ArrayList<HashMap<String, Object>> videoList = new ArrayList<>();
    // Kept static so it outlives this screen. onCreate reuses it when it already has both label
    // and content, instead of downloading it again.
    public static HashMap<String, Object> dynamicButtonData = new HashMap<>();
    // Static and assigned in onCreate. loadProfilePicture, sendSms and the SMS receiver read it,
    // so they need a LaunchActivity to have been created first.
    public static SharedPreferences prefs;
    // Retries only on IOException, six seconds apart and at most ten times. That is up to 11
    // attempts and about 60 seconds of waiting before the last failure is thrown.
    public static final RetryPolicy<Response> retryPolicy = RetryPolicy.<Response>builder()
            .handle(IOException.class)
            .withDelay(Duration.ofSeconds(6))
            .withMaxRetries(10)
            .build();
    // Shared client used for message acknowledgements. The other requests in this class build
    // their own clients with OkHttp's default timeouts.
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    // Set only by the socket's connect and disconnect handlers. sendUserMessage refuses to post
    // while it is false.
    public static boolean socketConnected = false;
    // Null until connectSocket runs. ensureSocketConnected checks for that, and onDestroy guards
    // its calls with a try.
    private static Socket socket;
    // Registered only in SMS mode from setupMenu. onDestroy always tries to unregister it and
    // ignores the failure when it was never registered.
    private final BroadcastReceiver smsReceiver = new SmsReceiver();
    // Runs the balance request's timeout; it stops with the screen.
    private final Timer balanceTimer = new Timer();
    private final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
    private SharedPreferences messagesPrefs;
    private CardView bannerCard;
    private CircleImageView profileImage;
    private TextView userLevelView;
    private TextView userNameView;
    TextView balanceView;
    private GridView menuGrid;
    private TextView noticeView;

    // The work runs on a new thread because fetchConfig sleeps and makes blocking network calls.
    // Note the argument order: the delay here is the last parameter, but the second one in
    // fetchConfig.
    public static void fetchConfigAsync(Activity activity, boolean reloadUserApp, int delay) {
        new Thread(() -> fetchConfig(activity, delay, reloadUserApp)).start();
    }

    // Builds one socket to the application's server URL and subscribes before connecting, so no
    // early event is missed. Any failure in setup only shows a toast; the socket field may then
    // still be null.
    private void connectSocket() {
        try {
            socket = IO.socket(SamApplication.getServerUrl());

            Emitter.Listener serverMessageListener = this::postServerMessage;
            // The per-user event name ends in the login number. Without a user there is nothing to
            // listen for, so demo sessions receive no server messages.
            if (!loginNumber.isEmpty()) {
                socket.on("message-" + getString(R.string.project_id) + "-SERVER-" + loginNumber,
                        serverMessageListener);
            }

            Emitter.Listener reloadConfigListener = this::onReconnect;
            // A reload event for this project refetches the remote config, with the failure toast
            // enabled.
            socket.on("reload-" + getString(R.string.project_id) + "-configs", reloadConfigListener);

            socket.on("connect", this::onConnect);
            socket.on("disconnect", LaunchActivity::onDisconnect);

            // Connection is asynchronous. onConnect later sets socketConnected and starts the
            // message and config loads.
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            PermissionHelper.showToast(LaunchActivity.this, "Connection Error. " + e.getMessage());
        }
    }

    // Builds a new SimpleDateFormat on each call, giving month abbreviation, day, 12-hour time and
    // an AM/PM marker in the device's default locale and time zone.
    public static String formatTime(long time) {
        DateFormat sdf = new SimpleDateFormat("MMM d, h:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return sdf.format(calendar.getTime());
    }

    // The last body shown is kept under the notification key, so a config refetch that carries the
    // same text posts nothing new. Only a changed body is shown.
    private static void showNotification(Activity activity, String body, SharedPreferences prefs) {
        if (prefs.getString("notification", "").equals(body)) {
            return;
        }
        prefs.edit().putString("notification", body).apply();
        Context context = activity.getApplicationContext();
        // An anonymous subclass of the builder keeps the manager next to the builder calls. show
        // is invoked straight after construction.
        new NotificationCompat.Builder(context, "notification_id") {
            final NotificationManager manager;

            {
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            public void show() {

                // Notification channels only exist from Android O on. Creating the channel on each
                // show makes sure it is there before notify.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("notification_id",
                            "not_so_fcm_notification",
                            NotificationManager.IMPORTANCE_HIGH);

                    manager.createNotificationChannel(notificationChannel);
                }

                setContentText(body);
                setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                setSmallIcon(R.drawable.ic_chat_black);
                setPriority(Notification.PRIORITY_DEFAULT);
                // A fixed id makes every new notification replace the previous one instead of
                // stacking up.
                manager.notify(420, build());
            }
        }.show();
    }

    // Wires every view and click handler. It must run after setContentView, and before setupMenu,
    // which fills menuGrid, userNameView and noticeView.
    @SuppressLint("CutPasteId")
    private void bindViews() {
        bannerCard = findViewById(R.id.slidingBannerLinear);
        findViewById(R.id.bottomNavView).findViewById(R.id.inboxNavButton)
                .setOnClickListener(this::openInbox);
        findViewById(R.id.bottomNavView).findViewById(R.id.settingsNavButton)
                .setOnClickListener(this::openSettings);
        findViewById(R.id.bottomNavView).findViewById(R.id.historyNavButton)
                .setOnClickListener(this::openStatements);
        profileImage = findViewById(R.id.profilePicture);
        userLevelView = findViewById(R.id.userLevel);
        userNameView = findViewById(R.id.userName);
        balanceView = findViewById(R.id.balanceButton);
        noticeView = findViewById(R.id.levelNoticeMarquee);
        menuGrid = findViewById(R.id.buttonsGrid);
        // The three shortcut buttons share one item layout, so each gets its label and icon set
        // here.
        View helpLineButton = findViewById(R.id.helpLineButton);
        ((TextView) helpLineButton.findViewById(R.id.name)).setText(R.string.help_line_label);
        ((ImageView) helpLineButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_customer_service);
        helpLineButton.setOnClickListener(this::openHelpLine);
        View videosButton = findViewById(R.id.videosButton);
        ((TextView) videosButton.findViewById(R.id.name)).setText(R.string.videos);
        ((ImageView) videosButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_video);
        videosButton.setOnClickListener(this::openVideos);
        View aboutUsButton = findViewById(R.id.aboutUsButton);
        ((TextView) aboutUsButton.findViewById(R.id.name)).setText(R.string.about_us);
        ((ImageView) aboutUsButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_us);
        aboutUsButton.setOnClickListener(this::openAboutUs);
        findViewById(R.id.addBalanceButton).setOnClickListener(this::openAddBalance);
        // The result launcher has to be registered while the activity is being created. That is
        // why it is made here, in onCreate's path, and handed to the picture dialog rather than
        // created on click.
        ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPictureResult);
        profileImage.setOnClickListener(v -> showPictureDialog(launcher, v));
        balanceView.setOnClickListener(this::onBalanceClick);
        // A TextView only runs its marquee scroll while selected.
        noticeView.setSelected(true);
        noticeView.setOnClickListener(this::updateNoticeScroll);
        menuGrid.setOnItemClickListener(this::onMenuItemClick);
    }

    // Builds the fixed service entries and applies the mode-dependent header: the user name, the
    // notice and the level label.
    @SuppressLint("SetTextI18n")
    private void setupMenu() {
        // A missing send_using, or SMS mode when hasOffline is "false", closes all of the app's
        // activities.
        if (prefs.getString("send_using", "").equals("") ||
                (prefs.getString("hasOffline", "").equals("false") &&
                        prefs.getString("send_using", "").equals("sms"))) {
            PermissionHelper.showToast(getApplicationContext(), "How the fuck!!!");
            finishAffinity();
        }
        // Each entry is a map. name and icon feed the grid, class is resolved by reflection on
        // click, and the presence of isDialog, requireUser or statement (never their values)
        // steers onMenuItemClick.
        HashMap<String, Object> recharge = new HashMap<>();
        recharge.put("name", getString(R.string.recharge));
        recharge.put("icon", R.drawable.ic_mobile_recharge);
        recharge.put("class", MobileRechargeActivity.class.getName());
        menuItems.add(recharge);
        HashMap<String, Object> mbanking = new HashMap<>();
        mbanking.put("name", getString(R.string.mbanking));
        mbanking.put("icon", R.drawable.ic_mobile_bank_transfer);
        mbanking.put("class", MobileBankingActivity.class.getName());
        menuItems.add(mbanking);
        HashMap<String, Object> billPay = new HashMap<>();
        billPay.put("name", getString(R.string.bill_pay));
        billPay.put("icon", R.drawable.ic_electricity_bill_paid);
        billPay.put("class", BillPayActivity.class.getName());
        menuItems.add(billPay);
        HashMap<String, Object> offers = new HashMap<>();
        offers.put("name", getString(R.string.offers));
        offers.put("icon", R.drawable.ic_sale);
        offers.put("class", CheckOffersDialog.class.getName());
        offers.put("isDialog", true);
        offers.put("requireUser", true);
        menuItems.add(offers);
        HashMap<String, Object> register = new HashMap<>();
        register.put("name", getString(R.string.register));
        register.put("icon", R.drawable.ic_new_registration);
        register.put("class", RegisterDialog.class.getName());
        register.put("isDialog", true);
        register.put("requireUser", true);
        menuItems.add(register);
        HashMap<String, Object> transfer = new HashMap<>();
        transfer.put("name", getString(R.string.transfer));
        transfer.put("icon", R.drawable.ic_mobile_money_transfer);
        transfer.put("class", TransferDialog.class.getName());
        transfer.put("isDialog", true);
        transfer.put("requireUser", true);
        menuItems.add(transfer);
        HashMap<String, Object> statement = new HashMap<>();
        statement.put("name", getString(R.string.statements));
        statement.put("icon", R.drawable.ic_financial_statement);
        statement.put("class", StatementDialog.class.getName());
        statement.put("statement", true);
        statement.put("isDialog", true);
        statement.put("requireUser", true);
        menuItems.add(statement);
        HashMap<String, Object> users = new HashMap<>();
        users.put("name", getString(R.string.users_list));
        users.put("icon", R.drawable.ic_downlink_hierarchy);
        users.put("class", UsersListDialog.class.getName());
        users.put("isDialog", true);
        users.put("requireUser", true);
        menuItems.add(users);
        // The adapter keeps this same list, so adding entries after this line would not refresh
        // the grid without notifying it.
        menuGrid.setAdapter(new MenuAdapter(menuItems));

        // Only SMS mode needs incoming messages. The receiver picks balance replies and shows
        // other texts from the filtered senders.
        if (prefs.getString("send_using", "").equals("sms")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, filter);
        }

        // Demo mode shows the shared HTML app notice as plain text. Newlines become two spaces so
        // the whole notice fits the single-line marquee.
        if (prefs.getString("send_using", "").equals("demo")) {
            userNameView.setText(getString(R.string.app_name));
            String str = Html.fromHtml(prefs.getString("app_notice", ""))
                    .toString()
                    .replace("\n", "  ");
            noticeView.setText(str);
        } else {
            userNameView.setText(prefs.getString("userName", getString(R.string.app_name)));
            noticeView.setText(prefs.getString("user_notice", ""));
        }

        if (!prefs.getString("send_using", "").equals("demo")) {
            // Maps the stored level code to a label: "1" to Parent through "6" to Retailor. An
            // unknown or empty code shows Demo when there is no login number and hides the label
            // otherwise.
            switch (prefs.getString("user_level", "")) {
                case "1":
                    userLevelView.setText("Parent");
                    break;
                case "2":
                    userLevelView.setText("Sub Admin");
                    break;
                case "3":
                    userLevelView.setText("House");
                    break;
                case "4":
                    userLevelView.setText("DGM");
                    break;
                case "5":
                    userLevelView.setText("Dealer");
                    break;
                case "6":
                    userLevelView.setText("Retailor");
                    break;
                default:
                    if (loginNumber.isEmpty()) {
                        userLevelView.setText("Demo");
                    } else {
                        userLevelView.setVisibility(View.GONE);
                    }
                    break;
            }
        } else {
            userLevelView.setText("Demo");
        }
        // Parsing the saved message JSON can be slow, so it happens off the UI thread.
        new Thread(() -> {
            loadMessages();
        }).start();
    }

    // Casts to LaunchActivity. fetchConfig only calls it after checking the activity's type, and
    // on the UI thread.
    private static void updateUserNotice(Activity activity, SharedPreferences prefs) {
        ((LaunchActivity) activity).noticeView.setText(prefs.getString("user_notice", ""));
    }

    // Downloads two JSON documents from the configured database URL: config.json and userapp.json.
    // Values are copied into three preference files, and the screen is refreshed where this is a
    // LaunchActivity. Any failure while downloading or parsing retries the whole fetch. Missing
    // keys inside the groups below are swallowed and never cause a retry.
    private static void fetchConfig(Activity activity, int delay, boolean reupdateUserApp) {
        SharedPreferences prefs, mobileRechargePrefs, agentMenuPrefs;
        JSONObject json2;
        try {
            prefs = activity.getSharedPreferences("pref", MODE_PRIVATE);
            mobileRechargePrefs = activity.getSharedPreferences("mobile_recharge_data", MODE_PRIVATE);
            agentMenuPrefs = activity.getSharedPreferences("agent_menu_data", MODE_PRIVATE);
            // The sleep is the retry back-off. The first call uses 0, and failures then wait 1000,
            // 2000, 3000 ms and so on before each new attempt.
            Thread.sleep(delay);
            String requestUrl = activity.getString(R.string.firebase_database_url) + "/config/config.json";
            String requestUrl2 = activity.getString(R.string.firebase_database_url) + "/config/userapp.json";

            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get().build();
            Request request2 = new Request.Builder()
                    .url(requestUrl2)
                    .get()
                    .build();
            // Both requests run one after the other, and both must succeed. A failure of either
            // throws and ends in the retry branch.
            Response response = new OkHttpClient().newCall(request).execute();
            Response response2 = new OkHttpClient().newCall(request2).execute();
            if (!response.isSuccessful() || !response2.isSuccessful()) {
                throw new IOException("Connection Error!");
            }
            String responseText = Objects.requireNonNull(response.body()).string();
            JSONObject json = new JSONObject(responseText);
            String responseText2 = Objects.requireNonNull(response2.body()).string();
            json2 = new JSONObject(responseText2);
            if (json.length() != 0) {
                // Keys are stored in small groups, each with its own try. A missing key skips the
                // rest of its group only: if gpPower and blPower exist but rbPower does not, the
                // first two are saved, the last three are not, and the later groups still run.
                try {
                    prefs.edit().putString("sms_number", json.getString("sms_number")).apply();
                    prefs.edit().putString("app_notice", json.getString("app_notice")).apply();

                    if (activity instanceof LaunchActivity &&
                            !prefs.getString("app_notice", "").equals(json.getString("app_notice"))) {
                        ((LaunchActivity) activity).showNoticeDialog();
                    }
                } catch (Exception ignored) {
                }
                try {
                    // When the config has no inbox_filter, the SMS number becomes the filter. The
                    // SMS receiver then only handles texts from that sender.
                    prefs.edit().putString("inbox_filter", json.has("inbox_filter") ?
                            json.getString("inbox_filter") : json.getString("sms_number")).apply();
                    prefs.edit().putString("helplineNumber", json.getString("helplineNumber")).apply();
                } catch (Exception ignored) {
                }
                try {
                    mobileRechargePrefs.edit().putString("gpPower", json.getString("gpPower")).apply();
                    mobileRechargePrefs.edit().putString("blPower", json.getString("blPower")).apply();
                    mobileRechargePrefs.edit().putString("rbPower", json.getString("rbPower")).apply();
                    mobileRechargePrefs.edit().putString("atPower", json.getString("atPower")).apply();
                    mobileRechargePrefs.edit().putString("ttPower", json.getString("ttPower")).apply();
                } catch (Exception ignored) {
                }
                try {
                    mobileRechargePrefs.edit().putString("gpProblem", json.getString("gpProblem")).apply();
                    mobileRechargePrefs.edit().putString("blProblem", json.getString("blProblem")).apply();
                    mobileRechargePrefs.edit().putString("rbProblem", json.getString("rbProblem")).apply();
                    mobileRechargePrefs.edit().putString("atProblem", json.getString("atProblem")).apply();
                    mobileRechargePrefs.edit().putString("ttProblem", json.getString("ttProblem")).apply();
                } catch (Exception ignored) {
                }
                // Each level has its own notice key: level "5" reads notice5. Without a stored
                // level no notice is picked.
                if (!prefs.getString("user_level", "").equals("")) {
                    try {
                        prefs.edit().putString("user_notice",
                                json.getString("notice" + prefs.getString("user_level", ""))).apply();
                        // In demo mode the method returns here, so the agent, charge and banner
                        // values and the whole userapp document are not processed on this run.
                        if (prefs.getString("send_using", "").equals("demo")) {
                            return;
                        }
                        if (activity instanceof LaunchActivity) {
                            activity.runOnUiThread(() -> updateUserNotice(activity, prefs));
                        }
                    } catch (Exception ignored) {
                    }
                }
                try {
                    agentMenuPrefs.edit().putString("bkash_agent", json.getString("bkash_agent")).apply();
                    agentMenuPrefs.edit().putString("rocket_agent", json.getString("rocket_agent")).apply();
                    agentMenuPrefs.edit().putString("nagad_agent", json.getString("nagad_agent")).apply();
                    agentMenuPrefs.edit().putString("upay_agent", json.getString("upay_agent")).apply();
                } catch (Exception ignored) {
                }
                try {
                    prefs.edit().putString("stockBal", json.getString("stockBal")).apply();
                    prefs.edit().putString("ftCharge", json.getString("ftCharge")).apply();
                    prefs.edit().putString("regCharge", json.getString("regCharge")).apply();
                } catch (Exception ignored) {
                }
                // Banner image addresses and links are stored as comma-separated strings.
                // showBanners splits them and pairs them by position.
                if (json.has("bannerData")) {
                    prefs.edit().putString("bannerData", json.getString("bannerData")).apply();
                    if (json.has("bannerLinks")) {
                        prefs.edit().putString("bannerLinks", json.getString("bannerLinks")).apply();
                    }
                    if (activity instanceof LaunchActivity) {
                        activity.runOnUiThread(((LaunchActivity) activity)::showBanners);
                    }
                }
            }
            // An empty userapp document leaves every service flag and contact value as previously
            // stored.
            if (json2.length() == 0) return;
        } catch (Exception e) {
            e.printStackTrace();
            if (reupdateUserApp) {
                PermissionHelper.showToast(activity, "Failed to load data. Aggressively retrying. Please check your internet.");
            }
            // Retry with a delay that grows by one second per attempt.
            fetchConfigAsync(activity, false, delay + 1000);
            return;
        }
        try {
            // Each service flag is normalised to "true" or "false" text, with the default
            // described on putServiceFlag.
            putServiceFlag(json2, "gpService", prefs);
            putServiceFlag(json2, "blService", prefs);
            putServiceFlag(json2, "rbService", prefs);
            putServiceFlag(json2, "atService", prefs);
            putServiceFlag(json2, "ttService", prefs);
            putServiceFlag(json2, "skService", prefs);
            putServiceFlag(json2, "bkService", prefs);
            putServiceFlag(json2, "ngService", prefs);
            putServiceFlag(json2, "rkService", prefs);
            // Only a LaunchActivity posts the notification, and showNotification drops a body
            // equal to the last one shown.
            if (json2.has("notification") && activity instanceof LaunchActivity) {
                showNotification(activity, json2.getString("notification"), prefs);
            }

            // These three share one try, so a missing whatsappNumber also leaves tgNumber and
            // helpImgs unchanged.
            prefs.edit().putString("whatsappNumber", json2.getString("whatsappNumber")).apply();
            prefs.edit().putString("tgNumber", json2.getString("tgNumber")).apply();
            prefs.edit().putString("helpImgs", json2.getString("helpImgs")).apply();
        } catch (Exception ignored) {
        }
    }

    private void openInbox(View v) {
        startActivity(new Intent(this, InboxActivity.class));
    }

    private void openSettings(View v) {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    // The dialog's message view exists only once the dialog is shown. This runs from the show
    // listener and adds the picture beside the message.
    private static void addDialogView(AlertDialog dialog, ImageView imageView, DialogInterface dialogInterface) {
        ((ViewGroup) dialog.findViewById(android.R.id.message).getParent()).addView(imageView);
    }

    // Shows the profile picture at full size with the name and level text. Its buttons pick a new
    // picture through the launcher, dismiss, or reset to the default icon.
    private void showPictureDialog(ActivityResultLauncher<Intent> launcher, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(userNameView.getText().toString());
        builder.setMessage(userLevelView.getText().toString());
        ImageView profileView = new ImageView(this);
        loadProfilePicture(this, profileView);
        builder.setPositiveButton("Change Picture", (dialog, which) ->
                onChangePictureClick(launcher, dialog, which));
        builder.setNegativeButton("Dismiss", null);
        builder.setNeutralButton("Reset", this::onResetPictureClick);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((dialogInterface) -> addDialogView(dialog, profileView, dialogInterface));
        dialog.show();
    }

    // Must be called on the UI thread, because it shows a toast. fetchBalance posts it there.
    private void showConnectionError(Exception e) {
        PermissionHelper.showToast(LaunchActivity.this, "Internet connection error! " + e.getLocalizedMessage());
    }

    // Runs on a worker thread. The raw JSON value at the user's balance path gets " BDT" appended:
    // a body of 250 becomes "250 BDT".
    private void fetchBalance() {
        try {
            String requestUrl = getString(R.string.firebase_database_url) +
                    "/usersList/" + loginNumber + "/balance.json";
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Connection Error!");
            }
            String responseText = Objects.requireNonNull(response.body()).string() + " BDT";
            // The text is updated only while the request is still pending. If the 15-second
            // timeout already restored the prompt, a late answer is dropped.
            runOnUiThread(() -> {
                if (balanceView.getText().toString().equals(getString(R.string.requesting))) {
                    balanceView.setText(responseText);
                    balanceView.clearAnimation();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> showConnectionError(e));
        }
    }

    // Starts a balance request only from the idle prompt. While one is pending, or a balance is on
    // show, taps get a too-fast warning until BalanceTimeout restores the prompt. Online mode
    // reads the balance over HTTP, SMS mode texts a code and waits for the receiver to match the
    // reply.
    private void onBalanceClick(View view) {
        if (!balanceView.getText().toString().equals(getString(R.string.tap_for_balance))) {
            PermissionHelper.showToast(getApplicationContext(), getString(R.string.too_fast_warning));
            return;
        }
        if (prefs.getString("send_using", "").equals("demo")) {
            PermissionHelper.showToast(getApplicationContext(), "Demo!!!");
            return;
        }
        if (loginNumber.isEmpty()) {
            PermissionHelper.showToast(LaunchActivity.this, "Session timeout. Please login again!");
            return;
        }
        String appMethod = prefs.getString("send_using", "");
        if (appMethod.equals("online")) {
            balanceView.setText(R.string.requesting);
            startBlink(balanceView);
            new Thread(this::fetchBalance).start();
        } else if (appMethod.equals("sms")) {
            // Without SEND_SMS the method asks for the permissions and returns before scheduling a
            // timeout. The user taps again once permission is granted.
            if (!PermissionHelper.hasPermission(this, Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_PHONE_STATE
                }, 10);
                return;
            }
            balanceView.setText(R.string.requesting);
            startBlink(balanceView);
            sendSms(this, BalanceSmsCodes.Balance_Code.getCode());
        }
        // Every path that reaches here gets a reset after 15000 ms, whatever the mode. The timer
        // thread hands the work to the UI thread through BalanceTimeout.
        balanceTimer.schedule(new BalanceTimeout(LaunchActivity.this), 15000);
    }

    // Tapping toggles the notice between the one-line marquee and the full text. Multi-line text
    // collapses to a single line with an arrow; single-line text expands with no arrow.
    private void updateNoticeScroll(View v) {
        noticeView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                (noticeView.getLineCount() != 1) ? ContextCompat.getDrawable(this,
                        R.drawable.ic_round_navigate_next_24) : null,
                null);
        noticeView.setSingleLine(noticeView.getLineCount() != 1);
    }

    // Looks up the tapped entry's class by name. Entries needing a user are refused without a
    // login. Plain entries start as activities, and dialog entries are built with the arguments
    // each dialog expects.
    private void onMenuItemClick(AdapterView parentAdapter, View view, int position, long id) {
        MenuAdapter menuAdapter = (MenuAdapter) menuGrid.getAdapter();
        HashMap<String, Object> menuItemData = menuAdapter.getItem(position);
        try {
            Class<?> dialogClass = Class.forName(Objects.requireNonNull(menuItemData.get("class"))
                    .toString());
            if (menuAdapter.requiresUser(position) && (!loggedIn || loginNumber.isEmpty() || loginData.isEmpty())) {
                PermissionHelper.showToast(LaunchActivity.this, "User Login Required to access!");
                return;
            }
            // SINGLE_TOP stops a second tap from stacking another copy when that activity is
            // already on top.
            if (!menuAdapter.isDialogItem(position)) {
                startActivity(new Intent(this, dialogClass)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return;
            }
            Bundle args = new Bundle();
            androidx.fragment.app.DialogFragment dialogFragment;

            // The statement flag is passed on only when the menu entry carries the statement key.
            // The bottom-bar history button opens the same dialog without it.
            if (StatementDialog.class.equals(dialogClass)) {
                dialogFragment = new StatementDialog();
                args.putString("number", loginNumber);
                if (menuItemData.containsKey("statement")) {
                    args.putBoolean("statement", true);
                }
            } else if (CheckOffersDialog.class.equals(dialogClass)) {
                dialogFragment = new CheckOffersDialog();
                args.putBoolean("home", true);
            } else if (RegisterDialog.class.equals(dialogClass)) {
                dialogFragment = new RegisterDialog();
                args.putString("parent", loginNumber);
            } else if (TransferDialog.class.equals(dialogClass)) {
                dialogFragment = new TransferDialog();
                args.putString("parent", loginNumber);
            } else if (UsersListDialog.class.equals(dialogClass)) {
                dialogFragment = new UsersListDialog();
                args.putString("parent", loginNumber);
            } else {
                return;
            }
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "");
        } catch (ClassNotFoundException e) {
            PermissionHelper.showToast(this, e.getMessage());
        }
    }

    // Demo mode has no account, so the history button does nothing there.
    private void openStatements(View v) {
        if (prefs.getString("send_using", "").equals("demo")) {
            return;
        }
        StatementDialog dialogFragment = new StatementDialog();
        Bundle args = new Bundle();
        args.putString("number", loginNumber);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    private void openHelpLine(View v) {
        startActivity(new Intent(this, HelpActivity.class));
    }

    // The video list fills in the background after start-up or socket connect. Until then, and
    // after a failed download, the user is asked to try later.
    private void openVideos(View v) {
        if (videoList.isEmpty()) {
            PermissionHelper.showToast(getApplicationContext(), "Loading Data!! Please Try Again After Sometimes.");
        } else {
            new VideosDialog().show(getSupportFragmentManager(), "");
        }
    }

    private void openAboutUs(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://vendor.example")));
    }

    private void openAddBalance(View v) {
        new AddBalanceDialog().show(getSupportFragmentManager(), "");
    }

    // Stores the file system path resolved from the picked content address. A path that cannot be
    // resolved falls back to the error toast.
    private void onPictureResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        try {
            prefs.edit().putString("profilePicture",
                    FilePathUtils.getPath(getApplicationContext(), data.getData()))
                    .apply();
            loadProfilePicture(this, profileImage);
        } catch (Exception e) {
            PermissionHelper.showToast(getApplicationContext(), "Something Went Wrong! Please Try Again");
        }
    }

    // The picker launches even when the storage permission is still being requested.
    // onPictureResult then deals with whatever comes back.
    private void onChangePictureClick(ActivityResultLauncher<Intent> launcher, DialogInterface dialog,
                                      int which) {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
        launcher.launch(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").putExtra(Intent.EXTRA_LOCAL_ONLY, true));
    }

    // An empty path makes loadProfilePicture fall back to the built-in profile icon.
    private void onResetPictureClick(DialogInterface dialog, int which) {
        prefs.edit().putString("profilePicture", "").apply();
        loadProfilePicture(this, profileImage);
    }

    // Fills the shared message list from the saved JSON. Demo mode and an empty store leave the
    // current list as it is.
    private void loadMessages() {
        if (prefs.getString("send_using", "").equals("demo")) {
            return;
        }
        if (messagesPrefs.getString("messages", "").isEmpty()) {
            return;
        }
        messages = (ArrayList<HashMap<String, Object>>) new Gson().fromJson(
                messagesPrefs.getString("messages", ""),
                new LoadMessagesToken(LaunchActivity.this).getType());
    }

    // Runs on a worker thread. Any failure is only logged and leaves videoList as it was, so
    // openVideos keeps reporting that data is loading.
    private static void loadVideoList() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://vendor.example/raw/youtube_list_data.json")
                .build();
        try {
            Response response = client.newCall(request).execute();
            videoList = (ArrayList<HashMap<String, Object>>) new Gson().fromJson(
                    Objects.requireNonNull(response.body()).string(),
                    new VideoListToken().getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stores the downloaded map before checking the activity, so later screens can reuse it. The
    // button is refreshed only when both label and content exist.
    private static void loadDynamicButton(LaunchActivity activity) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://vendor.example/raw/dt_dynamic_button/data.json")
                .build();
        try {
            Response response = client.newCall(request).execute();
            dynamicButtonData = (HashMap<String, Object>) new Gson().fromJson(
                    Objects.requireNonNull(response.body()).string(),
                    new DynamicButtonToken().getType());
            if (activity == null) {
                return;
            }
            if (dynamicButtonData.containsKey("label") && dynamicButtonData.containsKey("content")) {
                activity.scheduleDynamicButtonUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows a message body in the app's custom chat-style toast.
    private void showStyledToast(String text) {
        PermissionHelper.showCustomToast(getApplicationContext(), text,
                Color.BLACK, 14, Color.WHITE,
                22, PermissionHelper.defaultToastStyle,
                R.drawable.ic_chat_black);
    }

    // Synchronized because each incoming message is saved from its own thread. Every call re-reads
    // the whole stored list, appends one entry and writes it back. commit writes synchronously, so
    // the next waiting call reads the updated list.
    private synchronized void saveMessage(long timestamp, String body, String address) {
        HashMap<String, Object> messageData = new HashMap<>();
        messageData.put("message_date", formatTime(timestamp));
        messageData.put("message_body", body);
        messageData.put("message_address", address);
        if (messagesPrefs.getString("messages", "").isEmpty()) {
            messages = new ArrayList<>();
        } else {
            messages = (ArrayList<HashMap<String, Object>>) new Gson().fromJson(
                    messagesPrefs.getString("messages", ""),
                    new SaveMessagesToken(LaunchActivity.this)
                            .getType());
        }
        messages.add(messageData);
        messagesPrefs.edit().putString("messages", new Gson().toJson(messages))
                .commit();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    // Opens the banner's link with whatever app handles a view intent for that address.
    private void openBannerLink(BaseSlide banner, DialogInterface dialog, int which) {
        startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(banner.getBundle().getString("link"))));
    }

    private static void addBannerDialogView(AlertDialog dialog, ImageView imageView, DialogInterface dialogInterface) {
        ((ViewGroup) dialog.findViewById(android.R.id.message).getParent()).addView(imageView);
    }

    // setMessage("") makes the dialog create its message view, which addBannerDialogView needs as
    // the anchor for the image. The Open Link button exists only for banners that got a link in
    // showBanners.
    private void showBannerDialog(BaseSlide banner) {
        ImageView imageView = new ImageView(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("");
        com.bumptech.glide.Glide.with(LaunchActivity.this)
                .load(Uri.parse(banner
                        .getBundle()
                        .getString("url") + ""))
                .into(imageView);
        builder.setPositiveButton("Dismiss", (dialog, which) -> dismissDialog(dialog, which));
        if (banner.getBundle().containsKey("link")) {
            builder.setNeutralButton("Open Link",
                    (dialog, which) -> openBannerLink(banner, dialog, which));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener((dialogInterface) -> addBannerDialogView(dialog, imageView, dialogInterface));
        dialog.show();
    }

    private void openDynamicButton(View v) {
        new DynamicContentDialog().show(getSupportFragmentManager(), "");
    }

    // Applies the downloaded dynamic button data on the UI thread. The label is picked by locale,
    // and the icon and home background are loaded through Glide listeners that show or hide their
    // views. Any exception hides the button.
    private void updateDynamicButton() {
        LinearLayout button = findViewById(R.id.dynamicButton);
        try {
            if (dynamicButtonData.get("label") == null ||
                    String.valueOf(dynamicButtonData.get("label")).isEmpty()) {
                button.setVisibility(View.GONE);
            } else {
                ((TextView) button.findViewById(R.id.name))
                        .setText(Objects.requireNonNull(dynamicButtonData.get(
                                !getString(R.string.locale).equals("en") ? "label-bn" : "label")).toString());
            }
            button.setOnClickListener(this::openDynamicButton);
            // A missing icon hides the button even when a label was set above.
            if (dynamicButtonData.get("icon") == null ||
                    String.valueOf(dynamicButtonData.get("icon")).isEmpty()) {
                button.setVisibility(View.GONE);
            } else {
                com.bumptech.glide.Glide.with(LaunchActivity.this)
                        .load(Uri.parse(Objects.requireNonNull(dynamicButtonData.get("icon")).toString()))
                        .listener(new DynamicLayoutListener(LaunchActivity.this, button))
                        .into((ImageView) button.findViewById(R.id.icon));
            }
            ImageView backgroundImage = findViewById(R.id.dynamicBackgroundImage);
            // Light mode uses home-background and any other mode home-background-dark. When the
            // matching key is missing or empty, the background view is not touched.
            if ((getString(R.string.mode).equals("light") &&
                    dynamicButtonData.containsKey("home-background") &&
                    !String.valueOf(dynamicButtonData.get("home-background")).isEmpty()) ||
                    (!getString(R.string.mode).equals("light") &&
                            dynamicButtonData.containsKey("home-background-dark") &&
                            !String.valueOf(dynamicButtonData.get("home-background-dark")).isEmpty())) {
                com.bumptech.glide.Glide.with(LaunchActivity.this)
                        .load(Uri.parse(Objects.requireNonNull(
                                dynamicButtonData.get(getString(R.string.mode).equals("light") ?
                                        "home-background" : "home-background-dark"))
                                .toString()))
                        .listener(new DynamicBackgroundListener(LaunchActivity.this, backgroundImage))
                        .into(backgroundImage);
            }

        } catch (Exception e) {
            button.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    private static void dismissAlert(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    // Runs on the UI thread with the socket's first argument as JSON text. Only payloads with an
    // _id and type SERVER are handled. Any other payload, or one lacking type or body, is ignored
    // or ends in the error toast.
    private void handleServerMessage(Object[] args) {
        JSONObject data;
        try {
            data = new JSONObject(args[0].toString());
            if (!data.has("_id") ||
                    !data.getString("type").equals("SERVER")) {
                return;
            }
            long timestamp = System.currentTimeMillis();
            // The timestamp may arrive as a Double or a Long. Anything else, including a missing
            // value, falls back to the current time.
            if (data.get("timestamp") instanceof Double) {
                timestamp = ((Double) Objects.requireNonNull(data.get("timestamp"))).longValue();
            } else if (data.get("timestamp") instanceof Long) {
                timestamp = (long) data.get("timestamp");
            }
            showServerMessage("Server Online Message", data.getString("body"), timestamp);
            // This runs on the UI thread: the acknowledgement, with its retries, goes to a worker.
            String id = data.getString("_id");
            new Thread(() -> acknowledgeMessage(id)).start();
        } catch (JSONException e) {
            e.printStackTrace();
            PermissionHelper.showToast(LaunchActivity.this, "Error receiving message. " + e.getLocalizedMessage());
        }
    }

    // Socket listeners run on the socket's own thread, so the handling moves to the UI thread.
    private void postServerMessage(Object[] args) {
        runOnUiThread(() -> handleServerMessage(args));
    }

    // Bound to the project's reload-configs event: it refetches the remote config at once, with
    // the failure toast on.
    private void onReconnect(Object[] args) {
        fetchConfigAsync(LaunchActivity.this, true, 0);
    }

    // Runs on every connect and reconnect. It catches up on server messages missed while offline,
    // refreshes config, and reloads videos and the dynamic button.
    private void onConnect(Object[] args) {
        socketConnected = true;
        loadServerMessages();
        fetchConfigAsync(LaunchActivity.this, true, 0);
        startBackgroundLoads(LaunchActivity.this);
    }

    private static void onDisconnect(Object[] args) {
        socketConnected = false;
    }

    // Falls back to the built-in icon when no path is stored or the file is gone. Otherwise it
    // sets the image from the file and also loads it through Glide, which uses the same icon if
    // decoding fails.
    public static void loadProfilePicture(Context context, ImageView imageView) {
        if (prefs.getString("profilePicture", "").isEmpty() ||
                !new File(prefs.getString("profilePicture", "")).exists()) {
            imageView.setImageResource(R.drawable.ic_user_profile);
            return;
        }
        imageView.setImageURI(Uri.fromFile((new File(prefs
                .getString("profilePicture", "")))));
        com.bumptech.glide.Glide.with(context)
                .load(new File(prefs.getString("profilePicture", "")))
                .error(ContextCompat.getDrawable(context, R.drawable.ic_user_profile))
                .into(imageView);
        imageView.invalidate();
    }

    // Each download gets its own thread, since both make blocking HTTP calls.
    public static void startBackgroundLoads(LaunchActivity activity) {
        new Thread(LaunchActivity::loadVideoList).start();
        new Thread(() -> loadDynamicButton(activity)).start();
    }

    // Fetches messages queued for this user, built as server URL / project id / messageManager /
    // SERVER with target set to the login number. It runs asynchronously, and callbacks arrive on
    // OkHttp's worker threads.
    private void loadServerMessages() {
        if (loginNumber.isEmpty()) {
            return;
        }
        HttpUrl serverUrl = HttpUrl.parse(SamApplication.getServerUrl());
        HttpUrl.Builder urlBuilder = Objects.requireNonNull(serverUrl).newBuilder();
        urlBuilder.addPathSegment(getString(R.string.project_id));
        urlBuilder.addPathSegment("messageManager");
        urlBuilder.addPathSegment("SERVER");
        urlBuilder.addQueryParameter("target", loginNumber);
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        Request request = builder.build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    PermissionHelper.showToast(LaunchActivity.this, "Failure loading messages. Error: " + response.message());
                }
                ArrayList<HashMap> messages;
                try {
                    String responseText = Objects.requireNonNull(response.body()).string();
                    messages = (ArrayList<HashMap>) new Gson().fromJson(responseText,
                            new TypeToken<ArrayList<HashMap<String, ?>>>() {
                            }.getType());
                    // Only SERVER messages addressed to this login are shown. Each is then deleted
                    // on the server, blocking this callback thread through the retry policy.
                    for (HashMap<String, Object> message : messages) {
                        String id = Objects.requireNonNull(message.get("_id")).toString();
                        long timestamp = System.currentTimeMillis();
                        if (message.get("timestamp") instanceof Double) {
                            timestamp = ((Double) Objects.requireNonNull(message.get("timestamp"))).longValue();
                        } else if (message.get("timestamp") instanceof Long) {
                            timestamp = (long) message.get("timestamp");
                        }
                        if (!"SERVER".equals(message.get("type")) ||
                                !loginNumber.equals(message.get("target"))) {
                            continue;
                        }
                        showServerMessage("Server Online Message",
                                Objects.requireNonNull(message.get("body")).toString(), timestamp);
                        acknowledgeMessage(id);
                    }
                } catch (Exception e) {
                    PermissionHelper.showToast(LaunchActivity.this, "Failure loading messages. Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                PermissionHelper.showToast(LaunchActivity.this, "Failure loading messages. Error: " + e.getLocalizedMessage());
            }
        });
    }

    // A flag missing from the config counts as enabled.
    private static void putServiceFlag(JSONObject json, String flag, SharedPreferences prefs) {
        // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" is stored as
        // "true" and "yes" or "1" as "false". A missing key counts as enabled.
        try {
            if (json.has(flag)) {
                prefs.edit().putString(flag,
                        String.valueOf(Boolean.valueOf(json.getString(flag))).toLowerCase())
                        .apply();
            } else {
                prefs.edit().putString(flag, "true").apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Reconnects when the socket reports itself disconnected or the flag says so. Does nothing
    // before connectSocket has created a socket.
    private static void ensureSocketConnected() {
        if (socket == null) {
            return;
        }
        if (!socket.connected() || !socketConnected) {
            socket.connect();
        }
    }

    // Posts a USER message for the logged-in number to the project's messageManager. It returns
    // false without a login, while the socket flag is false, or on an I/O error.
    public static boolean sendUserMessage(String body, HashMap<String, Object> payload) {
        if (!loggedIn || loginNumber.equals("")) {
            return false;
        }
        if (!socketConnected) {
            PermissionHelper.showToast(SamApplication.getAppContext(), "No internet connection! Please try again.");
            ensureSocketConnected();
            return false;
        }
        // Removing the dashes leaves 32 hex characters, and dropping the first 8 gives a
        // 24-character id.
        String id = UUID.randomUUID().toString().replace("-", "").substring(8);
        HashMap<String, Object> data = new HashMap<>();
        data.put("_id", id);
        data.put("target", loginNumber);
        data.put("body", body.trim());
        data.put("timestamp", System.currentTimeMillis());
        data.put("type", "USER");
        if (payload != null) {
            // Payload entries are added last, so a payload key such as type or body replaces the
            // value set above.
            data.putAll(payload);
        }

        // One-second connect and write limits make the caller fail quickly rather than block on a
        // slow network.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(SamApplication.getServerUrl() + SamApplication.getAppContext()
                        .getString(R.string.project_id) + "/messageManager")
                .post(RequestBody.create(new Gson().toJson(data),
                        MediaType.parse("application/json")));
        try {
            Request postRequest = requestBuilder.build();
            // Any HTTP status, error codes included, counts as sent. Only an exception makes the
            // method return false.
            client.newCall(postRequest).execute().close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Deletes a delivered message on the server so it is not sent again. The call blocks through
    // the retry policy, so callers run it off the UI thread.
    private static void acknowledgeMessage(String id) {
        FailsafeExecutor<Response> retryHandler = Failsafe.with(retryPolicy);
        HttpUrl serverUrl = HttpUrl.parse(SamApplication.getServerUrl());
        HttpUrl.Builder urlBuilder = Objects.requireNonNull(serverUrl).newBuilder();
        urlBuilder.addPathSegment(SamApplication.getAppContext().getString(R.string.project_id));
        urlBuilder.addPathSegment("messageManager");
        urlBuilder.addPathSegment(id);
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).delete();
        try {
            FailsafeCall.with(retryHandler)
                    .compose(httpClient.newCall(builder.build()))
                    .execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Sends the text to the configured SMS number. Without SEND_SMS it asks for permission and
    // returns false. A message that is empty, longer than 100 characters, or has no number
    // configured is not sent.
    public static boolean sendSms(Activity activity, String message) {
        if (!(PermissionHelper.hasPermission(activity, Manifest.permission.SEND_SMS))) {
            PermissionHelper.requestPermissions(activity, new String[]{
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_SMS
            }, 0);
            return false;
        }
        if (message.length() <= 100 && !message.isEmpty()) {
            if (prefs.getString("sms_number", "").isEmpty()) {
                return false;
            }
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(
                    prefs.getString("sms_number", ""),
                    null, message.trim(), null, null);
            return true;
        }
        return false;
    }

    // Lets the background download thread hand the button update to the UI thread.
    private void scheduleDynamicButtonUpdate() {
        runOnUiThread(this::updateDynamicButton);
    }

    // Fades the text from invisible to visible over 300 ms and back, endlessly. The blink ends
    // only when clearAnimation is called on a balance answer or timeout.
    public static void startBlink(TextView textView) {
        final Animation animation = new AlphaAnimation(0f, 1);
        animation.setDuration(300);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        textView.startAnimation(animation);
    }

    // Shows the HTML app notice in a dialog that can only be closed with its own button. Links in
    // the notice are clickable. An empty notice shows nothing.
    public void showNoticeDialog() {
        if (prefs.getString("app_notice", "").isEmpty()) return;
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(LaunchActivity.this).create();
            alertDialog.setCancelable(false);
            PermissionHelper.styleDialog(alertDialog);
            LayoutInflater layoutInflater = getLayoutInflater();
            View customLayout = layoutInflater.inflate(R.layout.notice, null);
            customLayout.findViewById(R.id.dismissButton)
                    .setOnClickListener((v) -> dismissAlert(alertDialog, v));
            TextView body = customLayout.findViewById(R.id.content);
            body.setText(Html.fromHtml(prefs.getString("app_notice", "")));
            body.setMovementMethod(LinkMovementMethod.getInstance());
            alertDialog.setView(customLayout);
            alertDialog.show();
        } catch (Exception e) {
            PermissionHelper.showToast(getApplicationContext(), e.toString());
        }
    }

    // Theme, language and font size are applied before super.onCreate so that the layout inflated
    // by setContentView uses them.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyLanguage(this, ActivityThemeHelper.loadLanguage(this));
        ActivityThemeHelper.applyFontSize(this, ActivityThemeHelper.loadFontSize(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_v4);
        // prefs must be set before bindViews and setupMenu, which read it directly or through
        // static helpers.
        prefs = getSharedPreferences("pref", MODE_PRIVATE);
        messagesPrefs = getSharedPreferences("online_messages", MODE_PRIVATE);
        loginNumber = prefs.getString("login_number", "");
        if (prefs.getString("send_using", "").equals("demo")) {
            loginNumber = "";
        }
        bindViews();
        setupMenu();
        showNoticeDialog();
        showBanners();
        loadProfilePicture(this, profileImage);
        // Data left by an earlier instance is shown at once. Otherwise the video list and dynamic
        // button are downloaded in the background.
        if (dynamicButtonData.containsKey("label") && dynamicButtonData.containsKey("content")) {
            scheduleDynamicButtonUpdate();
        } else {
            startBackgroundLoads(this);
        }
        connectSocket();
    }

    // The timer is cancelled so that no pending timeout touches a dead screen. The socket calls
    // sit in a try because the socket may never have been created, and unregistering fails when
    // SMS mode never registered the receiver.
    @Override
    public void onDestroy() {
        super.onDestroy();
        balanceTimer.cancel();
        try {
            socket.disconnect();
            socket.off();
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
        }
    }

    // Coming back to the screen restores a socket that dropped while the screen was in the
    // background.
    @Override
    protected void onStart() {
        super.onStart();
        ensureSocketConnected();
    }

    // Empty bodies are ignored. The toast goes to the UI thread, and the save runs on its own
    // thread, where the title is stored as the message address.
    @SuppressLint("ApplySharedPref")
    public void showServerMessage(String title, String body, long time) {
        if (body.isEmpty()) {
            return;
        }
        runOnUiThread(() -> showStyledToast(body));
        new Thread(() -> saveMessage(time, body, title)).start();
    }

    // Builds a slider in the banner card from the stored comma-separated image addresses. Each
    // slide keeps its address in its bundle and, when one exists, the link at the same position.
    // Tapping a slide opens showBannerDialog.
    public void showBanners() {
        if (prefs.getString("bannerData", "").isEmpty()) return;
        try {
            ArrayList<String> bannerData = new ArrayList<>(Arrays
                    .asList(prefs.getString("bannerData", "").split(",")));
            ArrayList<String> bannerLinks = new ArrayList<>(Arrays.asList(prefs.getString("bannerLinks", "").split(",")));
            bannerCard.setVisibility(View.VISIBLE);
            ImageSlider bannerSlider = new ImageSlider(this);
            bannerSlider.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            bannerCard.addView(bannerSlider);
            RequestOptions options = new RequestOptions().fitCenter();
            for (int i = 0; i < bannerData.size(); i++) {
                BaseSlide slide = new DefaultSlide(getApplicationContext());
                slide
                        .image(bannerData.get(i))
                        .setImageOptions(options)
                        .setLoadingIndicator(true)
                        .setOnSlideClickListener(this::showBannerDialog);
                slide.setBundle(new Bundle());
                slide.getBundle().putString("url", bannerData.get(i));
                // Links are matched by position and may be fewer than images. With images "a,b,c"
                // and links "x,,null", only the first slide gets a link.
                if (bannerLinks.size() > i && bannerLinks.get(i) != null
                        && !bannerLinks.get(i).isEmpty() &&
                        !bannerLinks.get(i).equals("null")) {
                    slide.getBundle().putString("link", bannerLinks.get(i));
                }
                bannerSlider.addSlide(slide);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PermissionHelper.showToast(getApplicationContext(), "Banner Data Loading Failed \n" + e);
        }
    }

    // Grid adapter over the menu entry maps. isDialogItem and requiresUser test only whether a key
    // is present, never its value.
    public class MenuAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> items;

        public MenuAdapter(ArrayList<HashMap<String, Object>> items) {
            this.items = items;
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return items.get(position);
        }

        public boolean isDialogItem(int position) {
            return items.get(position).containsKey("isDialog");
        }

        public boolean requiresUser(int position) {
            return items.get(position).containsKey("requireUser");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView when given one. The icon value is a drawable resource id, which
         * Glide loads directly.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.launch_menu_view_v4, parent, false);
            }
            ImageView icon = convertView.findViewById(R.id.icon);
            TextView name = convertView.findViewById(R.id.name);
            name.setText(Objects.requireNonNull(items.get(position).get("name")).toString());
            com.bumptech.glide.Glide.with(getApplicationContext())
                    .load(items.get(position).get("icon"))
                    .into(icon);
            return convertView;
        }
    }

    // Inner receiver bound to this screen's balance view. The system calls a dynamically
    // registered receiver on the main thread, so it can set the view's text directly.
    public class SmsReceiver extends BroadcastReceiver {
        private void showSmsToast(String str) {
            PermissionHelper.showCustomToast(getApplicationContext(), str,
                    Color.BLACK, 14, Color.WHITE, 22,
                    PermissionHelper.defaultToastStyle, R.drawable.ic_chat_black);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BaseBundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            SmsMessage sms;
            // A long SMS arrives as several PDUs. Their bodies are joined in order, and the sender
            // is read from the first one.
            Object[] pdus = (Object[]) bundle.get("pdus");
            StringBuilder str = new StringBuilder();
            for (Object pdu : pdus) {
                sms = SmsMessage.createFromPdu((byte[]) pdu);
                str.append(sms.getDisplayMessageBody());
            }
            String smsBody = str.toString();
            sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
            String smsNumber = sms.getOriginatingAddress();
            // The sender only has to appear somewhere inside the stored filter text, so one filter
            // string can hold several numbers.
            if (smsNumber == null || smsNumber.trim().isEmpty()
                    || !prefs.getString("inbox_filter", "").contains(smsNumber)) {
                return;
            }
            // A pending balance request is answered by the balance SMS.
            if (balanceView.getText().toString().equals(getString(R.string.requesting))) {
                // The start and end markers are used as regex text, not quoted. The shortest text
                // between the first start marker and the next end marker becomes the balance.
                Pattern pattern = Pattern.compile(BalanceSmsCodes.Balance_Message_Start + "(.*?)"
                        + BalanceSmsCodes.Balance_Message_End);
                Matcher matcher = pattern.matcher(smsBody);
                if (matcher.find()) {
                    balanceView.setText(Objects.requireNonNull(matcher.group(1)).concat(" BDT"));
                    balanceView.clearAnimation();
                    return;
                }
            }
            runOnUiThread(() -> showSmsToast(smsBody));
        }
    }
}
