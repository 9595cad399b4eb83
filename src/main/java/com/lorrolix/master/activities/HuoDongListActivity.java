/*
 * Shows a store's group-buying activity list and lets the user start or reopen a group for one
 * activity. getHuoDongList requests the list for MyApplication.storeId and fills in a header
 * image, one inflated row per activity template, the rule text and up to three ranking entries.
 * Each row's join button calls newGroup with that template's gtId. The server's status and msg
 * then decide whether HuoDongActivity opens with a new or an existing group, the user is asked to
 * log in or sent to settings, or the message is shown. onClick handles going back, the share
 * panel, and WeChat web shares of the page url through the IWXAPI that init registers.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.glide.GlideCircleTransform;
import com.lorrolix.master.utils.WxShareUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HuoDongListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These view fields are bound once in init and are null before it runs; the asynchronous
     * callbacks below write into them.
     */
    ImageView iv_pic;
    LinearLayout ll_huodong;
    TextView tv_rule;
    RelativeLayout rl_btns;
    /**
     * Holds the dialog most recently built in newGroup; the login dialog's listener reads this
     * field to dismiss itself, so it is assigned before show() is called.
     */
    MyDialog md;
    /**
     * The same id is used to register the API in init and is passed to every share call.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;
    /**
     * Page address sent as the web link by both share cases in onClick.
     */
    String url = "http://shop.example/wode/hdlist.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init so findViewById can find the views, and init must run
        // before getHuoDongList because its callback writes into the bound fields.
        setContentView(R.layout.activity_huodong_detail);
        init();
        getHuoDongList();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // The back icon and the back text both close the screen; the share icon shows the rl_btns
        // panel and the cancel text hides it again.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_share:
                rl_btns.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_cancle:
                rl_btns.setVisibility(View.GONE);
                break;
            case R.id.ll_friend://微信好友
                // Both share cases decode the same bitmap and send the same link, title and
                // description; they differ only in the last argument, 0 under the friend case and
                // 1 under the moments case.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_list);
                WxShareUtils.shareWeb(this, APP_ID, url, "家电清洗大拼团，实惠看得见", "家电清洗最低只要38元", bitmap, 0);
                break;
            case R.id.ll_friends://微信朋友圈
                Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_list);
                WxShareUtils.shareWeb(this, APP_ID, url, "家电清洗大拼团，实惠看得见", "家电清洗最低只要38元", bitmap2, 1);
                break;


        }
    }

    /**
     * 初始化
     */
    void init() {
        iv_pic = (ImageView) findViewById(R.id.iv_pic);
        ll_huodong = (LinearLayout) findViewById(R.id.ll_huodong);
        tv_rule = (TextView) findViewById(R.id.tv_rule);
        rl_btns = (RelativeLayout) findViewById(R.id.rl_btns);
        //微信分享
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, APP_ID, true);
            api.registerApp(APP_ID);
        }
    }

    /**
     * 创建拼团
     */
    void newGroup(final View v, int id) {
        // The button stays disabled until a response or a failure arrives, so repeated taps cannot
        // send several create requests; every branch below, including the catch and onFailure,
        // makes it clickable again.
        v.setClickable(false);
        MyRetrofit.getInstance();
        // The body is a one-field JSON object; for id 5 it reads {"grGroupsTemplate":5}.
        String content = "{\"grGroupsTemplate\":" + id + "}";
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        // Retrofit on Android delivers enqueue callbacks on the main thread, which lets them touch
        // views and start activities directly.
        Call<ResponseBody> call = MyRetrofit.url.newGroup(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body (for example on a non-success HTTP code) or text that isn't JSON
                    // throws here and lands in the catch, which shows a connection toast.
                    String json = response.body().string();
                    Log.i("newGroup", json);
                    JSONObject jsonObject = new JSONObject(json);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");
                    // Branch order matters: the not-logged-in message is tested before statuses 2
                    // and 1, so it applies whatever status comes with it.
                    if (status == 0) {
                        v.setClickable(true);
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        String groupNum = dataObj.optString("grNumber");
                        String groupUrl = dataObj.optString("url");
                        Intent intent = new Intent(HuoDongListActivity.this, HuoDongActivity.class);
                        intent.putExtra("url", groupUrl);
                        intent.putExtra("number", groupNum);
                        // The status 2 branch sends the same two extras for an already opened
                        // group and differs only in using type "old".
                        intent.putExtra("type", "new");
                        startActivity(intent);
                    } else if (msg.equals("未登录")) {
                        v.setClickable(true);
                        // Confirming opens the login screen, finishes this activity and dismisses
                        // md; the cancel listener is null.
                        md = new MyDialog(HuoDongListActivity.this, 2, "确定", "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(HuoDongListActivity.this, LoginActivty.class);
                                startActivity(intent);
                                finish();
                                md.dismiss();
                            }
                        }, null);
                        md.setText("为了能为您提供诚信的服务，请登录后操作");
                        md.show();
                    } else if (status == 2) {
                        //该用户已经开团，打开已有的团
                        v.setClickable(true);
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        String groupNum = dataObj.optString("grNumber");
                        String groupUrl = dataObj.optString("url");
                        Intent intent = new Intent(HuoDongListActivity.this, HuoDongActivity.class);
                        intent.putExtra("url", groupUrl);
                        intent.putExtra("number", groupNum);
                        intent.putExtra("type", "old");
                        startActivity(intent);
                    } else if (status == 1 && msg.contains("家庭地址")) {
                        //没有家庭地址
                        v.setClickable(true);
                        md = new MyDialog(HuoDongListActivity.this, 2, "去设置", "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(HuoDongListActivity.this, SettingActivity.class);
                                startActivity(intent);
                            }
                        }, null);
                        md.setText(msg);
                        md.show();
                    } else {
                        v.setClickable(true);
                        // Any other status or message is shown as-is in a dialog built with the
                        // two-argument constructor.
                        md = new MyDialog(HuoDongListActivity.this, 1);
                        md.setText(msg);
                        md.show();
                    }
                } catch (Exception e) {
                    v.setClickable(true);
                    e.printStackTrace();
                    Toast.makeText(HuoDongListActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                v.setClickable(true);
                Toast.makeText(HuoDongListActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取活动列表
     */
    void getHuoDongList() {
        MyRetrofit.getInstance();
        // getInstance() is called first, and its return value is ignored; the request then goes
        // through the static MyRetrofit.url service with the current store id.
        Call<ResponseBody> call = MyRetrofit.url.getHuoDongList(MyApplication.storeId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    Log.i("getHuoDongList", json);
                    JSONObject jsonObject = new JSONObject(json);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");

                    // Only status 0 renders the page. The not-logged-in message opens the login
                    // screen without finishing this activity, and any other status leaves the
                    // screen unchanged.
                    if (status == 0) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        //设置顶部图片
                        String imgUrl = dataObj.optString("gtPicTitle");
                        // An absent data object or groupsTemplates array makes the calls below
                        // throw, which ends in the "获取数据失败" toast.
                        Glide.with(HuoDongListActivity.this).load(imgUrl).fitCenter().into(iv_pic);
                        //设置活动列表
                        JSONArray jsonArray = dataObj.optJSONArray("groupsTemplates");
                        // The container is cleared before rows are added, because this method runs
                        // again on each onResume; without this, rows would pile up on every return
                        // to the screen.
                        ll_huodong.removeAllViews();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            String picSub = obj.optString("gtPicSub");
                            String name = obj.optString("gtName");
                            String start = obj.optString("start");
                            String end = obj.optString("end");
                            String statusDetail = obj.optString("gtStatusDetail");
                            int members = obj.optInt("gtMembers");
                            // Declared final so the row's click listener captures this row's own
                            // template id and passes it to newGroup.
                            final int groupId = obj.optInt("gtId");
                            int gtStatus = obj.optInt("gtStatus");

                            View view = getLayoutInflater().inflate(R.layout.item_huodong, null);
                            ImageView iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
                            Glide.with(HuoDongListActivity.this).load(picSub).into(iv_bg);
                            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                            tv_name.setText(name);
                            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
                            // Shows the start and end values joined by a hyphen after the label,
                            // e.g. start S and end E become "活动时间：S-E".
                            tv_time.setText("活动时间：" + start + "-" + end);
                            TextView tv_join = (TextView) view.findViewById(R.id.tv_join);
                            // Only gtStatus 2 gets the red background; 1 and every other value get
                            // gray, including a missing field, which optInt reads as 0. The text
                            // always comes from gtStatusDetail, and the click listener is attached
                            // whatever the status is.
                            if (gtStatus == 1) {
                                tv_join.setBackgroundResource(R.drawable.solid_gray_round_corner4);
                            } else if (gtStatus == 2) {
                                tv_join.setBackgroundResource(R.drawable.solid_red_round_corner4);
                            } else {
                                tv_join.setBackgroundResource(R.drawable.solid_gray_round_corner4);
                            }
                            tv_join.setText(statusDetail);
                            tv_join.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    newGroup(v, groupId);
                                }
                            });
                            TextView tv_count = (TextView) view.findViewById(R.id.tv_count);
                            // The member count is shown with a suffix, e.g. 3 becomes "3人".
                            tv_count.setText(members + "人");
                            ll_huodong.addView(view);
                        }
                        //设置规则
                        String rule = dataObj.optString("gtDetail");
                        tv_rule.setText(rule);
                        //设置排名
                        ((TextView) findViewById(R.id.tv_phb)).setText(dataObj.optString("gtNameNow") + "拼团排行榜");
                        JSONArray paiHang = dataObj.optJSONArray("rankingList");
                        RelativeLayout rl_first = (RelativeLayout) findViewById(R.id.rl_first);
                        RelativeLayout rl_second = (RelativeLayout) findViewById(R.id.rl_second);
                        RelativeLayout rl_third = (RelativeLayout) findViewById(R.id.rl_third);
                        ImageView iv_first = (ImageView) findViewById(R.id.iv_first);
                        ImageView iv_second = (ImageView) findViewById(R.id.iv_second);
                        ImageView iv_third = (ImageView) findViewById(R.id.iv_third);
                        TextView tv_phone_first = (TextView) findViewById(R.id.tv_phone_first);
                        TextView tv_phone_second = (TextView) findViewById(R.id.tv_phone_second);
                        TextView tv_phone_third = (TextView) findViewById(R.id.tv_phone_third);
                        TextView tv_count_first = (TextView) findViewById(R.id.tv_count_first);
                        TextView tv_count_second = (TextView) findViewById(R.id.tv_count_second);
                        TextView tv_count_third = (TextView) findViewById(R.id.tv_count_third);
                        // A null or empty rankingList leaves all three ranking rows as they are.
                        if (paiHang != null && paiHang.length() != 0) {
                            // Each threshold shows the row for that index, so a list of length 2
                            // fills the first and second rows and leaves the third alone; entries
                            // beyond index 2 are ignored.
                            if (paiHang.length() >= 1) {
                                rl_first.setVisibility(View.VISIBLE);
                                Glide.with(HuoDongListActivity.this).load(paiHang.optJSONObject(0).optString("uProfilePic"))
                                        .transform(new GlideCircleTransform(HuoDongListActivity.this)).into(iv_first);
                                tv_phone_first.setText(paiHang.optJSONObject(0).optString("uPhone"));
                                // The count is read as a string, so the server's value is shown
                                // without conversion.
                                tv_count_first.setText(paiHang.optJSONObject(0).optString("grMembers"));
                            }
                            if (paiHang.length() >= 2) {
                                rl_second.setVisibility(View.VISIBLE);
                                Glide.with(HuoDongListActivity.this).load(paiHang.optJSONObject(1).optString("uProfilePic"))
                                        .transform(new GlideCircleTransform(HuoDongListActivity.this)).into(iv_second);
                                tv_phone_second.setText(paiHang.optJSONObject(1).optString("uPhone"));
                                tv_count_second.setText(paiHang.optJSONObject(1).optString("grMembers"));
                            }
                            if (paiHang.length() >= 3) {
                                rl_third.setVisibility(View.VISIBLE);
                                Glide.with(HuoDongListActivity.this).load(paiHang.optJSONObject(2).optString("uProfilePic"))
                                        .transform(new GlideCircleTransform(HuoDongListActivity.this)).into(iv_third);
                                tv_phone_third.setText(paiHang.optJSONObject(2).optString("uPhone"));
                                tv_count_third.setText(paiHang.optJSONObject(2).optString("grMembers"));
                            }
                        }


                    } else if (msg.equals("未登录")) {
                        Intent intent = new Intent(HuoDongListActivity.this, LoginActivty.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse or null errors from any step above end here; views that were already
                    // filled before the error keep their new content.
                    Toast.makeText(HuoDongListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(HuoDongListActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, for example after login or
        // settings. On first launch this follows the request from onCreate, so two list requests
        // go out.
        getHuoDongList();
    }
}
