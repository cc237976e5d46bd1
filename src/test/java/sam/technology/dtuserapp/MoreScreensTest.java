/*
 * Robolectric tests that drive the inbox, settings, help, banner, notice, profile-picture and
 * about screens through their views, then check the intents, dialogs, toasts and preferences that
 * result. Each test first brings up the home screen with the base class's home("online") or
 * home("sms"), or stores the demo send_using value and starts LaunchActivity itself. It then
 * starts the screen under test, clicks its views and reads back what Robolectric's shadows
 * recorded. pick, picture and shows form one chain: picture writes a one-colour PNG, pick walks
 * the picker dialog and returns that URI as the chosen content, and shows waits until the home
 * screen draws it. Work that finishes on other threads is polled with await, not asserted at once.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import sam.technology.shahalam.R;
import slider.ImageSlider;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest extends AppTestBase {
    /**
     * Inbox rows are maps, and the row's message_body value is read from them. String.valueOf
     * turns a missing key into the text "null" instead of throwing, so a missing body fails the
     * equality check rather than crashing.
     */
    private static String item(ListView list, int position) {
        return String.valueOf(((Map<?, ?>) list.getItemAtPosition(position)).get("message_body"));
    }

    /**
     * Clicks the view and returns the next activity the screen started, or null if it started
     * none. Robolectric removes that intent from its queue, so a second call sees only later
     * starts.
     */
    private static Intent opened(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void inboxListsSavedMessagesNewestFirstAndServerSms() {
        // Of the two SMS rows, only the one from 16222 is expected in the inbox; "Win a prize"
        // from the other sender must be left out.
        MatrixCursor sms = new MatrixCursor(new String[]{"address", "body", "date"});
        sms.addRow(new Object[]{"16222", "Your balance is 100 Tk", 1700000000000L});
        sms.addRow(new Object[]{"01999999999", "Win a prize", 1700000000000L});
        serveCursor("sms", sms);
        // Saved online messages are a JSON array in the online_messages preferences, written
        // oldest first; the inbox is expected to show them in reverse.
        app.getSharedPreferences("online_messages", Context.MODE_PRIVATE).edit().putString("messages",
                "[{\"message_body\":\"old\",\"message_date\":\"Dec 1, 9:00 AM\",\"message_address\":\"Server Online Message\"},"
                        + "{\"message_body\":\"new\",\"message_date\":\"Dec 2, 9:00 AM\",\"message_address\":\"Server Online Message\"}]")
                .commit();
        LaunchActivity home = home("sms");
        assertEquals(InboxActivity.class.getName(), opened(home, R.id.inboxNavButton).getComponent().getClassName());
        InboxActivity screen = start(InboxActivity.class);
        // Without READ_SMS the inbox asks for it and meanwhile lists only the two saved messages.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, inboxList(screen).getCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // The result callback is called directly after granting, which makes the screen list the
        // server SMS after the saved ones: new, old, then the balance text.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView inbox = inboxList(screen);
        assertEquals(3, inbox.getCount());
        assertEquals("new", item(inbox, 0));
        assertEquals("old", item(inbox, 1));
        assertEquals("Your balance is 100 Tk", item(inbox, 2));
    }

    /**
     * The list has no id, so it is taken as the first child of the content root; any view placed
     * ahead of it would break this lookup.
     */
    private static ListView inboxList(InboxActivity screen) {
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void settingsAreSavedAndAppliedOnEveryScreen() {
        // Demo send mode is used here so that starting screens sends nothing, as
        // demoCompletesWithoutSending checks.
        prefs().edit().putString("send_using", "demo").commit();
        start(LaunchActivity.class);
        PreferencesActivity settings = start(PreferencesActivity.class);
        // The settings screen hosts a PreferenceFragment in the content root, and setValue on its
        // list preferences stores the value as a user's choice would.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("theme")).setValue("dark");
        ((ListPreference) fragment.findPreference("language")).setValue("bn");
        ((ListPreference) fragment.findPreference("status_bar")).setValue("#1B5E20");
        // The new screen must reflect all three choices: its locale and mode strings read back
        // "bn" and "dark", showing which resource set it loaded, and the window's status bar takes
        // the parsed colour.
        MobileRechargeActivity screen = start(MobileRechargeActivity.class);
        assertEquals("bn", screen.getString(R.string.locale));
        assertEquals("dark", screen.getString(R.string.mode));
        assertEquals(Color.parseColor("#1B5E20"), screen.getWindow().getStatusBarColor());
        ((ListPreference) fragment.findPreference("language")).setValue("en");
        // Switching back and starting a fresh screen checks that the language is read on every
        // start and not kept from the first one.
        assertEquals("en", start(MobileRechargeActivity.class).getString(R.string.locale));
    }

    @Test
    public void helpShowsTheContactsAndTheHelpImages() {
        home("online");
        HelpActivity help = start(HelpActivity.class);
        assertEquals("01700000099", ((TextView) help.findViewById(R.id.helpLine_number)).getText().toString());
        // Each contact view must start an intent with this exact data string: tel: for the number,
        // web links for WhatsApp and Telegram.
        assertEquals("tel:01700000099", opened(help, R.id.helpLine_number).getDataString());
        assertEquals("https://api.whatsapp.com/send?phone=8801700000099", opened(help, R.id.whatsappChat).getDataString());
        assertEquals("https://t.me/dtuser_help", opened(help, R.id.telegramChat).getDataString());
        // The slider is the banner container's first child and holds one help image here; clicking
        // it must open a dialog.
        ImageSlider slider = (ImageSlider) ((ViewGroup) help.findViewById(R.id.slidingBannerLinear)).getChildAt(0);
        assertEquals(1, slider.getChildCount());
        slider.getChildAt(0).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // With helpImgs empty, a fresh help screen hides the whole banner container rather than
        // showing an empty slider.
        prefs().edit().putString("helpImgs", "").commit();
        assertEquals(View.GONE, start(HelpActivity.class).findViewById(R.id.slidingBannerLinear).getVisibility());
    }

    @Test
    public void bannersOpenTheirLinks() {
        LaunchActivity home = home("online");
        ViewGroup banners = home.findViewById(R.id.slidingBannerLinear);
        // Banners are filled in later, so the test waits for the container to have children and
        // takes the last child as the slider.
        await(() -> banners.getChildCount() > 0);
        ImageSlider slider = (ImageSlider) banners.getChildAt(banners.getChildCount() - 1);
        assertEquals(2, slider.getChildCount());
        // The second banner has no link, so its dialog hides the neutral button.
        slider.getChildAt(1).performClick();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        slider.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("https://vendor.example/offers", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void theNoticeShowsUntilDismissed() {
        // app_notice holds HTML: "Open <b>24/7</b>" must appear as "Open 24/7", with the tag
        // rendered and not printed.
        prefs().edit().putString("send_using", "demo").putString("app_notice", "Open <b>24/7</b>").commit();
        start(LaunchActivity.class);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open 24/7", ((TextView) notice.findViewById(R.id.content)).getText().toString());
        notice.findViewById(R.id.dismissButton).performClick();
        assertFalse(notice.isShowing());
    }

    /**
     * Native graphics are needed so the PNGs written and decoded here keep real pixels; the
     * getPixel checks depend on this.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePictureChangesOrResetsAndAnUnreadablePickKeepsTheLastOne() throws Exception {
        LaunchActivity home = home("online");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A file URI that does not exist must give the error toast and leave profilePicture unset.
        pick(home, Uri.parse("file:///nowhere/missing.png"));
        await(() -> "Something Went Wrong! Please Try Again".equals(toast()));
        assertEquals("", prefs().getString("profilePicture", ""));
        // Two picks in a row: the blue one must replace the red one, judged by the centre pixel of
        // the drawn bitmap.
        pick(home, picture(Color.RED));
        shows(home, Color.RED);
        pick(home, picture(Color.BLUE));
        shows(home, Color.BLUE);
        // Earlier toasts are cleared so that the wait below cannot pass on the first error toast.
        ShadowToast.reset();
        Uri broken = Uri.parse("content://pictures/broken");
        // This content URI's stream throws on its first read, so copying the picture fails.
        shadowOf(app.getContentResolver()).registerInputStream(broken, new InputStream() {
            public int read() throws IOException {
                throw new IOException("The picture is gone");
            }
        });
        pick(home, broken);
        await(() -> "Something Went Wrong! Please Try Again".equals(toast()));
        // After the failed pick the stored file must still be the blue picture; (24, 24) is the
        // centre of the 48-by-48 image.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(prefs().getString("profilePicture", "")).getPixel(24, 24));
        // The picker dialog's neutral button resets the picture and clears the stored path.
        home.findViewById(R.id.profilePicture).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", prefs().getString("profilePicture", ""));
    }

    /**
     * Writes a 48-by-48 PNG of one colour to a temp file and returns its file URI. The
     * try-with-resources closes the stream first, so the file is complete before the app reads it.
     */
    private static Uri picture(int color) throws IOException {
        File file = File.createTempFile("picked", ".png");
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Waits until the profile view holds a BitmapDrawable whose centre pixel has the given colour.
     * The earlier picture or any other drawable keeps it waiting, so it only passes once this pick
     * is drawn.
     */
    private static void shows(LaunchActivity home, int color) {
        ImageView view = home.findViewById(R.id.profilePicture);
        await(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24) == color);
    }

    /**
     * Acts as a user would: clicks the profile picture, checks the dialog title, confirms it, then
     * answers the GET_CONTENT request with the given URI as a successful result.
     */
    private static void pick(LaunchActivity home, Uri picture) {
        home.findViewById(R.id.profilePicture).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Karim Store", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // This call takes the request out of the queue, and receiveResult needs that same intent
        // to route the result back to the activity.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void aboutUsOpensItsLinkAndOtherServerSmsIsShown() {
        LaunchActivity home = home("sms");
        // About-us must open the vendor link.
        assertEquals("https://vendor.example", opened(home, R.id.aboutUsButton).getDataString());
        // A broadcast SMS from 16222 must show its body as a toast.
        app.sendBroadcast(smsReceived("16222", "Eid bonus on every recharge"));
        await(() -> "Eid bonus on every recharge".equals(toast()));
        // An SMS from any other sender is ignored: the last toast stays the earlier one and no
        // screen is opened.
        app.sendBroadcast(smsReceived("01999999999", "Win a prize"));
        idle();
        assertEquals("Eid bonus on every recharge", toast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
