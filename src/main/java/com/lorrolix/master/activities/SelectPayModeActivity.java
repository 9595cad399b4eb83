/*
 * Runs the checkout screen for one bill. It reads the bill id, the total and the user's points
 * from the launching Intent, then shows the total, the points deduction at 0.01 per point and the
 * amount left to pay. The user picks WeChat Pay or Alipay, and tapping pay posts amount, bill id
 * and points used through MyRetrofit, then hands the returned order data to that payment SDK. The
 * pay button's clickable flag blocks double submission: getPay clears it, and failure paths, the
 * Alipay result handler and the paySuccess/payFailure receiver set it back.
 */
package com.lorrolix.master.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectPayModeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Chosen payment channel; false means Alipay, which stays selected until the WeChat row is
     * tapped.
     */
    boolean iswechat = false;
    boolean isFDchecked = true;
    /**
     * Computed once in onCreate; getPay consults it before making any WeChat request.
     */
    boolean bIsWXAppInstalledAndSupported;
    ImageView iv_fd_check;
    IWXAPI wxApi;
    /**
     * Bill id from the Intent, sent to the server as oBill; stays -1 when the extra is absent.
     */
    int bId = -1;
    /**
     * Holds -1 in goods-cost mode, which also hides the deduction row; otherwise it is already
     * capped to the bill total in hundredths.
     */
    int FD = 0;//用户的所有霉豆
    /**
     * Points actually applied: FD while the box is checked, 0 when unchecked, and -1 in goods mode
     * until getPay turns it into 0.
     */
    int FDcheck;//选中的可用于抵扣的霉豆
    /**
     * Bill total in yuan; every shown or sent amount is derived from it by subtracting FDcheck *
     * 0.01.
     */
    double sum = 0d;
    RelativeLayout rl_fd_cut;
    public final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Closes the screen once a paySuccess or payFailure broadcast arrives, after re-enabling the
     * pay button; the WeChat path relies on this to leave the activity after the SDK is launched.
     */
    BroadcastReceiver br;
    /**
     * Set in onCreate only when FD is -1; getPay uses it to pick the goods endpoints wxpayGoods or
     * alipayGoods.
     */
    boolean isGoodsCost = false;//是否是支付物料

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pay_mode);
        // Formats the money value of the points, e.g. 500 points gives 5.00.
        final DecimalFormat df2 = new DecimalFormat("####0.00");
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TextView tv_to_pay = (TextView) findViewById(R.id.tv_to_pay);
                tv_to_pay.setClickable(true);
                finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("paySuccess");
        intentFilter.addAction("payFailure");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(br, intentFilter);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("支付结算");
        Intent intent = getIntent();
        bId = intent.getIntExtra("bId", -1);
        // A missing sum falls back to 0, which then caps FD at 0 unless the points extra was also
        // missing.
        sum = intent.getDoubleExtra("sum", 0);
        // No more points are used than the bill is worth.
        FD = Math.min(intent.getIntExtra("FD", -1), (int) Math.round(sum * 100));
        // The cap runs before this test: with the points extra absent, min(-1, ...) stays -1 for
        // any non-negative sum, so -1 still marks goods cost. Example: sum 12.34 with 2000 points
        // gives min(2000, 1234) = 1234, a 12.34 deduction and 0.00 to pay.
        if (FD == -1) {     //是否是支付物料
            isGoodsCost = true;
        }
        TextView tv = (TextView) findViewById(R.id.tv_pay_title);
        if (isGoodsCost) tv.setText("物料总费用");
        else tv.setText("服务总费用");
        rl_fd_cut = (RelativeLayout) findViewById(R.id.rl_fd_cut);
        if (FD == -1) rl_fd_cut.setVisibility(View.GONE);
        else rl_fd_cut.setVisibility(View.VISIBLE);
        iv_fd_check = (ImageView) findViewById(R.id.iv_fd_check);
        // Disabling the checkbox here means FDcheck can later only toggle between 0 and a positive
        // FD.
        if (FD == 0 || FD == -1) {       //用户霉豆数量少于1，或者支付的是物料
            isFDchecked = false;
            iv_fd_check.setImageResource(R.mipmap.unchecked);
            iv_fd_check.setClickable(false);
        } else {          //用户有霉豆可以用于抵扣费用
            isFDchecked = true;
            iv_fd_check.setImageResource(R.mipmap.checked);
            iv_fd_check.setClickable(true);
        }
        DecimalFormat df = new DecimalFormat("######0.00");
        String s = df.format(sum);
        TextView tv_all = (TextView) findViewById(R.id.tv_all);
        tv_all.setText("￥" + s);
        // Starts with all capped points applied, matching the checked state chosen above.
        FDcheck = FD;
        ((TextView) findViewById(R.id.tv_count)).setText(FD + "");
        ((TextView) findViewById(R.id.tv_price)).setText(df2.format(FD * 0.01));
        TextView tv_for_pay = (TextView) findViewById(R.id.tv_for_pay);
        // In goods mode FDcheck is -1, so the full sum is shown; otherwise 12.34 with 500 points
        // shows 7.34.
        String result = df.format(FDcheck == -1 ? sum : (sum - FDcheck * 0.01));
        tv_for_pay.setText("实际付款￥" + result);
        ((TextView) findViewById(R.id.tv_cost)).setText("￥" + result);

        /**
         * 注册appid到微信
         */
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // Registration and the install/support check run once, and the cached result is what
        // getPay checks before a WeChat order.
        wxApi.registerApp(APP_ID);
        bIsWXAppInstalledAndSupported = wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches on view id; clicks from any other view are ignored.
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.rl_wechat) {
            // Only the flag and the two check icons change; nothing is sent until the pay button
            // is tapped.
            iswechat = true;
            ((ImageView) findViewById(R.id.iv_wechat_check)).setImageResource(R.mipmap.checked);
            ((ImageView) findViewById(R.id.iv_alipay_check)).setImageResource(R.mipmap.unchecked);
        } else if (id == R.id.rl_alipay) {
            iswechat = false;
            ((ImageView) findViewById(R.id.iv_wechat_check)).setImageResource(R.mipmap.unchecked);
            ((ImageView) findViewById(R.id.iv_alipay_check)).setImageResource(R.mipmap.checked);
        } else if (id == R.id.iv_fd_check) {
            ImageView iv = (ImageView) findViewById(R.id.iv_fd_check);
            // Toggles between applying no points and all capped points; partial amounts cannot be
            // chosen.
            if (isFDchecked) {
                isFDchecked = false;
                iv.setImageResource(R.mipmap.unchecked);
                // With FDcheck at 0, getPay sends the full sum and oFeidou 0.
                FDcheck = 0;
                DecimalFormat df = new DecimalFormat("######0.00");
                String s = df.format(sum);
                TextView tv_for_pay = (TextView) findViewById(R.id.tv_for_pay);
                tv_for_pay.setText("实际付款￥" + s);
                ((TextView) findViewById(R.id.tv_cost)).setText("￥" + s);
            } else {
                isFDchecked = true;
                iv.setImageResource(R.mipmap.checked);
                // Restores the full capped amount, so the displayed total is again sum minus FD /
                // 100.
                FDcheck = FD;
                TextView tv_for_pay = (TextView) findViewById(R.id.tv_for_pay);
                DecimalFormat df = new DecimalFormat("######0.00");
                String result = df.format((sum - FDcheck * 0.01));
                tv_for_pay.setText("实际付款￥" + result);
                ((TextView) findViewById(R.id.tv_cost)).setText("￥" + result);
            }
        } else if (id == R.id.tv_to_pay) {
            getPay();
        }
    }

    void getPay() {
        final TextView tv_to_pay = (TextView) findViewById(R.id.tv_to_pay);
        // Disabled first so repeated taps cannot send a second order while a request or payment is
        // running; each exit below that stops the payment turns it back on.
        tv_to_pay.setClickable(false);
        MyRetrofit.getInstance();
        Log.i("mypay", sum + ":" + FDcheck);
        double payloadD = sum;
        // Any non-positive FDcheck, including -1 in goods mode, is reset to 0 so the body never
        // carries a negative points count.
        if (FDcheck > 0) payloadD = sum - FDcheck * 0.01;
        else FDcheck = 0;
        // Locale.US forces a period as decimal separator, keeping the amount readable as a number
        // on devices whose locale uses a comma.
        DecimalFormat df = new DecimalFormat("######0.00", DecimalFormatSymbols.getInstance(Locale.US));
        String payload = df.format(payloadD);
        Log.i("mypay", payload);
        // Built by concatenation: oAmount is a quoted string, oBill and oFeidou bare numbers.
        // Example: sum 12.34, FDcheck 500, bId 42 gives
        // {"oAmount":"7.34","oBill":42,"oFeidou":500}.
        String content = "{\"oAmount\":\"" + payload + "\",\"oBill\":" + bId + ",\"oFeidou\":" + FDcheck + "}";
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        if (iswechat) {
            // Checked before the request, so no server order is created when WeChat cannot be
            // launched.
            if (!bIsWXAppInstalledAndSupported) {
                Toast.makeText(SelectPayModeActivity.this, "您尚未安装微信", Toast.LENGTH_SHORT).show();
                tv_to_pay.setClickable(true);
                return;
            }
            // Goods bills go to separate endpoints; the JSON body is the same either way.
            Call<ResponseBody> call = isGoodsCost ? MyRetrofit.url.wxpayGoods(requestBody) : MyRetrofit.url.wxpay(requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // For a non-2xx reply Retrofit leaves body() null, so this throws and the
                        // catch reports the bill error and re-enables the button.
                        String content = response.body().string();
                        Log.i("getPay", content);
                        JSONObject jsonObject = new JSONObject(content);
                        int status = jsonObject.optInt("status");
                        String msg = jsonObject.optString("msg");
                        // Status 0 means success; data must be an object carrying the WeChat
                        // parameters, otherwise data.toString() throws into the catch.
                        if (status == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            wxpay(data.toString());
                        } else {
                            // A not-logged-in reply broadcasts unregist, blanks the phone and
                            // password saved in ph_pwd and opens the login screen; this activity
                            // is not finished and stays beneath it.
                            if (msg.equals("未登录")) {
                                ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                                Intent intent = new Intent();
                                intent.setAction("unregist");
                                sendBroadcast(intent);
                                SharedPreferences sp = getSharedPreferences("ph_pwd", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("phone", "");
                                editor.putString("password", "");
                                editor.apply();
                                Intent intent2 = new Intent(SelectPayModeActivity.this, LoginActivty.class);
                                startActivity(intent2);
                            } else {
                                Toast.makeText(SelectPayModeActivity.this, msg, Toast.LENGTH_SHORT).show();
                                ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors, a null body and a missing data object all end here with
                        // the same message.
                        Toast.makeText(SelectPayModeActivity.this, "账单有误，无法支付", Toast.LENGTH_SHORT).show();
                        ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                        e.printStackTrace();
                    }

                }

                // Transport failures only re-enable the button and show a toast; nothing is
                // retried.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                    Toast.makeText(SelectPayModeActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Same flow as the WeChat branch, except data is a plain order string handed to alipay
            // rather than a JSON object.
            Call<ResponseBody> call = isGoodsCost ? MyRetrofit.url.alipayGoods(requestBody) : MyRetrofit.url.alipay(requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String content = response.body().string();
                        Log.i("getPay", content);
                        JSONObject jsonObject = new JSONObject(content);
                        int status = jsonObject.optInt("status");
                        String msg = jsonObject.optString("msg");
                        if (status == 0) {
                            String data = jsonObject.optString("data");
                            alipay(data);
                        } else {
                            if (msg.equals("未登录")) {
                                ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                                Intent intent = new Intent();
                                intent.setAction("unregist");
                                sendBroadcast(intent);
                                SharedPreferences sp = getSharedPreferences("ph_pwd", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("phone", "");
                                editor.putString("password", "");
                                editor.apply();
                                Intent intent2 = new Intent(SelectPayModeActivity.this, LoginActivty.class);
                                startActivity(intent2);
                            } else {
                                Toast.makeText(SelectPayModeActivity.this, msg, Toast.LENGTH_SHORT).show();
                                ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(SelectPayModeActivity.this, "账单有误，无法支付", Toast.LENGTH_SHORT).show();
                        ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                    Toast.makeText(SelectPayModeActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Re-parses the data object and copies its seven fields into a PayReq; a missing field makes
     * getString throw, which re-enables the button. After sendReq the button stays disabled until
     * the paySuccess or payFailure broadcast reaches the receiver.
     */
    void wxpay(final String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            PayReq request = new PayReq();
            request.appId = jsonObject.getString("appid");
            request.partnerId = jsonObject.getString("partnerid");
            request.prepayId = jsonObject.getString("prepayid");
            request.nonceStr = jsonObject.getString("noncestr");
            request.timeStamp = jsonObject.getString("timestamp");
            request.packageValue = jsonObject.getString("package");
            request.sign = jsonObject.getString("sign");
            request.extData = "app data";
            wxApi.sendReq(request);
        } catch (Exception e) {
            e.printStackTrace();
            ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread and sends its result map
     * to mHandler instead of touching views itself.
     */
    void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(SelectPayModeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Tags the message that carries an Alipay result; mHandler ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created by the no-argument constructor while the activity is built on the main thread, so
     * messages are handled on the main looper where views may be updated.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    Log.i("alipaytopay", resultStatus);
                    // 9000 opens PayResultActivity with type success, 6001 only re-enables the
                    // button with no result screen, and any other status opens it with type
                    // failure. This handler never finishes the activity itself.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Intent intent = new Intent(SelectPayModeActivity.this, PayResultActivity.class);
                        intent.putExtra("type", "success");
                        startActivity(intent);
                        ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                    } else {
                        Intent intent = new Intent(SelectPayModeActivity.this, PayResultActivity.class);
                        intent.putExtra("type", "failure");
                        startActivity(intent);
                        ((TextView) findViewById(R.id.tv_to_pay)).setClickable(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity and leak it.
        unregisterReceiver(br);
        super.onDestroy();
    }
}
