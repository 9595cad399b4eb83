/*
 * Shows the family's transaction records as a paged list that can be pulled from both ends. alphs
 * is the adapter's backing list and page is the 1-based page counter; pulling down, and each
 * onResume, clear the list and reset page to 1, while pulling up advances page, and all of these
 * call getPayList. getPayList requests 10 records for MyApplication.familyId and appends the
 * parsed records to alphs. A non-zero status whose message equals "未登录" broadcasts "unregist",
 * blanks the stored phone and password, and opens LoginActivty.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.adapters.PayHistoryAdapter;
import com.lorrolix.master.bean.PayHistory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayHistoryActivity extends BaseActivity implements View.OnClickListener {
    PullToRefreshListView ptrlv_list;
    PayHistoryAdapter pha;
    /**
     * The adapter is built on this same list instance, so changes here appear only after
     * pha.notifyDataSetChanged().
     */
    ArrayList<PayHistory> alphs = new ArrayList<>();
    int page = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_history);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("交易记录");
        ptrlv_list = findViewById(R.id.ptrlv_list);
        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        ptrlv_list.setMode(PullToRefreshBase.Mode.BOTH);
        pha = new PayHistoryAdapter(this,alphs);
        ptrlv_list.setAdapter(pha);
        ptrlv_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared before the request so reloaded rows are not appended after
                // stale ones.
                alphs.clear();
                page = 1;
                pha.notifyDataSetChanged();
                getPayList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载下一页
                page++;
                // page is advanced before the request; onFailure steps it back.
                getPayList();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.iv_back){
            this.finish();
        }
    }
    void getPayList(){
        MyRetrofit.getInstance();
        // familyId must hold a decimal integer: parseInt throws before any request is made,
        // outside the callback's try block.
        MyRetrofit.url.getPayList(Integer.parseInt(MyApplication.familyId),10,page).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit gives a null body for non-2xx responses, so string() throws here
                    // and the catch block shows the error toast.
                    String result = response.body().string();
                    Log.i("getPayList",result);
                    JSONObject jo = new JSONObject(result);
                    JSONArray ja = jo.optJSONArray("data");
                    int status = jo.optInt("status");
                    String msg = jo.optString("msg");
                    // The refresh indicator is stopped before the status check so it stops on
                    // every path; the catch block stops it again in case parsing failed earlier.
                    ptrlv_list.onRefreshComplete();
                    if(status==0){
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jj = ja.optJSONObject(i);
                            String oPaidTime = jj.optString("oPaidTime");  //订单创建时间
                            String paidMethod  = jj.optString("paidMethod");  // 支付方式
                            String type = jj.optString("type");  //预存类型
                            // Missing fields fall back to the opt* defaults: "" for strings, 0 for
                            // ints, NaN for the amount.
                            double oPaidAmount = jj.optDouble("oPaidAmount");  //实际支付金额
                            String payStatus = jj.optString("status");    //支付系统状态
                            int oStatus = jj.optInt("oStatus"); //订单状态
                            int oFeidou = jj.optInt("oFeidou"); //多余的肥豆
                            PayHistory ph = new PayHistory(oPaidTime,paidMethod,type,oPaidAmount,payStatus,oStatus,oFeidou);
                            alphs.add(ph);
                        }
                        pha.notifyDataSetChanged();
                    }else {
                        // Only this exact message triggers logout; any other non-zero status
                        // leaves the list unchanged, with no message.
                        if(msg.equals("未登录")){
                            Intent mIntent = new Intent();
                            mIntent.setAction("unregist");
                            sendBroadcast(mIntent);
                            // 第一步：获取SharedPreferences对象
                            SharedPreferences preference  = getSharedPreferences("ph_pwd", MODE_PRIVATE);
                            // 第二步：获取SharedPreferences.Editor对象
                            SharedPreferences.Editor editor = preference.edit();
                            // 第三步：存入数据
                            editor.putString("phone","");
                            editor.putString("password","");
                            // 第四步：提交
                            editor.apply();
                            // The login screen is started on top of this one, which is not
                            // finished.
                            Intent intent = new Intent(PayHistoryActivity.this, LoginActivty.class);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ptrlv_list.onRefreshComplete();
                    Toast.makeText(PayHistoryActivity.this,"获取数据失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ptrlv_list.onRefreshComplete();
                // Undoes the pull-up increment so the next pull-up asks for the same page again,
                // e.g. a failed page 3 returns page to 2 and the retry requests 3; page 1 is never
                // lowered.
                if (page > 1) page--;
                Toast.makeText(PayHistoryActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground and right after onCreate, so this is where the
        // first page is loaded.
        alphs.clear();
        page = 1;
        pha.notifyDataSetChanged();
        getPayList();
    }
}
