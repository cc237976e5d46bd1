/*
 * Collects a number, a PIN and a send mode. Demo mode opens the home screen straight away; the
 * other modes fetch the user's record on a background thread and compare PINs. logIn runs on the
 * main thread and hands the network read to checkUser. On success, checkUser saves the profile
 * fields to the pref preferences file, fills LaunchActivity's static login state and returns to
 * the main thread to open home. Every failure ends in a toast and leaves this screen open.
 */
package sam.technology.dtuserapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;

import sam.technology.shahalam.R;

import ui.DatabaseReader;
import ui.PermissionHelper;

/**
 * The launcher. Online and sms log-ins check the number and PIN against the user's record in the
 * database; demo needs neither. Then the home screen opens.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText numberInput, pinInput;
    private RadioGroup sendUsingGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityThemeHelper.applyTheme(this, ActivityThemeHelper.readTheme(this));
        ActivityThemeHelper.applyLanguage(this, ActivityThemeHelper.loadLanguage(this));
        ActivityThemeHelper.applyFontSize(this, ActivityThemeHelper.loadFontSize(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        numberInput = findViewById(R.id.login_number);
        pinInput = findViewById(R.id.login_pin);
        sendUsingGroup = findViewById(R.id.send_using);
        findViewById(R.id.login_button).setOnClickListener(v -> logIn());
    }

    private void logIn() {
        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        int checked = sendUsingGroup.getCheckedRadioButtonId();
        if (checked == R.id.send_using_demo) {
            prefs.edit().putString("send_using", "demo").apply();
            openHome();
            return;
        }
        // Any choice other than the sms button, including no choice at all, counts as online.
        String sendUsing = checked == R.id.send_using_sms ? "sms" : "online";
        String number = numberInput.getText().toString().trim();
        String pin = pinInput.getText().toString();
        // The database read is network I/O, which Android forbids on the main thread, so it runs
        // on a plain thread.
        new Thread(() -> checkUser(prefs, sendUsing, number, pin)).start();
    }

    /** Runs on a worker thread. */
    private void checkUser(SharedPreferences prefs, String sendUsing, String number, String pin) {
        try {
            String record = DatabaseReader.read(this, "usersList/" + number);
            // A missing user comes back as the text null rather than an object. It becomes an
            // empty object here, so the PIN check fails instead of throwing.
            JSONObject user = record.trim().startsWith("{") ? new JSONObject(record) : new JSONObject();
            // optString returns null when the record has no pin, and equals(null) is false, so
            // such a record never logs in, even with an empty PIN.
            if (!pin.equals(user.optString("pin", null))) {
                PermissionHelper.showToast(this, "Wrong number or PIN!");
                return;
            }
            prefs.edit()
                    .putString("send_using", sendUsing)
                    .putString("login_number", number)
                    .putString("userName", user.optString("name"))
                    .putString("user_level", user.optString("level"))
                    .putString("hasOffline", user.optString("hasOffline"))
                    .apply();
            // The raw record is parsed again as a plain map for the home screen. Gson turns its
            // numbers into Double and its nested objects into maps.
            LaunchActivity.loginData = new Gson().fromJson(record, HashMap.class);
            LaunchActivity.loggedIn = true;
            // Activities must be started from the main thread, so the switch to home is posted
            // there.
            runOnUiThread(this::openHome);
        } catch (Exception e) {
            PermissionHelper.showToast(this, "Internet connection error! " + e.getLocalizedMessage());
        }
    }

    private void openHome() {
        startActivity(new Intent(this, LaunchActivity.class));
        // finish takes the login screen off the back stack, so Back from home does not return
        // here.
        finish();
    }
}
