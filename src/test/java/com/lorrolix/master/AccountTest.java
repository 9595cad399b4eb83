/*
 * Drives each account flow through its real activities against the in-process test server set up
 * by AppTest: password and SMS-code login, registration, password reset and phone change. Helpers
 * type into fields, click, and poll the main looper until the server's answer lands, then check
 * the next started screen, toasts, dialogs, saved preferences and the MyApplication session
 * fields. Several tests prove old credentials stop working after a change by reusing refusedLogin.
 */
package com.lorrolix.master;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorrolix.master.activities.LoginActivty;
import com.lorrolix.master.activities.MainActivity;
import com.lorrolix.master.activities.RegistActivity;
import com.lorrolix.master.activities.ResetPasswordActivity;
import com.lorrolix.master.activities.ResetPhoneActivity;
import com.lorrolix.master.activities.SelectButlerActivity;
import com.lorrolix.master.activities.SuccessResetPhoneActivity;
import com.wx.wheelview.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, SMS code, register, reset password, change phone: each through its real screen. */
public class AccountTest extends AppTest {

    @Before
    public void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    private static SharedPreferences prefs() {
        // The same preferences file AppTest writes the server address into; 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ph_pwd", 0);
    }

    /** Presses "获取验证码" and returns the code the server made for that phone. */
    private String requestCode(Activity a, String phone) throws InterruptedException {
        type(a, R.id.et_phone, phone);
        click(a, R.id.tv_getCode);
        // The code request travels on another thread, so the looper is run until the server has
        // recorded a code for that phone.
        waitUntil(() -> server.codeFor(phone) != null);
        return server.codeFor(phone);
    }

    /** A password login that the server refuses: the message MyDialog shows, and no next screen. */
    private String refusedLogin(String phone, String password) throws InterruptedException {
        // Kept so the wait below needs a new dialog, not one still showing from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivty login = open(LoginActivty.class);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pass, password);
        click(login, R.id.tv_login);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString();
    }

    @Test
    public void passwordLoginSavesSessionAndOpensMain() throws Exception {
        assertEquals("账号或密码错误", refusedLogin("13800138000", "000000"));

        Intent main = login("13800138000", "123456");
        assertScreen(MainActivity.class, main);
        assertTrue(main.getStringExtra("result").contains("\"uId\":1"));
        String cookie = prefs().getString("cookie", "");
        // The cookie must be a hex session id followed by uid=1, and MyRetrofit must hold the same
        // string for later requests.
        assertTrue(cookie, cookie.matches("JSESSIONID=[0-9A-F]+; uid=1"));
        assertEquals(cookie, MyRetrofit.cookie);
        // The default x tells a missing key apart from the stored empty password that the test
        // expects.
        assertEquals("", prefs().getString("password", "x"));
        assertEquals("1", prefs().getString("familyId", ""));
        assertEquals("万柳书院", prefs().getString("fCommunity", ""));
        assertEquals("1", MyApplication.familyId);
        assertEquals("1", MyApplication.uId);
        assertEquals("张先生", MyApplication.uNickname);
        assertEquals("3号楼2单元501", MyApplication.fAddress);
        assertEquals(1, MyApplication.cLevel);
        assertEquals(1, MyApplication.storeId);
    }

