/*
 * Drives family A's bill through the payment screens and checks the transaction history and the
 * points balance against the test server's seeded data. bill, payScreen and pay are chained in
 * that order. Each one clicks a button on the current screen, reads the started intent with next,
 * checks its target class and opens it, so a test can stop at any screen along the way. Amounts
 * come from BillTest's money and remainderNow helpers. Points convert at 100 per yuan, as the 600
 * points shown as 6.00 bear out.
 */
package com.lorrolix.master;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorrolix.master.activities.CostDetailActivity;
import com.lorrolix.master.activities.FDTipsActivity;
import com.lorrolix.master.activities.MyFDActivity;
import com.lorrolix.master.activities.PayHistoryActivity;
import com.lorrolix.master.activities.PayResultActivity;
import com.lorrolix.master.activities.SelectPayModeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.lorrolix.master.BillTest.money;
import static com.lorrolix.master.BillTest.remainderNow;
import static com.lorrolix.master.BillTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying the current bill, the transactions, the points. */
public class PaymentTest extends AppTest {

    /** Logs in family A and opens its current bill once the server's figures are in. */
    private CostDetailActivity bill() throws Exception {
        login("13800138000", "123456");
        CostDetailActivity bill = open(CostDetailActivity.class);
        // The bill shows "0.00" until the server's figures arrive, so waiting for any other value
        // means they are loaded.
        waitUntil(() -> !text(bill, R.id.tv_cost).equals("0.00"));
        return bill;
    }

    private SelectPayModeActivity payScreen(CostDetailActivity bill, int button) throws Exception {
        // button picks which bill is paid: tv_to_pay for the service bill, tv_mto_pay for
        // materials; both lead to the same pay-mode screen.
        click(bill, button);
        Intent in = next(bill);
        assertEquals(SelectPayModeActivity.class.getName(), in.getComponent().getClassName());
        return open(SelectPayModeActivity.class, in);
    }

    /** Pays and opens the result screen that the payment leads to. */
    private PayResultActivity pay(SelectPayModeActivity pay) throws Exception {
        // Alipay is chosen explicitly, so the outcome depends on what PayTask returns here; unless
        // a test changes its status, the result screen reports a failure.
        click(pay, R.id.rl_alipay);
        click(pay, R.id.tv_to_pay);
        Intent in = next(pay);
        assertEquals(PayResultActivity.class.getName(), in.getComponent().getClassName());
        return open(PayResultActivity.class, in);
    }

    @Test
    public void serviceBillWithPointsByAlipayIsUnpaidAndThePayScreenCloses() throws Exception {
        SelectPayModeActivity pay = payScreen(bill(), R.id.tv_to_pay);
        // The service total is the two charges minus the remainder now due from BillTest. With 600
        // points worth 6.00, the amount to pay is that total minus 6.
        double total = 3610 + 315 - remainderNow();
        assertEquals("服务总费用", text(pay, R.id.tv_pay_title));
        assertEquals("￥" + money(total), text(pay, R.id.tv_all));
        assertEquals("600", text(pay, R.id.tv_count));
        assertEquals("6.00", text(pay, R.id.tv_price));
        assertEquals("实际付款￥" + money(total - 6), text(pay, R.id.tv_for_pay));
        PayResultActivity result = pay(pay);
        assertEquals("支付失败", text(result, R.id.tv_result));
        click(result, R.id.tv_function);
        // Only the pay screen is required to close after a failed result; the bill screen is not
        // checked here.
        waitUntil(pay::isFinishing);
    }

