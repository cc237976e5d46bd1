/*
 * Tests LoginActivity through AppTestBase.logIn. An online log-in stores the mode, number, name
 * and level and fills LaunchActivity's static user data. A wrong PIN or an unknown number opens
 * nothing and stores no mode, and demo mode needs no number or PIN.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sam.technology.shahalam.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {
    @Test
    public void onlineLogInFillsTheUserAndOpensHome() {
        assertEquals(LaunchActivity.class.getName(),
                logIn("01711111111", "1111", R.id.send_using_online).getComponent().getClassName());
        assertEquals("online", prefs().getString("send_using", ""));
        assertEquals("01711111111", prefs().getString("login_number", ""));
        assertEquals("Karim Store", prefs().getString("userName", ""));
        assertEquals("5", prefs().getString("user_level", ""));
        assertTrue(LaunchActivity.loggedIn);
        assertEquals("01700000000", LaunchActivity.loginData.get("parent"));
    }

    @Test
    public void wrongPinOrUnknownNumberStays() {
        // A wrong PIN is refused with a toast even in SMS mode; an unknown number with an empty
        // PIN is refused too, and send_using stays unset.
        assertNull(logIn("01711111111", "9999", R.id.send_using_sms));
        assertEquals("Wrong number or PIN!", toast());
        assertNull(logIn("01999999999", "", R.id.send_using_online));
        assertFalse(LaunchActivity.loggedIn);
        assertEquals("", prefs().getString("send_using", ""));
    }

    @Test
    public void demoNeedsNoUser() {
        assertEquals(LaunchActivity.class.getName(),
                logIn("", "", R.id.send_using_demo).getComponent().getClassName());
        assertEquals("demo", prefs().getString("send_using", ""));
    }
}
