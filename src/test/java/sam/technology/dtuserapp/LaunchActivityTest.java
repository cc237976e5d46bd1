package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sam.technology.shahalam.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppTestBase {
    @Test
    public void demoHomeShowsTheEightMenuItems() {
        prefs().edit().putString("send_using", "demo").commit();
        LaunchActivity home = start(LaunchActivity.class);
        GridView menu = home.findViewById(R.id.buttonsGrid);
        assertEquals(8, menu.getAdapter().getCount());
        assertEquals("Demo", ((TextView) home.findViewById(R.id.userLevel)).getText().toString());
    }
}
