/*
 * Exercises three flows against the test server: the logged-in home screen's entries, the service
 * catalogue a visitor reaches without logging in, and a cooking order placed from a service page.
 * Each test clicks a view and takes the Intent that screen started with next. It checks that
 * Intent's target class and extras, then opens the target itself, so screens chain only through
 * those captured Intents. openService and dish poll with waitUntil until the text to tap has
 * loaded, because catalogue and menu entries appear only after their data arrives.
 */
package com.lorrolix.master;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrolix.master.activities.AboutUsActivity;
import com.lorrolix.master.activities.AgreementInfoActivity;
import com.lorrolix.master.activities.AllServicesIntroductionActivity;
import com.lorrolix.master.activities.AssistantDetailActivity;
import com.lorrolix.master.activities.CostDetailActivity;
import com.lorrolix.master.activities.HuoDongListActivity;
import com.lorrolix.master.activities.LoginActivty;
import com.lorrolix.master.activities.MainActivity;
import com.lorrolix.master.activities.MenuActivity;
import com.lorrolix.master.activities.MyFDActivity;
import com.lorrolix.master.activities.NewTaskActvivity;
import com.lorrolix.master.activities.OrderHistoryActivity;
import com.lorrolix.master.activities.PayHistoryActivity;
import com.lorrolix.master.activities.ResetPhoneActivity;
import com.lorrolix.master.activities.ServiceDetailActivity;
import com.lorrolix.master.activities.SettingActivity;
import com.lorrolix.master.activities.TaskDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home hub, the visitor's service pages and ordering from a service page. */
public class ServiceTest extends TaskScreens {

    @Test
    public void homeEntriesOpenTheirScreens() throws Exception {
        // Account 13800138000 already has a butler, so its login leads straight to MainActivity;
        // SessionTest shows 13900139000 stopping at the butler choice instead.
        MainActivity main = open(MainActivity.class, login("13800138000", "123456"));
        // Each of the twelve rows pairs a home-screen view id with the activity class its click
        // must start, and all are tried in turn on the same MainActivity.
        Object[][] entries = {
                {R.id.tv_all_service, AllServicesIntroductionActivity.class}, {R.id.tv_new_task, NewTaskActvivity.class},
                {R.id.tv_huodong, HuoDongListActivity.class}, {R.id.tv_order_history, OrderHistoryActivity.class},
                {R.id.tv_cost_detail, CostDetailActivity.class}, {R.id.tv_pay_history, PayHistoryActivity.class},
                {R.id.tv_my_fd, MyFDActivity.class}, {R.id.tv_agreement, AgreementInfoActivity.class},
                {R.id.tv_butler, AssistantDetailActivity.class}, {R.id.tv_setting, SettingActivity.class},
                {R.id.tv_reset_phone, ResetPhoneActivity.class}, {R.id.tv_about, AboutUsActivity.class}};
        for (Object[] e : entries) {
            click(main, (Integer) e[0]);
            Intent intent = next(main);
            // The component holds only a class name string, so the expected class is compared by
            // name.
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            // asSubclass turns the Object cell into a Class of Activity so it fits the bound that
            // open requires.
            Activity screen = open(((Class<?>) e[1]).asSubclass(Activity.class), intent);
            // The condition holds from the start, so this wait ends on its first check.
            waitUntil(() -> true);
            // The short class name is the failure message, so a screen that finishes itself on
            // start is named in the report.
            assertFalse(intent.getComponent().getShortClassName(), screen.isFinishing());
            if (screen instanceof AssistantDetailActivity) {
                // The butler's phone arrives from the server after the screen opens, so the test
                // polls for it; 13511110011 is the butler of this account.
                waitUntil(() -> "电话：13511110011".equals(text(screen, R.id.tv_phone)));
            } else if (screen instanceof NewTaskActvivity) {
                assertEquals("任务填写", text(screen, R.id.tv_title));
            } else if (screen instanceof AllServicesIntroductionActivity) {
                // The home entry marks the catalogue with type "login", which tells it apart from
                // the visitor path in the next test.
                assertEquals("login", intent.getStringExtra("type"));
            }
        }
    }

