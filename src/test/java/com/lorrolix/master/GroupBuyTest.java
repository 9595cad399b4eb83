/*
 * Exercises the group-buy list and the ad popup from MainActivity against the in-process test
 * server, with helpers from ProfileTest. The list screen counts as ready only when both its offers
 * and its ranking have loaded; joining an offer either creates the family's group or reopens it,
 * and both share buttons route through WxShareUtils, which finds no WeChat here and toasts. The ad
 * tests follow the popup either into its banner page and share intents or straight to being
 * closed.
 */
package com.lorrolix.master;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrolix.master.activities.BannerDetailActivity;
import com.lorrolix.master.activities.HuoDongActivity;
import com.lorrolix.master.activities.HuoDongListActivity;
import com.lorrolix.master.activities.MainActivity;
import com.lorrolix.master.bean.Banner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static com.lorrolix.master.ProfileTest.A;
import static com.lorrolix.master.ProfileTest.B;
import static com.lorrolix.master.ProfileTest.PWD;
import static com.lorrolix.master.ProfileTest.dialogText;
import static com.lorrolix.master.ProfileTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group-buy offers and the ad popup with its banner, from MainActivity against the server stand-in. */
public class GroupBuyTest extends AppTest {

    @Test
    public void groupBuyListShowsOffersAndJoiningCreatesThenReopensTheFamilysGroup() throws Exception {
        MainActivity home = start(login(A, PWD));
        HuoDongListActivity list = openList(home);
        LinearLayout rows = list.findViewById(R.id.ll_huodong);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        // Row 0 is a running offer: its join label reads 立即开团 and its count 8人.
        assertEquals("家电清洗拼团|立即开团|8人", row(rows, 0, R.id.tv_name) + "|" + row(rows, 0, R.id.tv_join) + "|" + row(rows, 0, R.id.tv_count));
        // The period runs from five days ago to ten days ahead, both dates as yyyy.MM.dd.
        assertEquals("活动时间：" + LocalDate.now().minusDays(5).format(day) + "-" + LocalDate.now().plusDays(10).format(day), row(rows, 0, R.id.tv_time));
        // Rows 1 and 2 are a not-yet-started and an ended offer, told apart by their join labels.
        assertEquals("即将开始", row(rows, 1, R.id.tv_join));
        assertEquals("已结束", row(rows, 2, R.id.tv_join));
        assertTrue(text(list, R.id.tv_rule).startsWith("1. 活动期间开团或参团均可享受团购价"));
        assertEquals("家电清洗拼团拼团排行榜", text(list, R.id.tv_phb));
        // Ranking phones are masked to their first three and last four digits; only two groups
        // exist, so the third slot is hidden.
        assertEquals("137****5678|5|136****5432|3", text(list, R.id.tv_phone_first) + "|" + text(list, R.id.tv_count_first) + "|"
                + text(list, R.id.tv_phone_second) + "|" + text(list, R.id.tv_count_second));
        assertEquals(View.GONE, list.findViewById(R.id.rl_third).getVisibility());

        rows.getChildAt(0).findViewById(R.id.tv_join).performClick();
        Intent created = next(list);
        // With no group yet, joining returns type new and the group number G10004.
        assertEquals("new|G10004", created.getStringExtra("type") + "|" + created.getStringExtra("number"));
        HuoDongActivity group = start(created);
        // The group page opens with a dialog prompting the user to share.
        assertEquals("点击分享，赶快找小伙伴一起拼团吧", dialogText());
        String page = "http://127.0.0.1:" + server.port() + "/group/page";
        // The page URL carries the group number, fytype=app and user id 1, on the test server's
        // host and port.
        assertEquals(page + "?grNumber=G10004&fytype=app&uId=1", shadowOf((WebView) group.findViewById(R.id.wv_pic)).getLastLoadedUrl());
        assertShares(group);

        // The family's group now ranks third, and joining again opens it.
        list = openList(home);
        // The new group has one member, fewer than the 5 and 3 ahead of it, so it ranks third
        // under the family's masked phone.
        assertEquals("138****8000|1", text(list, R.id.tv_phone_third) + "|" + text(list, R.id.tv_count_third));
        ((LinearLayout) list.findViewById(R.id.ll_huodong)).getChildAt(0).findViewById(R.id.tv_join).performClick();
        Intent old = next(list);
        // A second join reuses the group: type old, the same number, and the bare page URL without
        // a query.
        assertEquals("old|G10004|" + page, old.getStringExtra("type") + "|" + old.getStringExtra("number") + "|" + old.getStringExtra("url"));
        assertShares(list);
    }

