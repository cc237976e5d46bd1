/*
 * Robolectric tests of the send screens: mobile recharge, mobile banking and bill pay build a
 * request text of the form code*number*amount from their fields. That text goes either online to
 * the message manager or as an SMS, depending on how the home screen was brought up. Each test
 * types into the views, presses the confirm button through hold, and reads the outcome from three
 * places: the button's final progress (100 done, -1 refused), userMessages, or the last SMS
 * Robolectric recorded. Other tests cover choosing the operator by number prefix, the power-load
 * alert, the hundred-entry number history, contact picking and the offer lists.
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
import android.content.Intent;
import android.database.MatrixCursor;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sam.technology.shahalam.R;

@RunWith(RobolectricTestRunner.class)
public class SendScreensTest extends AppTestBase {
    /**
     * setText fires the field's text watchers as typing would, but without keystrokes or focus
     * changes.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Holds the confirm button until the request is answered; gives the button's end state. */
    private static int hold(Activity screen) {
        CircularProgressButton button = screen.findViewById(R.id.confirm_button);
        // A single ACTION_DOWN with no ACTION_UP afterwards; the button acts on the press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Intermediate progress keeps the wait going; only 100 or -1 ends it.
        await(() -> button.getProgress() == 100 || button.getProgress() == -1);
        return button.getProgress();
    }

    /**
     * The number field's autocomplete adapter is the send history, newest first.
     */
    private static ListAdapter history(Activity screen) {
        return ((AutoCompleteTextView) screen.findViewById(R.id.mobile_number)).getAdapter();
    }

    /**
     * Throws when no SMS has been sent, so tests that expect none check
     * getLastSentTextMessageParams for null instead.
     */
    private static String lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }

    /**
     * Asks the message manager for USER messages whose target is 01711111111; the empty-case tests
     * expect "[]" when none were sent.
     */
    private String userMessages() throws Exception {
        return call("GET", "/dtuser/messageManager/USER?target=01711111111", null);
    }

    @Test
    public void postpaidRechargeGoesOnline() throws Exception {
        home("online");
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        ((RadioButton) recharge.findViewById(R.id.type_postpaid)).setChecked(true);
        type(recharge, R.id.mobile_number, "01712345678");
        type(recharge, R.id.money_amount, "50");
        // A postpaid 01712345678 with 50 must go online as GPP*01712345678*50, show the success
        // toast and become history item 0.
        assertEquals(100, hold(recharge));
        assertTrue(userMessages().contains("\"body\":\"GPP*01712345678*50\""));
        assertTrue(ShadowToast.showedToast("Request sent successfully."));
        assertEquals("01712345678", history(recharge).getItem(0));
        // No fragment may be left on the screen once the request is answered.
        await(() -> recharge.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void mobileBankingGoesBySms() {
        home("sms");
        MobileBankingActivity banking = start(MobileBankingActivity.class);
        ((Spinner) banking.findViewById(R.id.operatorSpinner)).setSelection(1);
        type(banking, R.id.mobile_number, "01812345678");
        type(banking, R.id.money_amount, "500");
        // Operator position 1 with 01812345678 and 500 must become the SMS NG*01812345678*500,
        // sent to 16222.
        assertEquals(100, hold(banking));
        assertEquals("NG*01812345678*500", lastSms());
        assertEquals("16222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void billPayTextsPerOperator() {
        home("sms");
        BillPayActivity bill = start(BillPayActivity.class);
        Spinner operators = bill.findViewById(R.id.operatorSpinner);
        // Operator position 3 hides both the PBS local choice and the mobile field's row, and its
        // text is DESCO*bill*amount.
        operators.setSelection(3);
        await(() -> bill.findViewById(R.id.palliPostLocal).getVisibility() == View.GONE
                && ((View) bill.findViewById(R.id.mobile).getParent()).getVisibility() == View.GONE);
        type(bill, R.id.bill_number, "12345");
        type(bill, R.id.money_amount, "700");
        assertEquals(100, hold(bill));
        assertEquals("DESCO*12345*700", lastSms());
        // At position 1 the local choice shows again. With it checked, the bill number gets a
        // local prefix and the mobile number is added: PBS*local555*01712345678*300.
        operators.setSelection(1);
        await(() -> bill.findViewById(R.id.palliPostLocal).getVisibility() == View.VISIBLE);
        ((RadioButton) bill.findViewById(R.id.palliPostLocal)).setChecked(true);
        type(bill, R.id.bill_number, "555");
        type(bill, R.id.mobile, "01712345678");
        type(bill, R.id.money_amount, "300");
        assertEquals(100, hold(bill));
        assertEquals("PBS*local555*01712345678*300", lastSms());
    }

    @Test
    public void emptyFieldOrSwitchedOffServiceSendsNothing() throws Exception {
        home("online");
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        type(recharge, R.id.mobile_number, "01712345678");
        // The amount is still empty, so the button ends at -1.
        assertEquals(-1, hold(recharge));
        // A 015 number selects operator position 5, and that send is refused even with both fields
        // filled.
        type(recharge, R.id.mobile_number, "01512345678");
        type(recharge, R.id.money_amount, "20");
        assertEquals(5, ((Spinner) recharge.findViewById(R.id.operatorSpinner)).getSelectedItemPosition());
        assertEquals(-1, hold(recharge));
        // Neither refused attempt may reach the server.
        assertEquals("[]", userMessages());
    }

    @Test
    public void demoCompletesWithoutSending() throws Exception {
        prefs().edit().putString("send_using", "demo").commit();
        start(LaunchActivity.class);
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        type(recharge, R.id.mobile_number, "01712345678");
        type(recharge, R.id.money_amount, "50");
        // In demo mode the button still reaches 100, yet no server message and no SMS exists.
        assertEquals(100, hold(recharge));
        assertEquals("[]", userMessages());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void driveOfferSendsItsPrefixAndKey() throws Exception {
        home("online");
        // Offer extras open the screen with a fixed amount of 98, operator 3, and a drive key that
        // must travel with the request.
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class, new Intent(app, MobileRechargeActivity.class)
                .putExtra("amount", "98").putExtra("operator", 3).putExtra("drive", "true")
                .putExtra("driveKey", "robi3gb30").putExtra("drive_details", "Robi 3 GB"));
        // A drive offer locks the amount field and hides the prepaid/postpaid choice.
        assertFalse(recharge.moneyAmount.isEnabled());
        assertEquals(View.GONE, recharge.findViewById(R.id.number_type_radioGroup).getVisibility());
        type(recharge, R.id.mobile_number, "01812345678");
        assertEquals(100, hold(recharge));
        String sent = userMessages();
        // The body uses the drive prefix drvRB for this offer, and driveKey is sent as a field of
        // its own.
        assertTrue(sent.contains("\"body\":\"drvRB*01812345678*98\""));
        assertTrue(sent.contains("\"driveKey\":\"robi3gb30\""));
    }

    @Test
    public void numberPrefixPicksTheOperator() {
        home("online");
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        String[] prefixes = {"015", "016", "017", "013", "018", "019", "014", "01"};
        int[] positions = {5, 4, 1, 1, 3, 2, 2, 0};
        // Each prefix is typed on its own, and the spinner must follow: 017 and 013 give 1, 019
        // and 014 give 2, 018 gives 3 and a bare 01 falls back to 0. The prefix is the assertion
        // message, so a failure names it.
        for (int i = 0; i < prefixes.length; i++) {
            type(recharge, R.id.mobile_number, prefixes[i]);
            assertEquals(prefixes[i], positions[i], recharge.operatorSpinner.getSelectedItemPosition());
        }
    }

    @Test
    public void powerLoadAmountsRaiseTheAlert() {
        home("online");
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        View alert = recharge.findViewById(R.id.powerLoad_alert);
        type(recharge, R.id.mobile_number, "01712345678");
        // 49, 64 and 100 must show the alert, while 50 and 0 hide it.
        String[] amounts = {"49", "50", "64", "100", "0"};
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < amounts.length; i++) {
            String amount = amounts[i];
            int expected = shown[i];
            // the problem lists are read on worker threads: type until they are in
            await(() -> {
                type(recharge, R.id.money_amount, amount);
                return alert.getVisibility() == expected;
            });
        }
    }

    @Test
    public void historyKeepsTheNewestHundred() {
        home("online");
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        // Adds 101 numbers, 01710001000 to 01710001100, one over the limit, so the oldest,
        // 01710001000, drops out.
        for (int i = 0; i <= 100; i++) {
            recharge.addToHistory("0171000" + (1000 + i));
        }
        // Adding 01710001050 again must neither grow the list nor move that number to the front.
        // Item 0 stays 01710001100 and item 99 is 01710001001.
        recharge.addToHistory("01710001050");
        assertEquals(100, history(recharge).getCount());
        assertEquals("01710001100", history(recharge).getItem(0));
        assertEquals("01710001001", history(recharge).getItem(99));
    }

    @Test
    public void contactPickFillsTheNumber() {
        // The contact's number is written as "+880 1712-345678", and picking it must leave
        // 01712345678 in the field.
        MatrixCursor contacts = new MatrixCursor(new String[]{"display_name", "data1"});
        contacts.addRow(new Object[]{"Karim", "+880 1712-345678"});
        serveCursor("com.android.contacts", contacts);
        home("online");
        MobileBankingActivity banking = start(MobileBankingActivity.class);
        banking.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        // Without READ_CONTACTS the first click shows a dialog and requests the permission.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shadowOf(banking).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.READ_CONTACTS));
        // Cleared so that the next wait sees only the contact chooser.
        ShadowDialog.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        banking.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The chooser is an item list, and item 0 is the only contact.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("01712345678", ((EditText) banking.findViewById(R.id.mobile_number)).getText().toString());
    }

    @Test
    public void offerPicksOpenOrFillTheRechargeScreen() {
        LaunchActivity home = home("online");
        GridView menu = home.findViewById(R.id.buttonsGrid);
        // Menu position 3 opens the offer list. Offer 1 is a drive offer and starts the recharge
        // screen with its amount, operator, drive flag and key.
        menu.performItemClick(null, 3, 3);
        ListView offers = offerList();
        offers.performItemClick(null, 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MobileRechargeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("98", opened.getStringExtra("amount"));
        assertEquals(3, opened.getIntExtra("operator", 0));
        assertEquals("true", opened.getStringExtra("drive"));
        assertEquals("robi3gb30", opened.getStringExtra("driveKey"));
        ShadowDialog.reset();
        // Inside the recharge screen, offer 0 only fills amount 49 and operator 1 without starting
        // anything. Offer 1 starts the screen again with the same extras as from home and finishes
        // this one.
        MobileRechargeActivity recharge = start(MobileRechargeActivity.class);
        recharge.findViewById(R.id.check_offers_linear).performClick();
        offerList().performItemClick(null, 0, 0);
        assertEquals("49", recharge.moneyAmount.getText().toString());
        assertEquals(1, recharge.operatorSpinner.getSelectedItemPosition());
        assertNull(shadowOf(recharge).getNextStartedActivity());
        recharge.findViewById(R.id.check_offers_linear).performClick();
        offerList().performItemClick(null, 1, 1);
        Intent drive = shadowOf(recharge).getNextStartedActivity();
        assertEquals(opened.getExtras().toString(), drive.getExtras().toString());
        assertTrue(recharge.isFinishing());
    }

    /**
     * Offers fill in after the dialog opens, so this waits until the latest dialog's list holds
     * exactly two items.
     */
    private static ListView offerList() {
        await(() -> ShadowDialog.getLatestDialog() != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).getCount() == 2);
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }
}
