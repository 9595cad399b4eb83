/*
 * Checks the login screen's first state, then logs in and opens every activity declared in the
 * package manifest, one after another, to see that none closes at once. Each screen gets the
 * intent extras its callers would give, chosen by putCallersExtras from the screen's simple class
 * name. The image URLs among those extras point at the test server's current port, so the server
 * must be running before they are built.
 */
package com.lorrolix.master;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.lorrolix.master.activities.LoginActivty;
import com.lorrolix.master.bean.Banner;
import com.lorrolix.master.bean.Menu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class LoginScreenTest extends AppTest {

    @Test
    public void launcherOpensWithItsLoginForm() {
        // A fresh launch shows the password form: the phone and password fields are present, the
        // toggle carries the text asserted here, and both the tv_getCode button and the address
        // field start hidden.
        LoginActivty login = open(LoginActivty.class);
        assertNotNull(login.findViewById(R.id.et_phone));
        assertNotNull(login.findViewById(R.id.et_pass));
        assertEquals("短信登录", ((TextView) login.findViewById(R.id.tv_change_login_type)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.tv_getCode).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.et_ip).getVisibility());
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        // Logging in first gives screens that read the stored session a family to load. The list
        // of screens comes from the manifest, so a newly declared activity is covered without
        // changing this test.
        login("13800138000", "123456");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo("com.lorrolix.master", PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            // asSubclass throws ClassCastException if a manifest entry is not an Activity, which
            // fails the test at that entry.
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            putCallersExtras(cls.getSimpleName(), intent);
            Activity a = open(cls, intent);
            // waitUntil is given an always-true condition, so the wait never depends on the
            // screen's state.
            waitUntil(() -> true);
            // The activity's class name is the failure message; SuccessResetPhoneActivity is the
            // only screen allowed to finish itself right after opening.
            assertFalse(info.name, a.isFinishing() && !cls.getSimpleName().equals("SuccessResetPhoneActivity"));
        }
    }

    /** The extras each screen's callers give it. */
    private void putCallersExtras(String screen, Intent intent) {
        // Built from the server's current port, so image and page loads reach the local test
        // server.
        String pic = "http://127.0.0.1:" + server.port() + "/img/s101.jpg";
        // Keys are simple class names, so two activities with the same simple name would get the
        // same extras; any screen not listed here opens with no extras.
        switch (screen) {
            case "MainActivity": intent.putExtra("result", "{\"status\":0,\"data\":{\"butlerId\":11}}"); break;
            case "ServiceDetailActivity":
                intent.putExtra("image", pic);
                intent.putExtra("json", "{\"sId\":101,\"sC\":1,\"sCu\":1,\"sName\":\"日常保洁\",\"sUnit\":\"小时\",\"sUnitPrice\":50,\"sMin\":2}");
                intent.putExtra("sParentId", 1);
                break;
            case "NewTaskActvivity": intent.putExtra("type", "new"); break;
            case "TaskDetailActivity": intent.putExtra("jobId", 1); break;
            case "BigImageActivity": intent.putExtra("url", pic); break;
            case "BannerDetailActivity": intent.putExtra("banner", new Banner(pic, "春季大扫除", "", 0, null)); break;
            case "AssistantDetailActivity": intent.putExtra("uId", 11); break;
            case "SelectButlerActivity": intent.putExtra("data", "{\"status\":0,\"data\":[]}"); break;
            case "PayResultActivity": intent.putExtra("type", "failure"); break;
            // sum, bId and FD together describe a 100.0 bill with no points.
            case "SelectPayModeActivity": intent.putExtra("sum", 100.0); intent.putExtra("bId", 1); intent.putExtra("FD", 0); break;
            case "PackageActivity": intent.putExtra("pic", pic); break;
            case "HuoDongActivity": intent.putExtra("url", pic); intent.putExtra("number", "G1"); intent.putExtra("type", "new"); break;
            // The current month in year-month form, read from the clock at call time.
            case "MonthTaskDetailActivity": intent.putExtra("date", new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date())); break;
            case "MenuActivity":
                // Each of the three list keys gets an empty list, so the menu screen opens with
                // nothing in it.
                for (String k : new String[]{"almsm", "almsd", "almss"}) intent.putExtra(k, new java.util.ArrayList<Menu>());
                break;
            case "RuleActivity": intent.putExtra("part", 0); break;
            case "SexSelectActivity": intent.putExtra("sex", 1); break;
            case "PayDetailActivity":
                // All ten amount keys receive the string "0.00".
                for (String k : new String[]{"cutAll", "realPay", "inCutLevel", "cutStar", "inRealPay", "outCutLevel", "outRealPay", "inCost", "mPay", "back"})
                    intent.putExtra(k, "0.00");
                break;
            default: break;
        }
    }
}
