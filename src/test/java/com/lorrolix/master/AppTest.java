package com.lorrolix.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lorrolix.master.activities.LoginActivty;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the server stand-in runs in-process on a free loopback port and the app is
 * pointed at it through its "ip" setting, as the hidden IP box does.
 */
@RunWith(PhoneRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("ph_pwd", 0).edit()
                .putString("ip", "127.0.0.1:" + server.port()).commit();
        MyRetrofit.reset();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds (server answers arrive on their own thread). */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("not clickable: " + a.getResources().getResourceEntryName(id), v.performClick());
    }

    /** Waits for the next screen that the activity starts. */
    protected Intent next(Activity a) throws InterruptedException {
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = shadowOf(a).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Logs in through the login screen with a password; returns the screen it opens next. */
    protected Intent login(String phone, String password) throws InterruptedException {
        LoginActivty login = open(LoginActivty.class);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pass, password);
        click(login, R.id.tv_login);
        return next(login);
    }
}
