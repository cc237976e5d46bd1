/*
 * Prepares each Robolectric test of the app. Before a test it starts StandInServer on port 8090
 * with the project id, resets the static state LaunchActivity keeps, and clears the last SMS
 * recorded by the shadow SmsManager. After a test it tears down every activity it started and then
 * stops the server. Subclasses drive screens through start, logIn and home, reach the server
 * directly through call, fake incoming SMS with smsReceived, and wait for background work with
 * await.
 */
package sam.technology.dtuserapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import sam.technology.shahalam.R;
import standin.StandInServer;

/** Starts the stand-in server for each test and resets what the app keeps in static fields. */
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;
    /**
     * Every controller made by start is kept here, so that stopServer can run each one through
     * pause, stop and destroy after the test.
     */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(8090, 443, app.getString(R.string.project_id)).start();
        // These are reset before any activity starts, so no test sees another's log-in, messages,
        // videos, dynamic button or socket flag; prefs is bound to the same "pref" file that the
        // tests edit.
        LaunchActivity.loggedIn = false;
        LaunchActivity.loginData = new HashMap<>();
        LaunchActivity.loginNumber = "";
        LaunchActivity.messages = new ArrayList<>();
        LaunchActivity.videoList = new ArrayList<>();
        LaunchActivity.dynamicButtonData = new HashMap<>();
        LaunchActivity.socketConnected = false;
        LaunchActivity.prefs = prefs();
        // Cleared so that a test checking the last sent SMS sees only its own.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void stopServer() throws Exception {
        // Activities are torn down first, and the server is stopped only after them.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Logs in on the launcher screen; gives the screen it opens, or null. */
    protected Intent logIn(String number, String pin, int sendUsing) {
        // The toast is reset first, so the wait below ends on this log-in's own toast and not on
        // an earlier one.
        ShadowToast.reset();
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_number)).setText(number);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        ((RadioButton) login.findViewById(sendUsing)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
        // Waits for either outcome: the login screen finishing on success, or any toast on
        // failure; a refused log-in starts no activity, so null is returned.
        await(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Home after a log-in of 01711111111, online or by sms, once the server's settings are in. */
    protected LaunchActivity home(String sendUsing) {
        if (sendUsing.equals("sms")) {
            // SMS mode gets the send and receive permissions granted before the log-in.
            shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        }
        logIn("01711111111", "1111", sendUsing.equals("sms") ? R.id.send_using_sms : R.id.send_using_online);
        LaunchActivity home = start(LaunchActivity.class);
        // A non-empty helpImgs preference marks the server's settings as stored, so the test
        // starts from a fully loaded home.
        await(() -> !prefs().getString("helpImgs", "").isEmpty());
        return home;
    }

    /** A request to the stand-in server; gives its answer. */
    protected static String call(String method, String path, String json) throws IOException {
        // A null json sends no body, as GET needs; any other value goes as application/json.
        Request request = new Request.Builder().url("http://127.0.0.1:8090" + path)
                .method(method, json == null ? null : RequestBody.create(json, MediaType.parse("application/json")))
                .build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** An SMS-DELIVER broadcast as the phone gives it, the text in UCS-2. */
    protected static Intent smsReceived(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The header bytes are written as given; the length byte written here is the number of
        // characters in the sender string.
        pdu.writeBytes(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F; for example 16222 becomes 16222F and then the bytes 0x61, 0x22, 0xF2.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The last byte written here is the text's length in bytes, two per character in UTF-16BE,
        // so a 20-character body gives 40.
        pdu.writeBytes(new byte[]{0, 8, 0x62, 0x21, 0x51, 0x01, 0, 0, 0, (byte) text.length});
        pdu.writeBytes(text);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
    }

    /** The text of the latest toast, plain or with a custom view. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A custom toast view is read as a ViewGroup whose second child is the TextView; any other
        // layout would not match this.
        if (toast.getView() instanceof ViewGroup) {
            return ((TextView) ((ViewGroup) toast.getView()).getChildAt(1)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void await(BooleanSupplier condition) {
        // Gives up with an AssertionError after 25 seconds. Each round idles the main looper
        // before checking, so a condition already met by queued UI work returns at once; otherwise
        // it sleeps 25 ms and tries again.
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers every query to the authority with the cursor, as the phone's SMS or contacts provider. */
    protected static void serveCursor(String authority, Cursor cursor) {
        // Registering replaces whatever provider the authority had; every query ignores its
        // arguments and returns the same cursor object, not a fresh one.
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return cursor; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }
}
