/*
 * Shows the family's current unpaid bill and starts payment for it. Each onResume clears the list
 * and calls getCostNow, which fetches the bill through Retrofit, turns each charge category into a
 * CostDetail row, and inflates one view per row into ll_cost. The same call stores totals, the
 * bill id and formatted discount strings in fields. onClick then uses those fields to open the
 * discount detail screen or the pay-mode screen. A receiver registered in onCreate and released in
 * onDestroy closes the screen when a "paySuccess" broadcast arrives.
 */
package com.lorrolix.master.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.CostDetail;

import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CostDetailActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout ll_cost;
    /**
     * Rows built from the last successful response, in display order; cleared before each fetch
     * and again before rebuilding.
     */
    ArrayList<CostDetail> alcd = new ArrayList<>();
    /**
     * Bill id from the last response. It stays -1 until one arrives and is set to 0 when parsing
     * fails, so both payment buttons refuse in either case.
     */
    int bId = -1;
    /**
     * sum holds the response's "total" and mSum the materials amount "bGoods". Both are checked
     * against 0.01 before paying, so a fetched 0.004 counts as nothing owed.
     */
    double sum , mSum ;
    BroadcastReceiver br;
    int bFeidou = 0 ;
    /**
     * Two-decimal strings passed to PayDetailActivity as extras of the same names; they stay null
     * until a successful response, which the sum/bId check in onClick guards against.
     */
    String cutAll , realPay , inCutLevel , cutStar ,inRealPay , outCutLevel ,outRealPay , inCost , mPay , back  ;
    /**
     * Set true when the response message reports that no bill is pending.
     */
    boolean isEmpty = false ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cost_detail);
        TextView tv_title=findViewById(R.id.tv_title);
        tv_title.setText("费用详情");

        // After a payment succeeds, the bill shown here is out of date, so the screen closes
        // itself.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CostDetailActivity.this.finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("paySuccess");
        // Must stay paired with unregisterReceiver in onDestroy, which throws
        // IllegalArgumentException for a receiver that was never registered.
        registerReceiver(br, intentFilter);

        ll_cost = findViewById(R.id.ll_cost);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                finish();
                break;

            case R.id.tv_detail:
                // The detail screen needs the discount strings, which only exist after a response
                // with a positive bId and a total of at least 0.01.
                if (sum >= 0.01 && bId > 0) {
                    Intent in = new Intent(this , PayDetailActivity.class);
                    in.putExtra("cutAll" , cutAll);
                    in.putExtra("realPay" , realPay);
                    in.putExtra("inCutLevel" , inCutLevel);
                    in.putExtra("cutStar" , cutStar);
                    in.putExtra("inRealPay" , inRealPay);
                    in.putExtra("outCutLevel" , outCutLevel);
                    in.putExtra("outRealPay" , outRealPay);
                    in.putExtra("inCost" , inCost);
                    in.putExtra("mPay" , mPay);
                    in.putExtra("back" , back);

                    startActivity(in);
                }else {
                    Toast.makeText(this,"暂无折扣信息",Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_to_pay:
                if(sum >= 0.01 && bId > 0 ) {
                    Intent intent = new Intent(this, SelectPayModeActivity.class);
                    // The full-bill path also passes the feidou count as "FD"; the materials-only
                    // path below does not.
                    intent.putExtra("sum" , sum);
                    intent.putExtra("bId" , bId);
                    intent.putExtra("FD" , bFeidou);
                    startActivity(intent);
                }else{
                    Toast.makeText(this,"没有需要支付的款项",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_mto_pay:
                // Pays only the materials amount, so it is gated on mSum rather than the full
                // total.
                if(mSum >= 0.01 && bId > 0 ) {
                    Intent intent = new Intent(this, SelectPayModeActivity.class);
                    intent.putExtra("sum" , mSum);
                    intent.putExtra("bId" , bId);
                    startActivity(intent);
                }else {
                    Toast.makeText(this,"没有需要支付的物料款项",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_rule:
                Intent inte = new Intent(this , RuleActivity.class);
                inte.putExtra("part" , 3);
                startActivity(inte);
                break;
        }
    }


    //系统获取当前代付款fid接口
    void getCostNow() {
        // getInstance is called before the static url field is read; its return value is not used.
        MyRetrofit.getInstance();
        // familyId is parsed outside the callback's try block, so a non-numeric value throws here
        // instead of showing the failure toast.
        Call<ResponseBody> cost = MyRetrofit.url.getCostNow(Integer.parseInt(MyApplication.familyId));
        cost.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null for non-2xx responses, so string() throws; the catch below
                    // then zeroes the amounts and shows the failure toast.
                    String data = response.body().string();
                    Log.i("getCostNow", data);
                    JSONObject jobt = new JSONObject(data);
                    JSONObject jt = jobt.optJSONObject("data");
                    int status = jobt.optInt("status");
                    String msg = jobt.optString("msg");
                    // The message is checked before the status, independently of it.
                    if (msg.equals("没有待支付的账单")){
                        isEmpty = true ;
                    }
                    // Status 0 marks success. If "data" is absent, jt is null and the first
                    // optString call throws into the catch.
                    if (status == 0) {
                        alcd.clear();


                        String bMonth = jt.optString("bMonth");


                        // optDouble returns NaN when a key is absent or not numeric; such a row
                        // still gets added and displayed.
                        double bSet = jt.optDouble("bSet");
                        // The order of adds is the on-screen order. There are twelve fixed rows,
                        // and cleaning is listed before cooking even though cooking is read first.
                        alcd.add(new CostDetail("固定套餐","[人工费]", bSet , bMonth));

                        double bMyCost = jt.optDouble("cost");
                        alcd.add(new CostDetail("管家月服务费" , "[人工费]" , bMyCost , bMonth));


                        double bGoods = jt.optDouble("bGoods");
                        alcd.add(new CostDetail("物料费用" ,"[物料]" , bGoods , bMonth  ));

                        double bService = jt.optDouble("bService");
                        alcd.add(new CostDetail("管家服务" , "[人工费]" , bService , bMonth));

                        double bCooking = jt.optDouble("bCooking");
                        double bCleaning = jt.optDouble("bCleaning");
                        alcd.add(new CostDetail("家务保洁","[人工费]", bCleaning , bMonth));
                        alcd.add(new CostDetail("买菜做饭","[人工费]",bCooking  , bMonth));

                        double bCloak = jt.optDouble("bCloak");
                        alcd.add(new CostDetail("穿用洗护","[人工费]", bCloak , bMonth));

                        double bOut = jt.optDouble("bOut");
                        alcd.add(new CostDetail("车辆司乘","[人工费]", bOut , bMonth));

                        double bCare = jt.optDouble("bCare");
                        alcd.add(new CostDetail("家庭陪护","[人工费]", bCare , bMonth));

                        double bElectrical = jt.optDouble("bElectrical");
                        alcd.add(new CostDetail("家电清洁","[人工费]", bElectrical , bMonth));

                        double bFurniture = jt.optDouble("bFurniture");
                        alcd.add(new CostDetail("家居保养","[人工费]", bFurniture , bMonth));

                        double bRemainder = jt.optDouble("bRemainder");
                        alcd.add(new CostDetail("套餐余量返额","[人工费]",bRemainder , bMonth));

                        // Cleared again here because onResume may fire twice before responses
                        // arrive; without this, both responses would stack their rows.
                        ll_cost.removeAllViews();
                        for(int i = 0 ; i<alcd.size() ; i++) {
                            LayoutInflater mInflater = getLayoutInflater();
                            // Inflating with a null parent drops the item root's layout_
                            // attributes, so addView gives it the LinearLayout defaults.
                            View rl_order = mInflater.inflate(R.layout.cost_detail_item, null);
                            TextView tv_name = (TextView) rl_order.findViewById(R.id.tv_name);
                            TextView tv_type = (TextView) rl_order.findViewById(R.id.tv_type);
                            TextView tv_time = (TextView) rl_order.findViewById(R.id.tv_time);
                            TextView tv_cost = (TextView) rl_order.findViewById(R.id.tv_cost);

                            CostDetail cd = alcd.get(i);
                            String name = cd.getName();
                            String type = cd.getType() ;
                            double cost = cd.getCost() ;
                            String time = cd.getTime() ;

                            tv_name.setText(name);
                            tv_type.setText(type);
                            tv_time.setText("服务时间：" + time);

                            // Always prints two decimals and at least one integer digit, e.g.
                            // 1234.5 becomes "1234.50" and 0.456 becomes "0.46".
                            DecimalFormat format = new DecimalFormat("######0.00");
                            tv_cost.setText("￥ " + format.format(cost));

                            ll_cost.addView(rl_order);
                        }


                        //小数点模式
                        DecimalFormat format = new DecimalFormat("######0.00");
                        back = format.format(bRemainder);


                        // "oTotal" is shown in tv_all. It is separate from "total", which drives
                        // the payable amount.
                        double bTotal = jt.optDouble("oTotal");
                        TextView tv_all = findViewById(R.id.tv_all);
                        tv_all.setText(format.format(bTotal));

                        //合计
                        sum = jt.optDouble("total");
                        // mSum mirrors the materials row shown above.
                        mSum = bGoods;

                        //feidou
                        bFeidou = jt.optInt("bFeidou");

                        // total
                        TextView tv_cost = (TextView) findViewById(R.id.tv_cost);
                        // The same string becomes realPay, so the detail screen shows exactly the
                        // figure on this label.
                        String ns = format.format(sum);
                        tv_cost.setText(ns);

                        //id
                        bId = jt.optInt("bId");

                        //折扣
                        double diff = jt.optDouble("diff") ;
                        cutAll = format.format(diff) ;

                        //实付
                        realPay = ns ;

                        double discountSet = jt.optDouble("discountSet") ;
                        inCutLevel = format.format(discountSet) ;

                        double rate = jt.optDouble("rate") ;
                        Log.i("myStarCut" , "data:" + rate );
                        cutStar = format.format(rate) ;

                        double costSet = jt.optDouble("costSet") ;
                        inRealPay = format.format(costSet) ;

                        double discount = jt.optDouble("discount") ;
                        outCutLevel = format.format(discount) ;

                        double costService = jt.optDouble("costService") ;
                        outRealPay = format.format(costService) ;

                        inCost = format.format(bMyCost) ;

                        mPay = format.format(mSum) ;

                    }else  if (msg.equals("未登录")){
                        // Tells other components that the user is logged out, blanks the stored
                        // phone and password, then opens login without finishing this screen.
                        Intent in = new Intent();
                        in.setAction("unregist");
                        sendBroadcast(in);
                        SharedPreferences.Editor edit = getSharedPreferences("ph_pwd" , MODE_PRIVATE).edit();
                        edit.putString("phone" , "");
                        edit.putString("password" , "");
                        edit.apply();
                        Intent loginIntent = new Intent(CostDetailActivity.this,  LoginActivty.class);
                        startActivity(loginIntent);
                    }
                } catch (Exception e) {
                    ((TextView) findViewById(R.id.tv_cost)).setText("0.00");
                    sum = 0;
                    mSum = 0;
                    bId = 0;
                    e.printStackTrace();
                    Toast.makeText(CostDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only shows a toast; fields keep whatever the previous response
                // set.
                Toast.makeText(CostDetailActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume refreshes the bill after returning from the payment or detail
        // screens.
        ll_cost.removeAllViews();
        alcd.clear();
        getCostNow();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(br);
        super.onDestroy();
    }
}
