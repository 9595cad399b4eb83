/*
 * Checks the bill screens against the test server's fixed data for one account: the current bill's
 * twelve cost rows, totals and discount breakdown, the monthly summary picked by year dialog and
 * month pager, and the contract screen. Expected amounts that depend on today's date come from
 * remainderNow, so the same arithmetic feeds several assertions. A second account with nothing due
 * covers the empty bill path.
 */
package com.lorrolix.master;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.lorrolix.master.activities.AgreementInfoActivity;
import com.lorrolix.master.activities.CostDetailActivity;
import com.lorrolix.master.activities.MonthTaskDetailActivity;
import com.lorrolix.master.activities.OrderHistoryActivity;
import com.lorrolix.master.activities.PayDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The family's bills: the current bill and its breakdown, the monthly summary, the contract. */
public class BillTest extends AppTest {

    static String money(double v) {
        // Two decimals as the screens print them, e.g. 111.5 becomes 111.50.
        return String.format("%.2f", v);
    }

    /** The row at position as the list's adapter draws it. */
    static View row(ListView list, int position) {
        // Passing no recycled view makes the adapter build a fresh row for this position.
        return list.getAdapter().getView(position, null, list);
    }

    /** Bill-free refund this month: allotments (101: 10 h at 50, 102: 4 at 80, 201: 10 at 15) not planned, at half price. */
    static double remainderNow() {
        LocalDate today = LocalDate.now();
        // Tomorrow still in this month means the ironing slot counts as planned; two days ahead
        // does the same for cooking.
        boolean ironing = today.plusDays(1).getMonth() == today.getMonth(), cooking = today.plusDays(2).getMonth() == today.getMonth();
        // Half prices are 25, 40 and 7.5, with 7 cleaning hours always left: mid-month 175 + 2×40
        // + 5×7.5 = 292.5, on a month's last day 175 + 3×40 + 10×7.5 = 370.
        return 7 * 25 + (cooking ? 2 : 3) * 40 + (ironing ? 5 : 10) * 7.5;
    }

