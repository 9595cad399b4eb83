/*
 * Walks through profile-related screens end to end. It covers editing the profile through its
 * sub-screens and saving it, and the checks that block saving. It also covers the update check and
 * the download-then-install flow on the about screen, the rule pages, and the butler's detail
 * screen. Some tests change the test server's seed JSON by reflection, through field(server,
 * "api") and then "seed". Those edits must come before the screen that reads the data sends its
 * request. The static helpers start, dialogText and field are shared with other tests.
 */
package com.lorrolix.master;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrolix.master.activities.AboutUsActivity;
import com.lorrolix.master.activities.AddressEditActivity;
import com.lorrolix.master.activities.AssistantDetailActivity;
import com.lorrolix.master.activities.CostDetailActivity;
import com.lorrolix.master.activities.LoginActivty;
import com.lorrolix.master.activities.MainActivity;
import com.lorrolix.master.activities.NameEditActivity;
import com.lorrolix.master.activities.RuleActivity;
import com.lorrolix.master.activities.SettingActivity;
import com.lorrolix.master.activities.SexSelectActivity;
import com.lorrolix.master.activities.TaskDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, About, Rules and the butler's profile, each from its own screen against the server stand-in. */
public class ProfileTest extends AppTest {
    /**
     * A and B are the two seeded families' login phones, sharing one password.
     */
    static final String A = "13800138000", B = "13900139000", PWD = "123456";

    @Test
    public void profileEditedOnItsScreensIsStoredAndShownAtNextLogin() throws Exception {
        MainActivity home = start(login(A, PWD));
        click(home, R.id.tv_setting);
        // Name and birth date shown here come from what the login stored, before any edit.
        SettingActivity set = start(next(home));
        assertEquals("张先生", text(set, R.id.tv_name));
        assertEquals("1985-06-15", text(set, R.id.tv_born));

        click(set, R.id.rl_name);
        // The request intent is kept because answer takes it together with the editor screen; the
        // settings screen then shows the edited value.
        Intent req = next(set);
        NameEditActivity name = start(req);
        type(name, R.id.et_name, "王小明");
        click(name, R.id.tv_edit);
        answer(set, req, name);

        click(set, R.id.rl_sex);
        req = next(set);
        // The stored sex reaches the picker as an int extra; family A starts with 1.
        assertEquals(1, req.getIntExtra("sex", -1));
        SexSelectActivity sex = start(req);
        click(sex, R.id.rl_female);
        answer(set, req, sex);

        click(set, R.id.rl_born);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The wheels are taken in view order as year, month and day. Setting 1990, 3 and 7 shows
        // as the zero-padded 1990-03-07 once the dialog is confirmed.
        List<NumberPicker> wheels = views(picker, NumberPicker.class);
        wheels.get(0).setValue(1990);
        wheels.get(1).setValue(3);
        wheels.get(2).setValue(7);
        withText(picker, "确定").performClick();
        assertEquals("1990-03-07", text(set, R.id.tv_born));

        click(set, R.id.rl_address);
        req = next(set);
        AddressEditActivity address = start(req);
        type(address, R.id.et_address, "5号楼1单元302");
        click(address, R.id.tv_edit);
        answer(set, req, address);
        assertEquals("王小明|女|5号楼1单元302", text(set, R.id.tv_name) + "|" + text(set, R.id.tv_sex) + "|" + text(set, R.id.tv_address));

        // Saving toasts the update success and closes the settings screen.
        click(set, R.id.tv_edit);
        waitUntil(set::isFinishing);
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());