    @Test
    public void smsCodeLoginWithCountdown() throws Exception {
        LoginActivty login = open(LoginActivty.class);
        // Switches to code login: the toggle now offers the way back, and the get-code button
        // appears.
        click(login, R.id.tv_change_login_type);
        assertEquals("密码登录", text(login, R.id.tv_change_login_type));
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_getCode).getVisibility());

        // 140... passes the server's check but not the app's: the toast, and nothing is sent
        type(login, R.id.et_phone, "14012345678");
        click(login, R.id.tv_getCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", text(login, R.id.tv_getCode));

        String code = requestCode(login, "13800138000");
        // Right after the request the button shows a 60 s countdown and ignores clicks.
        assertEquals("60s后重试", text(login, R.id.tv_getCode));
        assertFalse(login.findViewById(R.id.tv_getCode).isClickable());
        waitUntil(() -> "验证码已下发到您的手机，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the looper clock by one second ticks the countdown from 60 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s后重试", text(login, R.id.tv_getCode));
        assertNull(server.codeFor("14012345678"));

        // In code-login mode the code goes into the password field.
        type(login, R.id.et_pass, code);
        click(login, R.id.tv_login);
        assertScreen(MainActivity.class, next(login));
        assertEquals("1", MyApplication.familyId);
    }

    @Test
    public void registerWithDistrictWheelLogsIn() throws Exception {
        LoginActivty login = open(LoginActivty.class);
        click(login, R.id.tv_regist);
        RegistActivity reg = open(RegistActivity.class, next(login));
        type(reg, R.id.et_name, "王磊");
        type(reg, R.id.et_code, requestCode(reg, "13700137000"));
        type(reg, R.id.et_pwd, "654321");
        // The confirmation differs in its last digit, so the first registration attempt must fail.
        type(reg, R.id.et_pwd2, "654320");

        click(reg, R.id.tv_address);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.rl_pick).getVisibility());
        ((WheelView<?>) reg.findViewById(R.id.wheelview)).setSelection(2);
        click(reg, R.id.iv_dismiss);
        assertEquals("北京市 朝阳区", text(reg, R.id.tv_address));
        assertEquals(View.GONE, reg.findViewById(R.id.rl_pick).getVisibility());
        type(reg, R.id.et_estate, "望京花园");
        type(reg, R.id.et_address, "1号楼101");

        click(reg, R.id.tv_regist);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // One looper pass, so anything the click had queued runs before the test checks that no
        // screen opened.
        waitUntil(() -> true);
        assertNull(shadowOf(reg).getNextStartedActivity());

        type(reg, R.id.et_pwd2, "654321");
        click(reg, R.id.tv_regist);
        // a new family has no butler: the butler list, which the server gives only to a session
        Intent select = next(reg);
        assertScreen(SelectButlerActivity.class, select);
        assertTrue(select.getStringExtra("data").contains("王芳"));
        assertEquals("望京花园", MyApplication.fCommunity);
        assertEquals("1号楼101", prefs().getString("fAddress", ""));
        assertEquals("", prefs().getString("password", "x"));
        assertEquals("王磊", MyApplication.uNickname);
        // Logging in again with the new credentials also lands on butler selection, so the
        // registration was stored on the server.
        assertScreen(SelectButlerActivity.class, login("13700137000", "654321"));
    }

    @Test
    public void forgottenPasswordIsResetWithCode() throws Exception {
        LoginActivty login = open(LoginActivty.class);
        click(login, R.id.tv_forgot_pwd);
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, next(login));
        type(reset, R.id.et_code, requestCode(reset, "13800138000"));
        type(reset, R.id.et_pwd, "abc12345");
        type(reset, R.id.et_pwd_check, "abc12345");
        click(reset, R.id.tv_do);
        // The reset screen closes itself once the server accepts, so the test waits for that
        // instead of for a new screen.
        waitUntil(reset::isFinishing);
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

        // The old password is now refused and the new one logs in.
        assertEquals("账号或密码错误", refusedLogin("13800138000", "123456"));
        assertScreen(MainActivity.class, login("13800138000", "abc12345"));
    }

    @Test
    public void phoneNumberIsChangedWithCode() throws Exception {
        Intent main = login("13800138000", "123456");
        MainActivity home = open(MainActivity.class, main);
        click(home, R.id.tv_reset_phone);
        ResetPhoneActivity change = open(ResetPhoneActivity.class, next(home));
        type(change, R.id.et_code, requestCode(change, "13700137001"));
        click(change, R.id.tv_next);
        Intent success = next(change);
        assertScreen(SuccessResetPhoneActivity.class, success);
        // The change screen closes as the success screen opens.
        assertTrue(change.isFinishing());
        assertEquals("手机号更换成功", ShadowToast.getTextOfLatestToast());

        SuccessResetPhoneActivity done = open(SuccessResetPhoneActivity.class, success);
        assertEquals("更换成功", text(done, R.id.tv_title));
        // One second on the success screen sends the user back to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertScreen(LoginActivty.class, shadowOf(done).getNextStartedActivity());

        // The old number no longer logs in, while the new one reaches the same family.
        assertEquals("账号或密码错误", refusedLogin("13800138000", "123456"));
        assertScreen(MainActivity.class, login("13700137001", "123456"));
        assertEquals("1", MyApplication.familyId);
    }
}