    @Test
    public void currentBillShowsTwelveRowsTotalsAndItsBreakdown() throws Exception {
        login("13800138000", "123456");
        CostDetailActivity bill = open(CostDetailActivity.class);
        LinearLayout rows = bill.findViewById(R.id.ll_cost);
        // Rows arrive with the server's answer, so the test waits for all twelve.
        waitUntil(() -> rows.getChildCount() == 12);
        // The total is the in-plan 3800 at 95% (3610) plus the out-of-plan 350 at 90% (315), less
        // the refund: mid-month 3925 − 292.5 = 3632.50.
        double rem = remainderNow(), total = 3610 + 315 - rem;
        String[][] expected = {{"固定套餐", "3000.00"}, {"管家月服务费", "800.00"}, {"物料费用", "111.50"}, {"管家服务", "0.00"},
                {"家务保洁", "0.00"}, {"买菜做饭", "0.00"}, {"穿用洗护", "0.00"}, {"车辆司乘", "350.00"}, {"家庭陪护", "0.00"},
                {"家电清洁", "0.00"}, {"家居保养", "0.00"}, {"套餐余量返额", money(rem)}};
        for (int i = 0; i < 12; i++) {
            View r = rows.getChildAt(i);
            assertEquals(expected[i][0], text(r, R.id.tv_name));
            assertEquals("￥ " + expected[i][1], text(r, R.id.tv_cost));
            assertEquals("服务时间：" + YearMonth.now(), text(r, R.id.tv_time));
        }
        assertEquals(money(total), text(bill, R.id.tv_cost));
        // tv_all instead adds undiscounted fees and materials: mid-month 4261.5 − 292.5 = 3969.00.
        assertEquals(money(3800 + 350 + 111.5 - rem), text(bill, R.id.tv_all));

        click(bill, R.id.tv_detail);
        // Read without waiting, so the detail screen must be started straight from the click.
        Intent in = shadowOf(bill).getNextStartedActivity();
        assertEquals(PayDetailActivity.class.getName(), in.getComponent().getClassName());
        PayDetailActivity detail = open(PayDetailActivity.class, in);
        assertEquals("智享服务套餐折扣", text(detail, R.id.tv_in_level));
        assertEquals("已为您优惠(元)", text(detail, R.id.tv_wnyh));
        int[] ids = {R.id.tv_cut, R.id.tv_pay, R.id.tv_in_cost, R.id.tv_in_cut, R.id.tv_star_cut, R.id.tv_in_cost_cut,
                R.id.tv_out_cut, R.id.tv_out_cost_cut, R.id.tv_m_cost, R.id.tv_back};
        // The overall cut 225.00 is the in-plan 190.00 plus the out-of-plan 35.00.
        String[] values = {"225.00", money(total), "800.00", "190.00", "6.00", "3610.00", "35.00", "315.00", "111.50", money(rem)};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(detail, ids[i]));
    }

    @Test
    public void noBillDueHasNoDiscountDetail() throws Exception {
        login("13900139000", "123456");
        CostDetailActivity bill = open(CostDetailActivity.class);
        // With nothing to draw, the only sign that the request finished is the getCostNow log
        // line.
        waitUntil(() -> !ShadowLog.getLogsForTag("getCostNow").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("getCostNow").get(0).msg.contains("没有待支付的账单"));
        assertEquals(0, ((LinearLayout) bill.findViewById(R.id.ll_cost)).getChildCount());
        // Without a bill the detail button only shows a toast and opens nothing.
        click(bill, R.id.tv_detail);
        assertEquals("暂无折扣信息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(bill).getNextStartedActivity());
    }

    private void pickYear(OrderHistoryActivity a, int year) {
        click(a, R.id.rl_year_selector);
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // The dialog's first NumberPicker is taken as the year wheel; views does not descend into
        // pickers, so their inner text fields are skipped.
        NumberPicker wheel = views(root, NumberPicker.class).get(0);
        wheel.setValue(year);
        // The confirm button is found by its 确定 label, then the header must show the picked year.
        assertTrue(withText(root, "确定").performClick());
        assertEquals(year + "年", text(a, R.id.tv_year));
    }

    /** Swipes the month pager to the tab's page and taps the tab. */
    private void pickMonth(OrderHistoryActivity a, int month) {
        ViewPager pager = a.findViewById(R.id.vp_select_month);
        // Months 1–6 sit on page 0 and 7–12 on page 1; labels are zero-padded, so 7 looks for 07月
        // and 10 for 10月.
        pager.setCurrentItem(month > 6 ? 1 : 0);
        View label = withText(pager, (month < 10 ? "0" : "") + month + "月");
        // The label's parent view is the one clicked.
        assertTrue(((View) label.getParent()).performClick());
    }

    @Test
    public void monthlySummaryByMonthAndYearWithPlanBarsAndTaskLines() throws Exception {
        login("13800138000", "123456");
        OrderHistoryActivity a = open(OrderHistoryActivity.class);
        YearMonth now = YearMonth.now(), last = now.minusMonths(1);
        assertEquals(now.getYear() + "年", text(a, R.id.tv_year));
        // Current-month data counts as loaded once materials read 111.50.
        waitUntil(() -> text(a, R.id.tv_material).equals("111.50"));
        assertEquals("3000.00", text(a, R.id.tv_main));
        assertEquals("800.00", text(a, R.id.tv_due));
        assertEquals("350.00", text(a, R.id.tv_drive));
        assertEquals(money(3800 + 350 + 111.5 - remainderNow()), text(a, R.id.tv_monthly_cost));
        LinearLayout plan = a.findViewById(R.id.ll_cost_in_plan);
        assertEquals(3, plan.getChildCount());
        View cleaning = plan.getChildAt(0);
        assertEquals("日常保洁", text(cleaning, R.id.tv_name));
        assertEquals("7.00小时", text(cleaning, R.id.tv_left));
        assertEquals("10.00小时", text(cleaning, R.id.tv_all));
        // Cleaning has 7 of 10 hours left, so once laid out the used bar is 7/10 of the full bar
        // in integer pixels, e.g. 210 for 300.
        waitUntil(() -> cleaning.findViewById(R.id.v).getWidth() > 0
                && cleaning.findViewById(R.id.v_costed).getLayoutParams().width == cleaning.findViewById(R.id.v).getWidth() * 7 / 10);
        assertEquals("家庭烹饪", text(plan.getChildAt(1), R.id.tv_name));
        assertEquals(View.GONE, a.findViewById(R.id.tv_month_task_detail).getVisibility());

        // In January the previous month lies in last year, so the year is changed before the
        // month.
        if (last.getYear() != now.getYear()) pickYear(a, last.getYear());
        pickMonth(a, last.getMonthValue());
        waitUntil(() -> text(a, R.id.tv_material).equals("12.00"));
        assertEquals("240.00", text(a, R.id.tv_jd));
        assertEquals("0.00", text(a, R.id.tv_drive));
        assertEquals("6.00小时", text(plan.getChildAt(0), R.id.tv_left));

        // A year back: the month before the contract, paid by the hour, with its task lines.
        pickYear(a, now.getYear() - 1);
        pickMonth(a, now.getMonthValue());
        waitUntil(() -> text(a, R.id.tv_material).equals("30.00"));
        assertEquals("200.00", text(a, R.id.tv_clean));
        assertEquals("0.00", text(a, R.id.tv_main));
        // 230.00 is the 200.00 cleaning labour plus 30.00 materials, with no fixed fee.
        assertEquals("230.00", text(a, R.id.tv_monthly_cost));
        assertEquals(View.GONE, plan.getVisibility());
        click(a, R.id.tv_month_task_detail);
        Intent in = next(a);
        // YearMonth's text form is yyyy-MM, which the task-line screen receives as its date.
        assertEquals(now.minusYears(1).toString(), in.getStringExtra("date"));
        MonthTaskDetailActivity lines = open(MonthTaskDetailActivity.class, in);
        ListView list = lines.findViewById(R.id.lv_month_details);
        // One labour line and one materials line are expected.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        View labour = row(list, 0), goods = row(list, 1);
        assertEquals("日常保洁", text(labour, R.id.tv_name));
        assertEquals("[人工费]", text(labour, R.id.tv_type));
        assertEquals("￥ 200.00", text(labour, R.id.tv_cost));
        assertEquals("清洁剂", text(goods, R.id.tv_name));
        assertEquals("[物料]", text(goods, R.id.tv_type));
        assertEquals("￥ 30.00", text(goods, R.id.tv_cost));
    }

    @Test
    public void contractShowsEveryFieldAndService() throws Exception {
        login("13800138000", "123456");
        AgreementInfoActivity a = open(AgreementInfoActivity.class);
        waitUntil(() -> !text(a, R.id.tv_start_time).isEmpty());
        // The contract starts on the first day of the month eleven months back and runs 24 months,
        // ending the day before; 91200.00 is 24 × 3800.
        LocalDate start = YearMonth.now().minusMonths(11).atDay(1);
        int[] ids = {R.id.tv_start_time, R.id.tv_end_time, R.id.tv_address, R.id.tv_level, R.id.tv_limit, R.id.tv_plimit,
                R.id.tv_inplan_cut, R.id.tv_outplan_cut, R.id.tv_inplan, R.id.tv_all, R.id.tv_cost, R.id.tv_sign_person, R.id.tv_phone,
                R.id.tv_store_overseer, R.id.tv_store_phone, R.id.tv_office_overseer, R.id.tv_office_phone};
        String[] values = {start.toString(), start.plusMonths(24).minusDays(1).toString(), "万柳书院3号楼2单元501", "智享", "2000.00元",
                "5000.00元", "9.5折", "9折", "3000.00元", "91200.00元", "800.00元", "张伟", "13800138000", "孙店长", "010-62581234",
                "周督导", "010-62585678"};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(a, ids[i]));
        LinearLayout services = a.findViewById(R.id.ll_sevices);
        String[][] rows = {{"日常保洁", "10小时"}, {"家庭烹饪", "4次"}, {"衣物洗护", "10个"}};
        assertEquals(rows.length, services.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(services.getChildAt(i), R.id.tv_name));
            assertEquals(rows[i][1], text(services.getChildAt(i), R.id.tv_amount));
        }
    }
}
