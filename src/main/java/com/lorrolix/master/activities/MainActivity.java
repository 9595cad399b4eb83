/*
 * Routes the home screen's entries and handles their data. onCreate reads the login reply once,
 * taking butlerId and possibly showing an ad dialog. onClick maps each entry's view id to a
 * screen, with two exceptions. The tasks entry first fetches this month's jobs and shows them in a
 * MyDialog. The butler entry asks the server first when butlerId is still 0. getJobList also
 * handles a lost session: on "未登录" it broadcasts "unregist", blanks the saved credentials and
 * opens the login screen.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.JobDetail;
import com.lorrolix.master.bean.Menu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen after login: one entry per section. The "result" extra is the raw login reply; its
 * data may carry the family's butler id and an ad for MyDialog's popup. A login made before the
 * first butler choice carries none, so the butler entry then asks the server for it.
 */
public class MainActivity extends BaseActivity {
    /**
     * 0 means no butler is known: the login data had none (the optInt default) or parsing it
     * failed. findButler may fill it in later, and the new value then serves later taps.
     */
    int butlerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tv_title)).setText("首页");
        try {
            // A missing "result" extra or a reply without data throws here. The catch leaves
            // butlerId at 0 and shows no ad.
            JSONObject data = new JSONObject(getIntent().getStringExtra("result")).optJSONObject("data");
            butlerId = data.optInt("butlerId");
            JSONObject ad = data.optJSONObject("ad");
            if (ad != null) {
                // The ad goes on as its JSON text; no dialog appears when data has no "ad" object.
                new MyDialog(this, -1, ad.toString()).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        if (id == R.id.tv_all_service) {
            intent = new Intent(this, AllServicesIntroductionActivity.class);
            // The "login" value keeps AllServicesIntroductionActivity out of visitor mode.
            intent.putExtra("type", "login");
        } else if (id == R.id.tv_new_task) {
            intent = new Intent(this, NewTaskActvivity.class);
            intent.putExtra("type", "new");
        } else if (id == R.id.tv_tasks) {
            // This entry leaves intent null; the dialog appears only once the reply arrives.
            getJobList();
        } else if (id == R.id.tv_huodong) {
            intent = new Intent(this, HuoDongListActivity.class);
        } else if (id == R.id.tv_order_history) {
            intent = new Intent(this, OrderHistoryActivity.class);
        } else if (id == R.id.tv_cost_detail) {
            intent = new Intent(this, CostDetailActivity.class);
        } else if (id == R.id.tv_pay_history) {
            intent = new Intent(this, PayHistoryActivity.class);
        } else if (id == R.id.tv_my_fd) {
            intent = new Intent(this, MyFDActivity.class);
        } else if (id == R.id.tv_agreement) {
            intent = new Intent(this, AgreementInfoActivity.class);
        } else if (id == R.id.tv_butler && butlerId == 0) {
            findButler();
        } else if (id == R.id.tv_butler) {
            intent = new Intent(this, AssistantDetailActivity.class);
            intent.putExtra("uId", butlerId);
        } else if (id == R.id.tv_setting) {
            intent = new Intent(this, SettingActivity.class);
        } else if (id == R.id.tv_reset_phone) {
            intent = new Intent(this, ResetPhoneActivity.class);
        } else if (id == R.id.tv_about) {
            intent = new Intent(this, AboutUsActivity.class);
        }
        // Unmatched ids, and the two branches that send requests, leave intent null and start
        // nothing here.
        if (intent != null) {
            startActivity(intent);
        }
    }

    //登录数据里没有管家时，"已有管家"的回复带着管家的uId
    void findButler() {
        MyRetrofit.getInstance();
        MyRetrofit.url.hasButler().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject data = new JSONObject(response.body().string()).optJSONObject("data");
                    // Without data, butlerId keeps its current value, which is still 0 on this
                    // path.
                    if (data != null) {
                        butlerId = data.optInt("uId");
                    }
                    // The detail screen opens whenever the reply parses, even with butlerId still
                    // 0. A nonzero id found here makes later taps skip the request.
                    Intent intent = new Intent(MainActivity.this, AssistantDetailActivity.class);
                    intent.putExtra("uId", butlerId);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MainActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //本月任务列表，点击任务进入详情
    void getJobList() {
        // Formats the month with the default locale and time zone, zero-padding the month part, so
        // the ninth month gives "-09".
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        MyRetrofit.getInstance();
        // familyId is kept as a String and parsed here. A non-numeric value throws
        // NumberFormatException before any request is sent.
        MyRetrofit.url.getJobList(Integer.parseInt(MyApplication.familyId), month).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    String msg = object.optString("msg");
                    // msg is read before branching because both the error toast and the "未登录"
                    // check use it.
                    if (object.optInt("status") == 0) {
                        ArrayList<JobDetail> aljd = new ArrayList<>();
                        JSONArray ja = object.optJSONArray("data");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            JSONObject service = jo.optJSONObject("service");
                            ArrayList<Menu> menus = new ArrayList<>();
                            // A job without "jobMenu" gets an empty menu list. Each menu joins the
                            // nested "menu" object with its wrapper's jmId and jmFlag.
                            JSONArray jm = jo.optJSONArray("jobMenu");
                            for (int j = 0; jm != null && j < jm.length(); j++) {
                                JSONObject m = jm.getJSONObject(j).optJSONObject("menu");
                                menus.add(new Menu(m.optInt("mId"), m.optString("mCategories"), m.optString("mName"),
                                        m.optString("mDescription"), m.optString("mPic"), jm.getJSONObject(j).optInt("jmId"),
                                        jm.getJSONObject(j).optString("jmFlag")));
                            }
                            // jobStatus and service must be present. Otherwise optJSONObject
                            // returns null, this line throws, and the catch drops the whole list,
                            // not just this job.
                            aljd.add(new JobDetail(jo.optInt("familyId"), jo.optJSONObject("jobStatus").optString("jsName"),
                                    jo.optInt("jId"), service.optString("sName"), service.optString("sParentName"), jo.optInt("jType"),
                                    jo.optString("jStarttime"), jo.optString("jEndtime"), service.optInt("sParent"), menus));
                        }
                        // An empty data array shows a toast instead of an empty dialog.
                        if (aljd.isEmpty()) {
                            Toast.makeText(MainActivity.this, "本月暂无任务", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        MyDialog myDialog = new MyDialog(MainActivity.this, 0);
                        myDialog.setJobDetails(aljd);
                        myDialog.show();
                    } else if (msg.equals("未登录")) {
                        Intent it = new Intent();
                        // BaseActivity registers every screen for "unregist", so this broadcast
                        // finishes the open screens, this one included.
                        it.setAction("unregist");
                        sendBroadcast(it);
                        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                        editor.putString("phone", "");
                        editor.putString("password", "");
                        editor.apply();
                        // Only phone and password are blanked; the "cookie" entry that
                        // CookieInterceptor sends is left in "ph_pwd".
                        startActivity(new Intent(MainActivity.this, LoginActivty.class));
                    } else {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failure only shows a toast; the tap has to be repeated.
                Toast.makeText(MainActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