    @Test
    public void joiningWithoutAHouseAddressLeadsToSettings() throws Exception {
        login(B, PWD);
        HuoDongListActivity list = loaded(open(HuoDongListActivity.class));
        ((LinearLayout) list.findViewById(R.id.ll_huodong)).getChildAt(0).findViewById(R.id.tv_join).performClick();
        // Joining is stopped by a dialog asking to complete the family address, whose 去设置 button
        // leads to SettingActivity.
        waitUntil(() -> dialogText().equals("请先完善家庭地址"));
        TextView go = ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm);
        assertEquals("去设置", go.getText().toString());
        go.performClick();
        assertEquals("com.lorrolix.master.activities.SettingActivity", next(list).getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void adFromTheLoginOpensItsBannerWhoseSharePanelReachesTheShareIntents() throws Exception {
        MainActivity home = start(login(A, PWD));
        // Logging in leaves the ad popup showing on the home screen.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Tapping the picture closes the popup and opens the banner, passed as a serializable
        // extra.
        assertTrue(ad.findViewById(R.id.iv_pic).performClick());
        assertFalse(ad.isShowing());
        Intent i = next(home);
        Banner banner = (Banner) i.getSerializableExtra("banner");
        assertEquals("全屋保洁限时优惠", banner.getLsi().get(0).getShContent());

        BannerDetailActivity detail = start(i);
        assertEquals("春季大扫除", text(detail, R.id.tv_title));
        String img = "http://127.0.0.1:" + server.port() + "/img/";
        WebView page = detail.findViewById(R.id.wv_pic);
        assertEquals(img + "banner_spring_dt.jpg", shadowOf(page).getLastLoadedUrl());

        // The page's share link opens the share panel.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "feiyanxiche:" + img + "poster.jpg"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_btns).getVisibility());
        click(detail, R.id.ll_friend);
        // Friends and moments each start an ACTION_SEND image intent aimed at a WeChat activity.
        assertShareIntent(next(detail), "com.tencent.mm.ui.tools.ShareImgUI");
        click(detail, R.id.ll_friends);
        assertShareIntent(next(detail), "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    @Test
    public void adWithoutItsBannerStillClosesWithItsButton() throws Exception {
        // A login result built by hand, skipping login, whose ad has an empty picture and no
        // banner.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("result", "{\"status\":0,\"data\":{\"butlerId\":11,\"ad\":{\"pic\":\"\"}}}");
        open(MainActivity.class, i);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The cancel button still closes the popup.
        assertTrue(ad.findViewById(R.id.iv_cancle).performClick());
        assertFalse(ad.isShowing());
    }

    private HuoDongListActivity openList(MainActivity home) throws InterruptedException {
        click(home, R.id.tv_huodong);
        return loaded(start(next(home)));
    }

    private HuoDongListActivity loaded(HuoDongListActivity list) throws InterruptedException {
        // Offers and ranking arrive separately, so both three rows and a visible first rank are
        // awaited.
        waitUntil(() -> ((LinearLayout) list.findViewById(R.id.ll_huodong)).getChildCount() == 3
                && list.findViewById(R.id.rl_first).getVisibility() == View.VISIBLE);
        return list;
    }

    private static String row(LinearLayout rows, int index, int id) {
        return ((TextView) rows.getChildAt(index).findViewById(id)).getText().toString();
    }

    /** Both share targets go through WxShareUtils and the WeChat stand-in, which has no WeChat here. */
    private static void assertShares(android.app.Activity screen) {
        click(screen, R.id.iv_share);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_btns).getVisibility());
        for (int target : new int[]{R.id.ll_friend, R.id.ll_friends}) {
            // Clearing toasts per target keeps the second check from passing on the first target's
            // toast.
            ShadowToast.reset();
            click(screen, target);
            assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        }
    }

    private static void assertShareIntent(Intent share, String target) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(target, share.getComponent().getClassName());
        assertEquals("image/*", share.getType());
        // The stream extra must hold the image to share.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
