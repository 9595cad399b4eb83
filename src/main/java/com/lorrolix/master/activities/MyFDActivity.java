/*
 * Shows the total and the flow records named 飞豆 in the title. onCreate binds FDAdapter to alfdds
 * and starts two independent requests, both keyed on MyApplication.familyId and the value 1:
 * getFDTotal fills tv_fd_count, and getFDFlow fills the list rows. The callbacks can finish in
 * either order and touch separate views. Each handles a 未登录 reply on its own, so if both get one,
 * the "unregist" broadcast and the start of LoginActivty happen twice.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.adapters.FDAdapter;
import com.lorrolix.master.bean.FDDetail;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFDActivity extends BaseActivity implements View.OnClickListener {
    ListView lv_fd_detail;
    ArrayList<FDDetail> alfdds = new ArrayList<FDDetail>();
    FDAdapter fda;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fd);
        ((TextView)findViewById(R.id.tv_title)).setText("我的飞豆");
        lv_fd_detail = (ListView) findViewById(R.id.lv_fd_detail);
        fda = new FDAdapter(this, alfdds);
        lv_fd_detail.setAdapter(fda);

        // Both requests are enqueued back to back and run concurrently; neither waits for the
        // other.
        getFDTotal();
        getFDFlow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_tips) {
            startActivity(new Intent(this, FDTipsActivity.class));
        }
        else if (id == R.id.iv_back) {
            finish();
        }
    }
    /**
     * Appends one row per entry of the reply's "data" array without clearing alfdds first, so each
     * call adds to what is already listed.
     */
    void getFDFlow() {
        MyRetrofit.getInstance();
        MyRetrofit.url.getFDFlow(Integer.parseInt(MyApplication.familyId),1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rs = response.body().string();
                    Log.i("getFDFlow", rs);
                    JSONObject object = new JSONObject(rs);
                    // Read before status is checked. If "data" is absent, array.length() below
                    // throws into the catch, which shows the load-failed toast.
                    JSONArray array = object.optJSONArray("data");
                    int status = object.optInt("status");
                    String msg = object.optString("msg");

                    if (status == 0) {
                        RelativeLayout rl_none = (RelativeLayout) findViewById(R.id.rl_none);
                        Log.i("getFDFlow", array.length()+"");
                        // An empty array swaps the list for the rl_none placeholder; a non-empty
                        // one shows the list and hides the placeholder.
                        if (array.length() > 0) {
                            lv_fd_detail.setVisibility(View.VISIBLE);
                            rl_none.setVisibility(View.GONE);
                            for (int i = 0;i<array.length();i++) {
                                JSONObject o = array.optJSONObject(i);
                                String ffType = o.optString("ffType");
                                String ffItems = o.optString("ffItems");
                                String ffOrdersNum = o.optString("ffOrdersNum");
                                String ffCreateTime = o.optString("ffCreateTime");
                                // ffAmount is read as an int, which is 0 when missing; the other
                                // fields are read as strings.
                                int ffAmount = o.optInt("ffAmount");
                                FDDetail fdd = new FDDetail(ffType,ffOrdersNum,ffCreateTime,ffAmount,ffItems);
                                alfdds.add(fdd);
                                // notifyDataSetChanged() runs after each added row rather than
                                // once after the loop, and the list ends up the same.
                                fda.notifyDataSetChanged();
                            }
                        }
                        else {
                            lv_fd_detail.setVisibility(View.GONE);
                            rl_none.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (msg.equals("未登录")) {
                            Intent intent = new Intent();
                            intent.setAction("unregist");
                            sendBroadcast(intent);
                            SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                            editor.putString("phone", "");
                            editor.putString("password", "");
                            editor.apply();
                            Intent intent0 = new Intent(MyFDActivity.this, LoginActivty.class);
                            startActivity(intent0);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MyFDActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MyFDActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Fetches the single feidouTotal count and writes it into tv_fd_count as text.
     */
    void getFDTotal() {
        MyRetrofit.getInstance();
        MyRetrofit.url.getFDTotal(Integer.parseInt(MyApplication.familyId),1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rs = response.body().string();
                    Log.i("getFDTotal", rs);
                    JSONObject object = new JSONObject(rs);
                    // If a status-0 reply has no "data" object, data is null and optInt throws
                    // into the catch, leaving tv_fd_count unchanged.
                    JSONObject data = object.optJSONObject("data");
                    int status = object.optInt("status");
                    String msg = object.optString("msg");

                    if (status == 0) {
                        int feidouTotal = data.optInt("feidouTotal");
                        ((TextView)findViewById(R.id.tv_fd_count)).setText(""+feidouTotal);
                    }
                    else {
                        // Same logout path as getFDFlow: broadcast "unregist", blank phone and
                        // password in "ph_pwd", then open LoginActivty. This screen itself stays
                        // open.
                        if (msg.equals("未登录")) {
                            Intent intent = new Intent();
                            intent.setAction("unregist");
                            sendBroadcast(intent);
                            SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                            editor.putString("phone", "");
                            editor.putString("password", "");
                            editor.apply();
                            Intent intent0 = new Intent(MyFDActivity.this, LoginActivty.class);
                            startActivity(intent0);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MyFDActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MyFDActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
       
    }

}
