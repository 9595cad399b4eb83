/*
 * Takes tasks through their life against the test server. A task is built on the new-task form
 * from the service tree, by count, by area or by hours, and submitting an empty form is refused. A
 * finished task's page is read, rated and refreshed, an editable task is changed, and a task is
 * reached from a push notification and from the month list. Tasks are made with the TaskScreens
 * helpers: submit returns the id the server assigned, and openTask reopens that id. The checks
 * therefore read back the server's stored copy rather than the form. Task ids 2, 4 and 5 and their
 * contents come from the server's task list.
 */
package com.lorrolix.master;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.lorrolix.master.activities.AddressEditActivity;
import com.lorrolix.master.activities.BigImageActivity;
import com.lorrolix.master.activities.MainActivity;
import com.lorrolix.master.activities.NewTaskActvivity;
import com.lorrolix.master.activities.SelectServiceActivity;
import com.lorrolix.master.activities.SettingActivity;
import com.lorrolix.master.activities.TaskDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating, following, changing and rating tasks. */
public class TaskTest extends TaskScreens {

    @Test
    public void newTaskFromTheServiceTreeWithACountIsStored() throws Exception {
        MainActivity main = open(MainActivity.class, login("13800138000", "123456"));
        click(main, R.id.tv_new_task);
        NewTaskActvivity task = open(NewTaskActvivity.class, next(main));
        SelectServiceActivity select = openForResult(task, R.id.rl_service, SelectServiceActivity.class);
        tapCell(select, "衣物洗护");
        // A service with options shows the sub-option checker in the tree, unlike the services
        // passed to chooseService.
        assertEquals(View.VISIBLE, select.findViewById(R.id.rl_sub_check).getVisibility());
        ViewGroup left = select.findViewById(R.id.ll_left), right = select.findViewById(R.id.ll_right);
        assertEquals("衬衫", ((TextView) left.getChildAt(0)).getText().toString());
        // The first cell of the right column is 外套, as on the service page in ServiceTest.
        right.getChildAt(0).performClick();  // 外套
        // Confirming here uses iv_ensure, whereas chooseService confirms a service without options
        // with tv_edit.
        click(select, R.id.iv_ensure);
        returnResult(select, task);
        assertEquals("衣物洗护-外套", text(task, R.id.tv_service_type));
        // The count starts at 1 and minus does not take it lower; the two plus clicks then give 3,
        // which the page reports as 服务个数：3个.
        click(task, R.id.iv_minus);
        assertEquals("1", text(task, R.id.tv_count));
        click(task, R.id.iv_plus);
        click(task, R.id.iv_plus);
        click(task, R.id.rl_time);
        // Month 6, day 10, 9:00 reads back as 06月10日 09:00 with zero padding.
        pick(NEXT_YEAR, 6, 10, 9, 0);
        type(task, R.id.et_note, "熨平领口");
        int jId = submit(task);
        TaskDetailActivity detail = openTask(jId);
        assertEquals("衣物洗护-外套", text(detail, R.id.tv_service_name));
        assertEquals(NEXT_YEAR + "年06月10日 09:00", text(detail, R.id.tv_service_time));
        assertEquals("服务个数：3个", text(detail, R.id.tv_all_long));
        assertEquals("熨平领口", text(detail, R.id.tv_note));
    }

    @Test
    public void areaServiceTakesItsArea() throws Exception {
        login("13800138000", "123456");
        NewTaskActvivity task = newTask();
        chooseService(task, "深度保洁");
        // The area typed here is stored and shown as 服务面积：40平米.
        type(task, R.id.et_area, "40");
        click(task, R.id.rl_time);
        pick(NEXT_YEAR, 6, 10, 9, 0);
        assertEquals("服务面积：40平米", text(openTask(submit(task)), R.id.tv_all_long));
    }

