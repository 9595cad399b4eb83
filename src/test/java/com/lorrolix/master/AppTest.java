package com.lorrolix.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorrolix.master.activities.LoginActivty;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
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

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void assertScreen(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** The views of that class under root (not looking inside a NumberPicker). */
    protected static <V extends View> List<V> views(View root, Class<V> cls) {
        List<V> out = new ArrayList<>();
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof ViewGroup && !(root instanceof NumberPicker))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        return out;
    }

    /** The first shown TextView under root with exactly this text, or null. */
    protected static TextView withText(View root, String text) {
        for (TextView tv : views(root, TextView.class)) if (tv.isShown() && tv.getText().toString().equals(text)) return tv;
        return null;
    }

    /** Hands the result that callee finished with to the caller that started it with request. */
    protected static void answer(Activity caller, Intent request, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** A finger put down on the view at y, dragged by dyDp (down when positive) and lifted. */
    protected static void drag(View v, float y, float dyDp) {
        float x = v.getWidth() / 2f, dp = v.getResources().getDisplayMetrics().density, sign = Math.signum(dyDp);
        float[] ys = {y, y + sign * 20 * dp, y + dyDp * dp, y + dyDp * dp};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], x, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
