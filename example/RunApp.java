// Example: the app in Robolectric, its host here. Starts the manifest's launcher activity, as a
// device's launcher would, and prints what its screen shows. Run it as README.md says.
package example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void startLauncher() throws Exception {
        // RuntimeEnvironment.getApplication returns the application the runner built from the
        // manifest, so its package name and package manager are the app's own.
        Application app = RuntimeEnvironment.getApplication();
        // Asks for the intent of the activity that declares the launcher category, the same intent
        // a home screen fires. It is null when no activity declares one, and requireNonNull below
        // turns that into an exception.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named by the intent's component is loaded by reflection. asSubclass throws
        // ClassCastException unless it is an Activity.
        Class<? extends Activity> type = Class.forName(Objects.requireNonNull(launcher).getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out before they are read.
        Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Screen " + type.getSimpleName() + ":");
        // The walk starts at the decor view, not the content layout, so views the window adds
        // around the content are printed as well.
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so its children never
        // print even if they are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextView subclasses and print here under their own class
            // name. An empty one prints its hint in brackets, or "[null]" when it has no hint.
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        // Children are visited depth first in index order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