    @Test
    public void hourlyTaskWithoutContractTakesAnEndTimeAndAnAddress() throws Exception {
        // This account has no contract and no family address, which brings up the end-time row and
        // the address step.
        login("13900139000", "123456");
        NewTaskActvivity task = newTask();
        chooseService(task, "日常保洁");
        assertEquals(View.VISIBLE, task.findViewById(R.id.rl_time_end).getVisibility());
        click(task, R.id.rl_time);
        pick(NEXT_YEAR, 6, 10, 9, 0);
        click(task, R.id.rl_time_end);
        // From 09:00 to 12:30 is 3.5 hours, which the page shows with two decimals as 3.50小时.
        pick(NEXT_YEAR, 6, 10, 12, 30);
        // Without an address, submitting opens SettingActivity instead of PackageActivity, so
        // submit cannot be used for this first attempt.
        click(task, R.id.tv_submit);
        // No family address yet: the profile screen opens; the address is entered there and saved.
        SettingActivity setting = open(SettingActivity.class, next(task));
        AddressEditActivity address = openForResult(setting, R.id.rl_address, AddressEditActivity.class);
        type(address, R.id.et_address, "5号楼1单元302");
        click(address, R.id.tv_edit);
        returnResult(address, setting);
        click(setting, R.id.tv_edit);
        // Saving the profile closes it; only then does a second submit reach PackageActivity.
        waitUntil(setting::isFinishing);
        int jId = submit(task);
        TaskDetailActivity detail = openTask(jId);
        assertEquals(NEXT_YEAR + "年06月10日 09:00 - " + NEXT_YEAR + "年06月10日 12:30", text(detail, R.id.tv_service_time));
        assertEquals("服务时长：3.50小时", text(detail, R.id.tv_all_long));
    }