    @Test
    public void visitorSeesServicesAndIsAskedToLogIn() throws Exception {
        LoginActivty login = open(LoginActivty.class);
        // tv_visitor starts the catalogue without any login call.
        click(login, R.id.tv_visitor);
        AllServicesIntroductionActivity all = open(AllServicesIntroductionActivity.class, next(login));
        ServiceDetailActivity detail = openService(all, "衣物洗护");
        // This banner on the service page is shown here because no one is logged in.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_visitor).getVisibility());
        ViewGroup left = detail.findViewById(R.id.ll_left), right = detail.findViewById(R.id.ll_right);
        // Sub-options are split into two columns: 衬衫 heads the left one and 外套 heads the right.
        assertEquals("衬衫", ((TextView) left.getChildAt(0)).getText().toString());
        assertEquals("外套", ((TextView) right.getChildAt(0)).getText().toString());
        click(detail, R.id.tv_to_use);
        // Ordering as a visitor opens this prompt instead of starting the order form.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("为了能为您提供诚信的服务，请登录后下单", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        // The sub-option checker stays hidden for a visitor, although SelectServiceActivity shows
        // it for the same service.
        assertEquals(View.GONE, detail.findViewById(R.id.rl_sub_check).getVisibility());
        dialog.findViewById(R.id.tv_confirm).performClick();
        // Confirming sends the visitor to the login screen.
        assertEquals(LoginActivty.class.getName(), next(detail).getComponent().getClassName());
        // The catalogue closes later than the detail page does, so the test waits for it.
        waitUntil(all::isFinishing);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void cookingOrderedFromItsServicePageSendsItsDishes() throws Exception {
        MainActivity main = open(MainActivity.class, login("13800138000", "123456"));
        click(main, R.id.tv_all_service);
        ServiceDetailActivity detail = openService(open(AllServicesIntroductionActivity.class, next(main)), "家庭烹饪");
        click(detail, R.id.tv_to_use);
        Intent order = next(detail);
        // Type "discover" marks an order started from a service page, unlike "new" from newTask or
        // "change" from a task's page.
        assertEquals("discover", order.getStringExtra("type"));
        NewTaskActvivity task = open(NewTaskActvivity.class, order);
        // The form comes with its service already filled in, so chooseService is not needed.
        assertEquals("家庭烹饪", text(task, R.id.tv_service_type));
        MenuActivity menu = openForResult(task, R.id.rl_menu, MenuActivity.class);
        // The marks map to the stored suffixes checked at the end: tv_jjcmcp gives 成, tv_cgsc
        // gives 购 and tv_jysc gives 有.
        dish(menu, "米饭", R.id.tv_jjcmcp);
        // tv_jcc and tv_tz switch the category on show, so each dish is found in its own list.
        click(menu, R.id.tv_jcc);
        dish(menu, "红烧肉", R.id.tv_cgsc);
        click(menu, R.id.tv_tz);
        dish(menu, "小米粥", R.id.tv_jysc);
        click(menu, R.id.tv_edit);
        returnResult(menu, task);
        // Three dishes are chosen, yet fl_dish holds exactly one child, not one per dish.
        assertEquals(1, ((ViewGroup) task.findViewById(R.id.fl_dish)).getChildCount());
        click(task, R.id.rl_time);
        // The wheels run year, month, day, hour, minute, as TaskTest shows when 6, 10, 9, 0
        // becomes 06月10日 09:00; next year keeps the date in the future on any run.
        pick(NEXT_YEAR, 5, 1, 17, 0);
        TaskDetailActivity stored = openTask(submit(task));
        assertEquals("米饭（成）", text(stored, R.id.tv_meal_main));
        assertEquals("红烧肉（购）", text(stored, R.id.tv_meal_dishes));
        assertEquals("小米粥（有）", text(stored, R.id.tv_meal_soup));
    }

    /**
     * Polls until the named service appears, clicks it, and opens the detail page that the click
     * started.
     */
    private ServiceDetailActivity openService(AllServicesIntroductionActivity all, String name) throws InterruptedException {
        // withText returns null until the list has loaded; the lookup is repeated on the next line
        // because the lambda's result is not kept.
        waitUntil(() -> withText(all.getWindow().getDecorView(), name) != null);
        withText(all.getWindow().getDecorView(), name).performClick();
        return open(ServiceDetailActivity.class, next(all));
    }

    /** Taps a dish of the category on show and marks it with one of 购/成/有. */
    private void dish(MenuActivity menu, String name, int mark) throws InterruptedException {
        waitUntil(() -> withText(menu.getWindow().getDecorView(), name) != null);
        withText(menu.getWindow().getDecorView(), name).performClick();
        // Tapping a dish opens the panel holding the mark buttons, which must be visible before a
        // mark is clicked.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rl_cancle).getVisibility());
        click(menu, mark);
        waitUntil(() -> true);
    }
}
