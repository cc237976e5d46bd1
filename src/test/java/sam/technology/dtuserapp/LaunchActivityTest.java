/*
 * Tests LaunchActivity against StandInServer: the demo home, the user and settings stored after an
 * online log-in, live config changes, config retries while the server is down, the balance button
 * in online, SMS and demo modes, and the inbox of server messages. saved reads the inbox the app
 * keeps in the online_messages preferences, and text reads a TextView by id. Most checks wait with
 * await because the activity's network work runs off the main thread.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import sam.technology.shahalam.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppTestBase {
    private static String text(LaunchActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String saved() {
        return app.getSharedPreferences("online_messages", Context.MODE_PRIVATE).getString("messages", "");
    }

    @Test
    public void demoHomeShowsTheEightMenuItems() {
        // Demo mode needs no log-in, and the grid still shows all eight items.
        prefs().edit().putString("send_using", "demo").commit();
        LaunchActivity home = start(LaunchActivity.class);
        GridView menu = home.findViewById(R.id.buttonsGrid);
        assertEquals(8, menu.getAdapter().getCount());
        assertEquals("Demo", text(home, R.id.userLevel));
    }

    @Test
    public void homeShowsTheUserAndStoresTheServersSettings() {
        LaunchActivity home = home("online");
        assertEquals("Karim Store", text(home, R.id.userName));
        assertEquals("Dealer", text(home, R.id.userLevel));
        // The level notice arrives later than the name and level, so only it is awaited.
        await(() -> text(home, R.id.levelNoticeMarquee).equals("Dealer notice: GP drive offers are live."));
        assertEquals("16222", prefs().getString("sms_number", ""));
        assertEquals("false", prefs().getString("ttService", ""));
        assertEquals("true", prefs().getString("gpService", ""));
        // Recharge settings go to a separate mobile_recharge_data preferences file.
        assertEquals("29, 49, 98", app.getSharedPreferences("mobile_recharge_data", Context.MODE_PRIVATE)
                .getString("gpPower", ""));
        assertEquals(View.VISIBLE, home.findViewById(R.id.slidingBannerLinear).getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted by the time home is ready.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aConfigChangeOnTheServerReachesTheApp() throws Exception {
        home("online");
        // Changing one config value on the server must reach the preference while the activity
        // keeps running.
        call("PUT", "/config/config/sms_number.json", "\"16333\"");
        await(() -> prefs().getString("sms_number", "").equals("16333"));
    }

    @Test
    public void configIsRetriedUntilTheServerAnswers() throws Exception {
        // With the server down, the config load must first fail with a toast; a server started
        // again on the same port must then let a retry store the settings.
        server.stop();
        prefs().edit().putString("send_using", "demo").commit();
        LaunchActivity home = start(LaunchActivity.class);
        LaunchActivity.fetchConfigAsync(home, true, 0);
        await(() -> String.valueOf(toast()).startsWith("Failed to load data."));
        // The field is replaced so that stopServer stops this new server.
        server = new StandInServer(8090, 443, app.getString(R.string.project_id)).start();
        await(() -> prefs().getString("sms_number", "").equals("16222"));
    }

    @Test
    public void onlineBalanceShowsTheUsersBalance() {
        LaunchActivity home = home("online");
        home.findViewById(R.id.balanceButton).performClick();
        await(() -> text(home, R.id.balanceButton).equals("500 BDT"));
    }

    @Test
    public void smsBalanceTakesOnlyTheServersReplyAndTimesOut() {
        LaunchActivity home = home("sms");
        // The tap sends a BAL request by SMS to the stored SMS number.
        home.findViewById(R.id.balanceButton).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("16222", sent.getDestinationAddress());
        assertEquals("BAL", sent.getText());
        // A reply from another sender is ignored: the button still reads as requesting, then times
        // out back to its prompt with an error toast.
        app.sendBroadcast(smsReceived("01999999999", "Your balance is 999 Tk"));
        idle();
        assertEquals(app.getString(R.string.requesting), text(home, R.id.balanceButton));
        await(() -> text(home, R.id.balanceButton).equals(app.getString(R.string.tap_for_balance)));
        assertEquals(app.getString(R.string.balance_check_errr), toast());
        home.findViewById(R.id.balanceButton).performClick();
        // A reply from the configured number becomes the shown balance, with its decimals kept.
        app.sendBroadcast(smsReceived("16222", "Your balance is 480.50 Tk"));
        await(() -> text(home, R.id.balanceButton).equals("480.50 BDT"));
    }

    @Test
    public void demoAndTooFastBalanceTapsOnlyWarn() {
        prefs().edit().putString("send_using", "demo").commit();
        LaunchActivity home = start(LaunchActivity.class);
        home.findViewById(R.id.balanceButton).performClick();
        await(() -> "Demo!!!".equals(toast()));
        // Setting the requesting text makes it look as if a request is already in flight, so the
        // next tap must warn instead of sending.
        home.balanceView.setText(R.string.requesting);
        home.findViewById(R.id.balanceButton).performClick();
        await(() -> app.getString(R.string.too_fast_warning).equals(toast()));
    }

    @Test
    public void serverMessagesAreShownSavedAndAcknowledged() throws Exception {
        // Ten messages wait on the server before the log-in; ten occurrences split the inbox into
        // 11 parts, so the wait proves none was lost.
        for (int i = 1; i <= 10; i++) {
            call("POST", "/dtuser/messageManager", "{\"_id\":\"p" + i + "\",\"type\":\"SERVER\","
                    + "\"target\":\"01711111111\",\"body\":\"Pending hello " + i + "\",\"timestamp\":1}");
        }
        home("online");
        // Pending messages arrive together; each must stay in the saved inbox.
        await(() -> saved().split("Pending hello").length == 11);
        ShadowToast.reset();
        // An online request makes the server answer with an acceptance message, which must be
        // shown as a toast and also saved.
        assertTrue(LaunchActivity.sendUserMessage("GP*01712345678*50", null));
        await(() -> "Your request GP*01712345678*50 is accepted.".equals(toast()));
        await(() -> saved().contains("Your request GP*01712345678*50 is accepted."));
        // The SERVER queue empties once the app has acknowledged what it received, so the wait
        // ends on "[]"; a failed call ends the test.
        await(() -> {
            try {
                return call("GET", "/dtuser/messageManager/SERVER?target=01711111111", null).equals("[]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The request itself stays in the USER queue.
        assertTrue(call("GET", "/dtuser/messageManager/USER?target=01711111111", null).contains("GP*01712345678*50"));
    }
}
