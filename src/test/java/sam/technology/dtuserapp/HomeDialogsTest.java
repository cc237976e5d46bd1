/*
 * Checks the home screen's menu dialogs end to end against StandInServer: register and transfer
 * requests sent online or by SMS, the statement and history lists, the users list, the videos and
 * their links, the dynamic button's content and the add-balance agents. Tests open a dialog
 * through a grid position or a button and find it as ShadowDialog's latest dialog. They wait with
 * await because lists load and sends finish on worker threads. Helpers walk the dialog's view tree
 * to fill its fields and gather all the text it shows.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sam.technology.shahalam.R;

@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest extends AppTestBase {
    private static void openMenu(LaunchActivity home, int position) {
        // Resetting first clears the latest dialog, so the waits that follow see only the dialog
        // this click opens.
        ShadowDialog.reset();
        ((GridView) home.findViewById(R.id.buttonsGrid)).performItemClick(null, position, position);
    }

    /** The texts of the latest dialog's list once it has loaded. */
    private static List<String> listed() {
        // The dialog shows before its load finishes, so this waits for a non-empty list; a list
        // that stays empty times out.
        await(() -> ShadowDialog.getLatestDialog() != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getCount() > 0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    /**
     * Walks depth-first with each parent before its children, so views come back in layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Fills the latest request dialog's two fields and sends; gives the dialog. */
    private static Dialog fillAndSend(String first, String second) {
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Layout order puts the first form field at index 0 and the second at index 1.
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(first);
        fields.get(1).setText(second);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * EditTexts and buttons are TextViews too, so their texts are gathered along with the labels,
     * one per line.
     */
    private static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        for (TextView text : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            all.append(text.getText()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void registerSendsTheNewUserForTheParent() throws Exception {
        LaunchActivity home = home("online");
        openMenu(home, 4);
        // An empty second field must be refused with a toast while the dialog stays open, which
        // lets the charge line be read next.
        Dialog dialog = fillAndSend("01755555555", "");
        await(() -> "Please fill in both fields.".equals(toast()));
        assertTrue(texts(dialog).contains("Charge: 50"));
        // The dialog is still the latest one, so this call fills and sends the same dialog again.
        fillAndSend("01755555555", "New Shop");
        await(() -> !dialog.isShowing());
        // The server's USER messages for the sender must hold the joined text and the parent from
        // the payload.
        String sent = call("GET", "/dtuser/messageManager/USER?target=01711111111", null);
        assertTrue(sent.contains("\"body\":\"REG*01755555555*New Shop\""));
        assertTrue(sent.contains("\"parent\":\"01711111111\""));
    }

    @Test
    public void transferGoesBySms() {
        LaunchActivity home = home("sms");
        openMenu(home, 5);
        // In SMS mode the text goes through SmsManager, whose shadow records the last message
        // sent.
        assertTrue(texts(fillAndSend("01812345678", "100")).contains("Charge: 0.5%"));
        await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("FT*01812345678*100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void userItemsAreRefusedBeforeLogIn() {
        // Demo mode with no log-in: the user item must show a toast and open no dialog.
        prefs().edit().putString("send_using", "demo").commit();
        LaunchActivity home = start(LaunchActivity.class);
        openMenu(home, 4);
        await(() -> "User Login Required to access!".equals(toast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void statementsAndSentRequestsAreListed() throws Exception {
        LaunchActivity home = home("online");
        openMenu(home, 6);
        List<String> statement = listed();
        assertEquals(2, statement.size());
        assertTrue(statement.get(1).contains("Transfer from 01799999999: +1000 (balance 6050)"));
        assertTrue(LaunchActivity.sendUserMessage("GP*01712345678*50", null));
        // Reset, so that listed() waits for the history dialog and not the statement dialog
        // already recorded.
        ShadowDialog.reset();
        home.findViewById(R.id.historyNavButton).performClick();
        assertTrue(listed().get(0).endsWith("\nGP*01712345678*50"));
        // Storing null makes the database answer "null" for this number, which load turns into an
        // empty list rather than an error.
        call("PUT", "/statements/01711111111.json", "null");
        ShadowToast.reset();
        boolean[] loaded = {false};
        // The observer is registered inside the block, before the answer can come, so the change
        // from the empty load cannot be missed.
        synchronized (server) { // the stand-in answers once the list is watched
            openMenu(home, 6);
            await(() -> ShadowDialog.getLatestDialog() != null);
            ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getAdapter()
                    .registerDataSetObserver(new DataSetObserver() {
                        public void onChanged() {
                            loaded[0] = true;
                        }
                    });
        }
        // The wait ends on either the adapter's change or a toast, and the assertion then requires
        // that no error toast appeared.
        await(() -> loaded[0] || toast() != null);
        assertNull(toast());
    }

    @Test
    public void usersListShowsOnlyTheParentsUsers() {
        LaunchActivity home = home("online");
        // Only one of the database's users has the logged-in number as its parent.
        openMenu(home, 7);
        List<String> users = listed();
        assertEquals(1, users.size());
        assertEquals("Nadia Mobile (01933333333)\nBalance: 75 BDT", users.get(0));
    }

    @Test
    public void videosAreListedAndOpened() {
        LaunchActivity home = home("online");
        // Waits for both videos before opening, since VideosDialog keeps the list reference that
        // is current when it is made.
        await(() -> LaunchActivity.videoList.size() == 2);
        home.findViewById(R.id.videosButton).performClick();
        // Index 1 is the second video, and clicking it must start a view intent for that video's
        // link.
        assertEquals("How to pay a bill", listed().get(1));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vendor.example/videos/bill-pay", opened.getDataString());
    }

    @Test
    public void dynamicButtonShowsItsLabelAndContent() {
        LaunchActivity home = home("online");
        // The label arrives from the server after the screen starts, so the test waits for it
        // before clicking.
        TextView label = home.findViewById(R.id.dynamicButton).findViewById(R.id.name);
        await(() -> label.getText().toString().equals("Eid Offer"));
        ShadowDialog.reset();
        home.findViewById(R.id.dynamicButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        String shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown.contains("Eid Offer"));
        assertTrue(shown.contains("Eid offers are live. Details"));
    }

    @Test
    public void addBalanceListsTheAgents() {
        LaunchActivity home = home("online");
        // The agents must be listed as name and number, in exactly this order.
        home.findViewById(R.id.addBalanceButton).performClick();
        assertEquals(List.of("Bkash: 01800000001", "Rocket: 01800000002", "Nagad: 01800000003", "Upay: 01800000004"),
                listed());
    }
}
