package sam.technology.dtuserapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import sam.technology.shahalam.R;
import standin.StandInServer;

/** Starts the stand-in server for each test and resets what the app keeps in static fields. */
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer(8090, 443, app.getString(R.string.project_id)).start();
        LaunchActivity.loggedIn = false;
        LaunchActivity.loginData = new HashMap<>();
        LaunchActivity.loginNumber = "";
        LaunchActivity.messages = new ArrayList<>();
        LaunchActivity.videoList = new ArrayList<>();
        LaunchActivity.dynamicButtonData = new HashMap<>();
        LaunchActivity.socketConnected = false;
        LaunchActivity.prefs = prefs();
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    protected <T extends Activity> T start(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