    @Test
    public void weChatNotInstalledThenAlipayWithoutPoints() throws Exception {
        SelectPayModeActivity pay = payScreen(bill(), R.id.tv_to_pay);
        double total = 3610 + 315 - remainderNow();
        // Unticking the points box removes the 6.00 deduction, so the amount to pay equals the
        // total.
        click(pay, R.id.iv_fd_check);
        assertEquals("实际付款￥" + money(total), text(pay, R.id.tv_for_pay));
        click(pay, R.id.rl_wechat);
        click(pay, R.id.tv_to_pay);
        // The missing app is reported by a toast and the pay button stays clickable, so the same
        // screen can then pay by Alipay.
        assertEquals("您尚未安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.findViewById(R.id.tv_to_pay).isClickable());
        assertEquals("支付失败", text(pay(pay), R.id.tv_result));
    }

    @Test
    public void pointsWorthMoreThanTheBillPayNoLessThanNothingAndARefusalIsShown() throws Exception {
        CostDetailActivity bill = bill();
        click(bill, R.id.tv_to_pay);
        Intent in = next(bill);
        // Copies the real intent but overrides sum with 5.0 and FD with 600. A 5.00 bill caps the
        // usable points at 500, so the whole bill is covered and the amount to pay is 0.00.
        SelectPayModeActivity pay = open(SelectPayModeActivity.class, new Intent(in).putExtra("sum", 5.0).putExtra("FD", 600));
        assertEquals("500", text(pay, R.id.tv_count));
        assertEquals("实际付款￥0.00", text(pay, R.id.tv_for_pay));
        click(pay, R.id.rl_alipay);
        click(pay, R.id.tv_to_pay);
        // The button becomes clickable again once the refusal is handled, and the toast is read
        // only after that.
        waitUntil(() -> pay.findViewById(R.id.tv_to_pay).isClickable());
        assertEquals("支付金额有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void materialsBillPaidClosesTheBillScreens() throws Exception {
        CostDetailActivity bill = bill();
        SelectPayModeActivity pay = payScreen(bill, R.id.tv_mto_pay);
        assertEquals("物料总费用", text(pay, R.id.tv_pay_title));
        // Materials bills hide the points row, so no deduction applies to the 111.50.
        assertEquals(View.GONE, pay.findViewById(R.id.rl_fd_cut).getVisibility());
        assertEquals("实际付款￥111.50", text(pay, R.id.tv_for_pay));
        // Reads PayTask's static resultStatus by reflection and swaps in "9000" for this test. The
        // finally block restores the previous value so later tests again see an unpaid result.
        Field status = PayTask.class.getDeclaredField("resultStatus");
        status.setAccessible(true);
        Object unpaid = status.get(null);
        status.set(null, "9000");
        try {
            PayResultActivity result = pay(pay);
            assertEquals("支付成功", text(result, R.id.tv_result));
            click(result, R.id.tv_function);
            // A paid materials bill closes both the pay screen and the bill screen that led to it.
            waitUntil(() -> pay.isFinishing() && bill.isFinishing());
        } finally {
            status.set(null, unpaid);
        }
    }

    /** Scrolls the list to its top (or bottom), then drags a finger 150dp down (or up) over it and lets go. */
    private static void pull(PullToRefreshListView view, boolean down) {
        ListView list = view.getRefreshableView();
        // Selecting the first or last row puts the list at the edge the pull needs. Idling the
        // main looper applies that selection before the drag starts at mid-height.
        list.setSelection(down ? 0 : list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        drag(view, view.getHeight() / 2f, down ? 150 : -150);
    }

    @Test
    public void transactionsPageUpAndReloadDown() throws Exception {
        login("13800138000", "123456");
        PayHistoryActivity a = open(PayHistoryActivity.class);
        PullToRefreshListView view = a.findViewById(R.id.ptrlv_list);
        ListView list = view.getRefreshableView();
        // The first page holds ten rows, with the newest first.
        waitUntil(() -> list.getAdapter().getCount() == 10);
        View newest = row(list, 0), second = row(list, 1);
        assertEquals("物料费", text(newest, R.id.tv_type));
        assertEquals("￥ 12.00", text(newest, R.id.tv_paid_amount));
        assertEquals("支付方式：微信支付", text(newest, R.id.tv_paid_method));
        assertEquals("支付成功", text(newest, R.id.tv_status));
        assertEquals("￥ 3440.00", text(second, R.id.tv_paid_amount));
        // A row paid partly with points shows the points used on its own line.
        assertEquals("飞豆抵扣：100", text(second, R.id.tv_fd));

        // Pulling up past the last row loads the next page: four older rows bring the count to 14,
        // with the oldest at index 13.
        pull(view, false);
        waitUntil(() -> list.getAdapter().getCount() == 14);
        View oldest = row(list, 13);
        assertEquals("服务费", text(oldest, R.id.tv_type));
        assertEquals("￥ 200.00", text(oldest, R.id.tv_paid_amount));

        // Pulling down reloads from the start and replaces the fourteen rows with the first page
        // of ten.
        pull(view, true);
        waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals("￥ 12.00", text(row(list, 0), R.id.tv_paid_amount));

        // Without the server a pull still ends.
        server.shutdown();
        pull(view, false);
        waitUntil(() -> "网络请求失败,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed request, the pull view's third child is left with empty text.
        assertEquals("", ((TextView) view.getChildAt(2)).getText().toString());
    }

    @Test
    public void pointsBalanceFlowAndTips() throws Exception {
        login("13800138000", "123456");
        MyFDActivity a = open(MyFDActivity.class);
        ListView list = a.findViewById(R.id.lv_fd_detail);
        // Waits for both the three detail rows and the balance, since they may arrive separately.
        // 500 + 200 minus 100 gives the 600 shown.
        waitUntil(() -> list.getAdapter().getCount() == 3 && text(a, R.id.tv_fd_count).equals("600"));
        // Each row holds a title, a signed amount, and an order number that only the deduction row
        // shows.
        String[][] rows = {{"账单抵扣", "-100", "订单号：P20002"}, {"评价奖励", "+200", ""}, {"签约奖励", "+500", ""}};
        for (int i = 0; i < 3; i++) {
            View r = row(list, i);
            assertEquals(rows[i][0], text(r, R.id.tv_title));
            assertEquals(rows[i][1], text(r, R.id.tv_account));
            assertEquals(rows[i][2], text(r, R.id.tv_number));
        }
        assertEquals(View.GONE, a.findViewById(R.id.rl_none).getVisibility());

        click(a, R.id.tv_tips);
        FDTipsActivity tips = open(FDTipsActivity.class, next(a));
        int[] tabs = {R.id.rl_how_to_get, R.id.rl_how_to_rule, R.id.rl_how_to_use};
        int[] pages = {R.id.rl_tips_for_get, R.id.rl_tips_for_rule, R.id.rl_tips_for_use};
        // The tips screen opens on its third page. Each tab click then shows only its own page and
        // makes its own tab unclickable.
        assertEquals(View.VISIBLE, tips.findViewById(R.id.rl_tips_for_use).getVisibility());
        for (int tab = 0; tab < 3; tab++) {
            click(tips, tabs[tab]);
            for (int p = 0; p < 3; p++)
                assertEquals(p == tab ? View.VISIBLE : View.GONE, tips.findViewById(pages[p]).getVisibility());
            assertFalse(tips.findViewById(tabs[tab]).isClickable());
        }
    }

    @Test
    public void noPointsShowsTheEmptyState() throws Exception {
        // Family B has no points, so the empty view replaces the list and the balance reads 0.
        login("13900139000", "123456");
        MyFDActivity a = open(MyFDActivity.class);
        waitUntil(() -> a.findViewById(R.id.rl_none).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.lv_fd_detail).getVisibility());
        assertEquals("0", text(a, R.id.tv_fd_count));
    }
}
