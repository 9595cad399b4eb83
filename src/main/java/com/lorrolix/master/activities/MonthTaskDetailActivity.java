/*
 * Lists cost entries for one date. onCreate binds CostDetailAdapter to alcd, reads the "date"
 * extra and fetches entries for MyApplication.familyId and that date. On status 0 the reply's
 * "data" array replaces the list contents. On the 未登录 message the screen broadcasts "unregist",
 * blanks the stored phone and password and opens LoginActivty.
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
import com.lorrolix.master.adapters.CostDetailAdapter;
import com.lorrolix.master.bean.CostDetail;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MonthTaskDetailActivity extends BaseActivity implements View.OnClickListener {
    ListView lv_month_details;
    CostDetailAdapter cda;
    /**
     * Backing list shared with cda. It is filled in place, so the adapter shows the changes after
     * notifyDataSetChanged().
     */
    ArrayList<CostDetail> alcd = new ArrayList<CostDetail>();
    String date;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_task_detail);
        ((TextView)findViewById(R.id.tv_title)).setText("任务明细");

        // Passed unchanged as the second request argument; it is null when the starter sets no
        // "date" extra.
        date = getIntent().getStringExtra("date");

        lv_month_details = (ListView) findViewById(R.id.lv_month_details);
        cda = new CostDetailAdapter(this, alcd);
        lv_month_details.setAdapter(cda);

        getHistoryCostList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
    /**
     * Integer.parseInt runs before the request and outside any try, so MyApplication.familyId must
     * hold a decimal integer when this screen opens.
     */
    void getHistoryCostList() {
        MyRetrofit.getInstance();
        MyRetrofit.url.getHistoryCostList(Integer.parseInt(MyApplication.familyId),date).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rs = response.body().string();
                    Log.i("getHistoryCostList", rs);
                    JSONObject object = new JSONObject(rs);
                    int status = object.optInt("status");
                    String msg = object.optString("msg");
                    if (status == 0) {
                        JSONArray array = object.optJSONArray("data");
                        // Old entries are cleared before refilling, but the adapter is notified
                        // only inside the non-empty branch.
                        alcd.clear();
                        if (array != null && array.length() != 0) {
                            for (int i = 0;i<array.length();i++) {
                                JSONObject o = array.optJSONObject(i);
                                String title = o.optString("title");
                                String type = o.optString("type");
                                String date = o.optString("date");
                                // optDouble gives NaN when cost is missing or not numeric. The
                                // type is shown in brackets, so a type of repair becomes
                                // "[repair]".
                                double cost = o.optDouble("cost");
                                CostDetail cd = new CostDetail(title,"["+type+"]",cost,date);
                                alcd.add(cd);
                            }
                            cda.notifyDataSetChanged();
                            
                        }
                    }
                    else {
                        // Only the exact 未登录 message triggers the logout path; other failure
                        // messages are ignored.
                        if (msg.equals("未登录")) {
                            Intent intent = new Intent();
                            intent.setAction("unregist");
                            sendBroadcast(intent);
                            SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                            editor.putString("phone", "");
                            editor.putString("password", "");
                            editor.apply();
                            Intent intent0 = new Intent(MonthTaskDetailActivity.this, LoginActivty.class);
                            startActivity(intent0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MonthTaskDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MonthTaskDetailActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
       
    }
}
