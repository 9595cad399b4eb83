/*
 * Covers what surrounds a login: the butler choice that 13900139000 meets on first login but not
 * afterwards, a hidden box on the login screen that sends later calls to another server, and two
 * ways a session ends. Tests begin from the Intent that login returns, and they read the shared
 * test server's state, such as codes sent or sessions expired, to check what the app asked for.
 * grantPhoneState runs before every test, so READ_PHONE_STATE is already held when each screen
 * opens.
 */
package com.lorrolix.master;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolix.master.activities.LoginActivty;
import com.lorrolix.master.activities.MainActivity;
import com.lorrolix.master.activities.RegistActivity;
import com.lorrolix.master.activities.ResetPhoneActivity;
import com.lorrolix.master.activities.SelectButlerActivity;
import com.lorrolix.master.activities.AssistantDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Butler choice on first login, the hidden IP box, and the ways out of a session. */
public class SessionTest extends AppTest {

    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /** The butler the login reply names, as MainActivity reads it. */
    private static int butlerOf(Intent main) throws Exception {
        // Reads data.butlerId from the JSON login reply that MainActivity receives as "result";
        // optInt gives 0 when the field is missing.
        return new JSONObject(main.getStringExtra("result")).getJSONObject("data").optInt("butlerId");
    }

    private static void back(android.app.Activity a) {
        // Only a key-down is sent; the tests here depend on screens reacting to it without a
        // key-up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void firstLoginChoosesButlerThenGoesStraightToMain() throws Exception {
        // This account has no butler yet, so its login leads to SelectButlerActivity rather than
        // MainActivity.
        Intent first = login("13900139000", "123456");
        assertScreen(SelectButlerActivity.class, first);
        SelectButlerActivity select = open(SelectButlerActivity.class, first);
        ListView list = select.findViewById(R.id.lv_list);
        // Four rows: row 0 is automatic assignment, and the rest name butlers.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("智能分配管家", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("李静", ((TextView) list.getChildAt(2).findViewById(R.id.tv_name)).getText().toString());
        // Picking row 2, 李静, is what makes the butler id 12 in the checks below.
        shadowOf(list).performItemClick(2);
        click(select, R.id.tv_submit);
        Intent main = next(select);
        assertScreen(MainActivity.class, main);
        assertTrue(select.isFinishing());

        // The reply handed on predates the choice; 我的管家 asks the server for the butler.
        MainActivity home = open(MainActivity.class, main);
        click(home, R.id.tv_butler);
        Intent profile = next(home);
        // The butler's id, 12, is taken from the choice just made, since the reply handed to
        // MainActivity holds none.
        assertEquals(12, profile.getIntExtra("uId", 0));
        AssistantDetailActivity butler = open(AssistantDetailActivity.class, profile);
        waitUntil(() -> text(butler, R.id.tv_phone).equals("电话：13511110012"));

        // A second login skips the choice and its reply now names butler 12, which shows the
        // choice was stored on the server.
        Intent again = login("13900139000", "123456");
        assertScreen(MainActivity.class, again);
        assertEquals(12, butlerOf(again));
    }

    @Test
    public void backOnButlerChoiceAssignsOneAutomatically() throws Exception {
        SelectButlerActivity select = open(SelectButlerActivity.class, login("13900139000", "123456"));
        // Leaving the choice with back still goes on to MainActivity.
        back(select);
        assertScreen(MainActivity.class, next(select));
        Intent again = login("13900139000", "123456");
        assertScreen(MainActivity.class, again);
        // Greater than zero rules out the 0 that butlerOf returns when no butler is set.
        assertTrue(butlerOf(again) > 0);
    }

    @Test
    public void hiddenIpBoxPointsLaterCallsElsewhere() throws Exception {
        LoginActivty login = open(LoginActivty.class);
        // Twenty taps on the icon reveal the IP box, which is prefilled with the address currently
        // in use.
        for (int i = 0; i < 20; i++) click(login, R.id.iv_icon);
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_ip).getVisibility());
        assertEquals("127.0.0.1:" + server.port(), ((TextView) login.findViewById(R.id.et_ip)).getText().toString());

        // Port 0 lets the second server take any free port.
        StubServer other = StubServer.start(0);
        try {
            String address = "127.0.0.1:" + other.port();
            type(login, R.id.et_ip, address);
            click(login, R.id.tv_ip_sure);
            assertEquals("设置ip成功，ip:" + address, ShadowToast.getTextOfLatestToast());
            // Switching to code login lets tv_getCode make a server call whose target can be
            // checked through codeFor.
            click(login, R.id.tv_change_login_type);
            type(login, R.id.et_phone, "13800138000");
            click(login, R.id.tv_getCode);
            waitUntil(() -> other.codeFor("13800138000") != null);
            // The original server received no code request, so the call went only to the new
            // address.
            assertEquals(null, server.codeFor("13800138000"));
        } finally {
            // The second server is shut down even when an assertion above fails.
            other.shutdown();
        }

        // an address Retrofit refuses: no crash, calls go to the built-in server
        type(login, R.id.et_ip, "not a host");
        click(login, R.id.tv_ip_sure);
        // hasButler is only built here to read its request URL; the call is never executed.
        assertEquals("http://" + MyRetrofit.BASE_URL + "/butler/has", MyRetrofit.url.hasButler().request().url().toString());
    }

    @Test
    public void lostSessionClosesScreensAndShowsLogin() throws Exception {
        MainActivity main = open(MainActivity.class, login("13800138000", "123456"));
        ResetPhoneActivity change = open(ResetPhoneActivity.class);
        // Every session the server holds is expired, so the next authenticated call fails.
        server.expireSessions();
        click(main, R.id.tv_tasks);
        assertScreen(LoginActivty.class, next(main));
        // Every open screen closes, including ResetPhoneActivity, which was not the one making the
        // call.
        waitUntil(() -> main.isFinishing() && change.isFinishing());
        // The default "x" would be returned if the key were missing, so "" proves the stored
        // password was overwritten with an empty string.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("ph_pwd", 0).getString("password", "x"));
    }

    @Test
    public void doubleBackOnLoginFinishesEveryScreen() {
        LoginActivty login = open(LoginActivty.class);
        RegistActivity reg = open(RegistActivity.class);
        back(login);
        // The first back only warns and leaves the screen open.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        back(login);
        assertTrue(login.isFinishing());
        // The second back closes every screen, not just the login screen.
        assertTrue(reg.isFinishing());
    }
}