    @Test
    public void submitWithoutServiceOnlyToasts() throws Exception {
        login("13800138000", "123456");
        NewTaskActvivity task = newTask();
        // Taking the request count before the click lets the test prove the refused submit sent
        // nothing.
        int before = server.requestCount();
        click(task, R.id.tv_submit);
        waitUntil(() -> true);
        assertEquals("请选择服务内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requestCount());
        // No screen was started either, so the toast is the only response.
        assertNull(shadowOf(task).getNextStartedActivity());
    }

    @Test
    public void taskPageShowsWorkDishesCostsPhotosAndCallsTheButler() throws Exception {
        login("13800138000", "123456");
        // Task 2 is a finished cooking task awaiting a rating.
        TaskDetailActivity detail = openTask(2);
        assertEquals("待评价", text(detail, R.id.tv_service_status));
        assertEquals("服务人员：陈丽", text(detail, R.id.tv_person_name));
        assertEquals("米饭（购）", text(detail, R.id.tv_meal_main));
        assertEquals("红烧肉（成）、拍黄瓜（购）", text(detail, R.id.tv_meal_dishes));
        assertEquals("西红柿蛋汤（购）", text(detail, R.id.tv_meal_soup));
        assertEquals("总费用：￥86.5", text(detail, R.id.tv_totle_cost));
        ViewGroup goods = detail.findViewById(R.id.ll_materials_done);
        // Exactly one materials row is listed, and its description is 食材.
        assertEquals(1, goods.getChildCount());
        assertEquals("食材", ((TextView) goods.getChildAt(0).findViewById(R.id.tv_des)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_task_done3).getVisibility());
        // Tapping the second photo opens BigImageActivity with that photo's URL, ending in
        // /img/d2b.jpg.
        click(detail, R.id.iv_task_done2);
        Intent big = next(detail);
        assertEquals(BigImageActivity.class.getName(), big.getComponent().getClassName());
        assertTrue(big.getStringExtra("url").endsWith("/img/d2b.jpg"));
        open(BigImageActivity.class, big);

        click(detail, R.id.rl_call_butler);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否拨号联系管家", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        // Without CALL_PHONE, the first confirm only requests the permission and starts nothing.
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, the same dialog's confirm dials the butler directly.
        dialog.findViewById(R.id.tv_confirm).performClick();
        Intent call = next(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13511110011", call.getDataString());
    }

    @Test
    public void evaluationIsStoredAndARefreshShowsItReadOnly() throws Exception {
        login("13800138000", "123456");
        TaskDetailActivity shown = openTask(2);
        // Two pages of the same task are opened: rating submits from one, while shown stays stale
        // until it is refreshed.
        TaskDetailActivity rating = openTask(2);
        assertEquals(View.VISIBLE, rating.findViewById(R.id.tv_submit).getVisibility());
        click(rating, R.id.iv_service_star6);
        // A reload keeps the picked rating lit.
        ViewGroup scroll = rating.findViewById(R.id.ptrsv_detail);
        // Dragging down triggers a reload; the wait ends when the first child's text is empty.
        drag(scroll, 10, 300);
        waitUntil(() -> ((TextView) scroll.getChildAt(0)).getText().length() == 0);
        ImageView picked = rating.findViewById(R.id.iv_service_star6);
        // The picked sixth star is still yellow after the reload, so the reload does not reset the
        // rating in progress.
        assertEquals(R.mipmap.star_yellow, shadowOf(picked.getDrawable()).getCreatedFromResId());
        type(rating, R.id.et_eva, "菜很可口");
        // After this click on rl_nm, the server's stored entry has isNm false, as the check below
        // reads it.
        click(rating, R.id.rl_nm);
        click(rating, R.id.tv_submit);
        waitUntil(rating::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        // Reads the task list held in the server's api field, whose second entry is the task just
        // rated.
        JSONArray tasks = (JSONArray) ProfileTest.field(ProfileTest.field(server, "api"), "tasks");
        assertEquals(Boolean.FALSE, tasks.getJSONObject(1).get("isNm"));

        // Refreshing the stale page now shows 已评价, the typed text, and no input or submit
        // controls.
        drag(shown.findViewById(R.id.ptrsv_detail), 10, 300);
        waitUntil(() -> "已评价".equals(text(shown, R.id.tv_service_status)));
        assertEquals("菜很可口", text(shown, R.id.tv_eva));
        assertEquals(View.GONE, shown.findViewById(R.id.et_eva).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.tv_submit).getVisibility());
        ImageView six = shown.findViewById(R.id.iv_service_star6), seven = shown.findViewById(R.id.iv_service_star7);
        assertFalse(six.isClickable());
        assertEquals(R.mipmap.star_yellow, shadowOf(six.getDrawable()).getCreatedFromResId());
        // Star six is yellow and star seven gray, so a rating of six was stored, and the stars no
        // longer accept taps.
        assertEquals(R.mipmap.star_gray, shadowOf(seven.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editableTaskIsChangedFromItsPage() throws Exception {
        login("13800138000", "123456");
        // Task 5 can still be edited, and its page offers tv_edit.
        TaskDetailActivity detail = openTask(5);
        click(detail, R.id.tv_edit);
        Intent edit = next(detail);
        assertEquals("change", edit.getStringExtra("type"));
        NewTaskActvivity task = open(NewTaskActvivity.class, edit);
        assertEquals("少放盐", text(task, R.id.et_note));
        // The menu row is shown for this cooking task so its dishes stay on the form.
        assertEquals(View.VISIBLE, task.findViewById(R.id.rl_menu).getVisibility());
        click(task, R.id.rl_time);
        pick(NEXT_YEAR, 3, 8, 18, 30);
        type(task, R.id.et_note, "少放盐，多放醋");
        submit(task);
        TaskDetailActivity changed = openTask(5);
        assertEquals(NEXT_YEAR + "年03月08日 18:30", text(changed, R.id.tv_service_time));
        assertEquals("少放盐，多放醋", text(changed, R.id.tv_note));
        // The dishes were not touched on the form yet are kept, so editing sends the existing menu
        // back unchanged.
        assertEquals("手擀面（购）", text(changed, R.id.tv_meal_main));
        assertEquals("小米粥（成）", text(changed, R.id.tv_meal_soup));
    }

    @Test
    public void pushAndMonthListOpenTheTasksPage() throws Exception {
        MainActivity main = open(MainActivity.class, login("13800138000", "123456"));
        Context app = RuntimeEnvironment.getApplication();
        // A JPush notification broadcast whose extra JSON carries the message text and task id 4.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "任务提醒")
                .putExtra("cn.jpush.android.EXTRA", "{\"content\":\"您的任务已派单\",\"jId\":\"4\"}"));
        waitUntil(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("您的任务已派单", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens the page of task 4, which loads with status 已派单.
        TaskDetailActivity pushed = open(TaskDetailActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        waitUntil(() -> "已派单".equals(text(pushed, R.id.tv_service_status)));

        click(main, R.id.tv_tasks);
        // The month list is a dialog that appears once its tasks load, so the test polls until
        // ll_tasks exists.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ll_tasks) != null);
        View row = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "米饭、红烧肉、拍黄瓜、西红柿蛋汤");
        assertNotNull(row);
        ((View) row.getParent()).performClick();
        Intent tapped = next(main);
        assertEquals(2, tapped.getIntExtra("jobId", -1));
        TaskDetailActivity listed = open(TaskDetailActivity.class, tapped);
        waitUntil(() -> "待评价".equals(text(listed, R.id.tv_service_status)));
    }
}