        // The next login writes the profile from the server's answer again.
        login(A, PWD);
        SettingActivity again = open(SettingActivity.class);
        // All four edited values must come back, including the date set on the wheels.
        assertEquals("王小明|女|5号楼1单元302", text(again, R.id.tv_name) + "|" + text(again, R.id.tv_sex) + "|" + text(again, R.id.tv_address));
        assertEquals("1990-03-07", text(again, R.id.tv_born));
    }

    @Test
    public void missingNameSexOrAddressStopsWithItsToastAndSendsNothing() throws Exception {
        login(B, PWD);
        // No sex stored, as for a family that never picked one (registration leaves -1).
        RuntimeEnvironment.getApplication().getSharedPreferences("ph_pwd", 0).edit().putInt("uSex", -1).commit();
        SettingActivity set = open(SettingActivity.class);
        // Requests sent so far. The count must be the same at the end, so none of the three
        // refused saves reaches the server.
        int sent = server.requestCount();

        // The checks run in a fixed order: sex, then door number, then name. Each save stops at
        // the first missing field with that field's own toast.
        click(set, R.id.tv_edit);
        assertEquals("性别未填写", ShadowToast.getTextOfLatestToast());

        click(set, R.id.rl_sex);
        Intent req = next(set);
        SexSelectActivity sex = start(req);
        click(sex, R.id.rl_female);
        answer(set, req, sex);
        click(set, R.id.tv_edit);
        assertEquals("门牌号未填写", ShadowToast.getTextOfLatestToast());

        click(set, R.id.rl_name);
        req = next(set);
        NameEditActivity name = start(req);
        // A name made only of spaces is treated the same as no name.
        type(name, R.id.et_name, "   ");
        click(name, R.id.tv_edit);
        answer(set, req, name);
        click(set, R.id.tv_edit);
        assertEquals("姓名未填写", ShadowToast.getTextOfLatestToast());

        waitUntil(() -> true);
        assertEquals(sent, server.requestCount());
        // The refused saves leave the screen open.
        assertFalse(set.isFinishing());
    }

    @Test
    public void aboutChecksTheServersVersionAndInstallsTheDownloadedUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AboutUsActivity> screen = openAbout();
        AboutUsActivity about = screen.get();
        // The installed version is shown before any check; offerUpdate then makes the server offer
        // 1.1.0.
        assertEquals("Version 1.0.0", text(about, R.id.tv_version));
        Dialog offer = offerUpdate(about);

        // Storage permission is granted before confirming. Without it, the offer leads to the
        // settings prompt instead, as
        // downloadWithoutStoragePermissionClosesTheOfferAndAsksForSettings checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        offer.findViewById(R.id.tv_confirm).performClick();
        assertEquals("开始下载，可在通知栏查看进度", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The download id is read from the ph_pwd preferences. -1 would mean nothing was stored,
        // and getRequest would then find no request.
        long id = app.getSharedPreferences("ph_pwd", 0).getLong("downloadId", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals("http://127.0.0.1:" + server.port() + "/app/master-1.1.0.apk", request.getUri().toString());
        // The progress dialog replaces the offer; its message is the version label and its
        // progress text ends in a percent sign.
        waitUntil(() -> ShadowDialog.getLatestDialog() != offer);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("V1.1.0", ((TextView) progress.findViewById(R.id.tv_msg)).getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.tv_progress)).getText().toString().endsWith("%"));

        // The download service finishes: the file is on disk and the completion is broadcast.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        String path = request.getDestination().getPath();
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The four bytes begin a ZIP file, but no archive info is registered for this path
            // yet. The completion is therefore rejected with the check-failed toast and no install
            // starts.
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(done);
        waitUntil(() -> "安装包校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(about).getNextStartedActivity());

        // A package of this app, signed like the installed one, passes the check.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Giving the installed package and the archive the same package name and the same
        // signature lets the same broadcast pass the check.
        installed.signatures = new Signature[]{new Signature("30820122")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("30820122")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
        app.sendBroadcast(done);
        Intent install = next(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent views the download's content URI, built from the download id, with
        // the package-archive type.
        assertEquals(Uri.parse("content://downloads/all_downloads/" + id), install.getData());

        // The progress loop ends with the download, and a closed screen no longer answers completions.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progress.isShowing());
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        // Destroying the screen before another broadcast shows that completions are no longer
        // answered: no install is started.
        screen.pause().stop().destroy();
        app.sendBroadcast(done);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void rulePagesOpenFromTheirCallers() throws Exception {
        // Each rule page is reached from a different caller: the login screen before login, then
        // the bill and task screens after it. assertRule opens the started intent and checks its
        // title and the URL the web view loaded.
        LoginActivty login = open(LoginActivty.class);
        click(login, R.id.tv_user_rule);
        assertRule(next(login), "示例应用用户服务协议", "http://203.0.113.10:8082/android_agreement.html");

        login(A, PWD);
        CostDetailActivity cost = open(CostDetailActivity.class);
        click(cost, R.id.iv_rule);
        assertRule(next(cost), "付款及发票说明", "http://203.0.113.10:8082/android_part3.html");

        // The task detail screen is opened directly with jobId 2.
        TaskDetailActivity task = open(TaskDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class).putExtra("jobId", 2));
        click(task, R.id.tv_rule);
        assertRule(next(task), "评价规则", "http://203.0.113.10:8082/android_part4.html");
    }

    @Test
    public void butlerEntryShowsTheFamilysButlerWithPhotosAndAskedCall() throws Exception {
        MainActivity home = start(login(A, PWD));
        click(home, R.id.tv_butler);
        Intent i = next(home);
        // The home screen passes the family's butler id, 11.
        assertEquals(11, i.getIntExtra("uId", 0));
        AssistantDetailActivity butler = start(i);
        waitUntil(() -> text(butler, R.id.tv_phone).equals("电话：13511110011"));
        assertEquals("员工级别：管家", text(butler, R.id.tv_level));
        assertEquals("可担任职务：家政管理、营养配餐", text(butler, R.id.tv_enable));

        String img = "http://127.0.0.1:" + server.port() + "/img/";
        LinearLayout photos = butler.findViewById(R.id.ll_life_photoes);
        // Three photos are shown; clicking the second opens the large-image screen with the
        // matching URL.
        assertEquals(3, photos.getChildCount());
        assertTrue(photos.getChildAt(1).performClick());
        Intent big = next(butler);
        assertEquals(img + "l11_2.jpg", big.getStringExtra("url"));
        assertFalse(start(big).isFinishing());
        click(butler, R.id.iv_mer);
        assertEquals(img + "h11.jpg", next(butler).getStringExtra("url"));

        click(butler, R.id.iv_to_call);
        // Tapping call first shows a confirmation dialog naming the number; nothing starts before
        // it is confirmed.
        assertEquals("拨打13511110011", dialogText());
        assertNull(shadowOf(butler).getNextStartedActivity());
        // CALL_PHONE is granted before the confirm tap, so the confirm starts ACTION_CALL with the
        // tel: URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Intent call = next(butler);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13511110011"), call.getData());
    }

    @Test
    public void butlerWithoutSkillsStillShowsHisPhotosAndPictures() throws Exception {
        // Empties the first staff member's skills in the server seed before login, so the butler
        // screen loads an answer with no skills.
        JSONArray staff = ((JSONObject) field(field(server, "api"), "seed")).getJSONArray("staff");
        staff.getJSONObject(0).put("skills", new JSONArray());
        MainActivity home = start(login(A, PWD));
        click(home, R.id.tv_butler);
        AssistantDetailActivity butler = start(next(home));
        waitUntil(() -> text(butler, R.id.tv_phone).equals("电话：13511110011"));
        // With no skills, the label keeps its prefix with nothing after it and the second skill
        // view is hidden. The photos and the iv_loc picture still work.
        assertEquals("可担任职务：", text(butler, R.id.tv_enable));
        assertEquals(View.GONE, butler.findViewById(R.id.tv_skill2).getVisibility());
        assertEquals(3, ((LinearLayout) butler.findViewById(R.id.ll_life_photoes)).getChildCount());
        click(butler, R.id.iv_loc);
        assertEquals("http://127.0.0.1:" + server.port() + "/img/c11.jpg", next(butler).getStringExtra("url"));
    }

    @Test
    public void downloadWithoutStoragePermissionClosesTheOfferAndAsksForSettings() throws Exception {
        AboutUsActivity about = openAbout().get();
        Dialog offer = offerUpdate(about);
        // No storage permission is granted here, so confirming closes the offer and shows a dialog
        // with a settings button.
        offer.findViewById(R.id.tv_confirm).performClick();
        assertFalse(offer.isShowing());
        assertEquals("该功能需要您开启写入储存设备权限", dialogText());
        assertEquals("去设置", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm)).getText().toString());
    }

    private ActivityController<AboutUsActivity> openAbout() throws Exception {
        MainActivity home = start(login(A, PWD));
        click(home, R.id.tv_about);
        // Returns the controller rather than the activity, so a test can drive the screen's later
        // lifecycle, as the download test does with pause, stop and destroy.
        return Robolectric.buildActivity(AboutUsActivity.class, next(home)).setup();
    }

    /** Checks for updates while up to date, then puts a newer version on the server and returns its offer. */
    private Dialog offerUpdate(AboutUsActivity about) throws Exception {
        // The first check must report being up to date. Only then is version 1.1.0, stamped with
        // the current time, appended to the seed's versions list. A second check must then show
        // the offer whose message ends with its remark.
        click(about, R.id.rl_check_update);
        waitUntil(() -> dialogText().equals("已是最新版本！"));

        JSONObject v = new JSONObject();
        v.put("vsName", "1.1.0");
        v.put("vsMode", 1);
        v.put("vsType", 1);
        v.put("vsRemark", "新增服务评价");
        v.put("vsTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        ((JSONObject) field(field(server, "api"), "seed")).getJSONArray("versions").add(v);
        click(about, R.id.rl_check_update);
        waitUntil(() -> dialogText().endsWith("新增服务评价"));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("去下载", ((TextView) offer.findViewById(R.id.tv_confirm)).getText().toString());
        return offer;
    }

    private void assertRule(Intent i, String title, String url) {
        RuleActivity rule = start(i);
        assertEquals(title, text(rule, R.id.tv_title));
        assertEquals(url, shadowOf((WebView) rule.findViewById(R.id.wv_rule)).getLastLoadedUrl());
    }

    // ---- helpers shared with GroupBuyTest ----

    /** Opens the screen that an intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent i) {
        try {
            // The class name comes from the intent's component, so an intent without one throws a
            // NullPointerException. A class that cannot be found fails the test as an
            // AssertionError.
            return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // No dialog, a hidden dialog, or a dialog without tv_msg all give an empty string, so
        // waitUntil conditions can call equals on the result without a null check.
        TextView msg = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_msg);
        return msg == null ? "" : msg.getText().toString();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found and NoSuchFieldException is thrown.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
