/*
 * Builds the service catalogue from a single request. getAllService fetches every service for the
 * user's cLevel and turns the reply's data array into views appended in order to ll_services. Each
 * parent category gets a header, followed by one tappable row per sub-service. Each row captures a
 * MyService built from the parent's id, the child's fields and the child's raw JSON, and these
 * travel to ServiceDetailActivity as extras. The visitor flag, fixed in onCreate, decides whether
 * that detail screen is opened in visitor mode.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.MyService;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists every service by category. A tap opens its ServiceDetailActivity; opened from the login
 * screen (no "type" extra "login") it is the visitor mode, closed by the broadcast "exitvisitor".
 */
public class AllServicesIntroductionActivity extends BaseActivity {
    /**
     * Set once in onCreate. It is true for any launch whose "type" extra is not exactly "login",
     * including a launch with no extra at all.
     */
    boolean visitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_services_introduction);
        ((TextView) findViewById(R.id.tv_title)).setText("全部服务");
        visitor = !"login".equals(getIntent().getStringExtra("type"));
        // BaseActivity already registered finishReceiver for "unregist". Registering the same
        // receiver for a second filter lets "exitvisitor" close this screen as well, and the
        // single unregisterReceiver in BaseActivity.onDestroy removes both registrations.
        registerReceiver(finishReceiver, new IntentFilter("exitvisitor"));
        getAllService();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    void getAllService() {
        // Only the static MyRetrofit.url is used below; the value returned by getInstance is
        // dropped.
        MyRetrofit.getInstance();
        MyRetrofit.url.getAllService(MyApplication.cLevel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // Any nonzero status shows the server's msg and builds no views, so the screen
                    // keeps only its title.
                    if (object.optInt("status") != 0) {
                        Toast.makeText(AllServicesIntroductionActivity.this, object.optString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    LinearLayout ll_services = (LinearLayout) findViewById(R.id.ll_services);
                    // A reply without a data array leaves parents null, and parents.length() then
                    // throws. The catch below only prints the stack trace, so the list stays
                    // blank.
                    JSONArray parents = object.optJSONArray("data");
                    for (int i = 0; i < parents.length(); i++) {
                        JSONObject parent = parents.getJSONObject(i);
                        TextView tv_parent = (TextView) getLayoutInflater().inflate(R.layout.service_intro_parent, ll_services, false);
                        tv_parent.setText(parent.optString("sName"));
                        ll_services.addView(tv_parent);
                        JSONArray children = parent.optJSONArray("subService");
                        // A parent without "subService" still gets its header, with no rows
                        // beneath it.
                        for (int j = 0; children != null && j < children.length(); j++) {
                            JSONObject child = children.getJSONObject(j);
                            // The first argument comes from the parent's sId and the rest from the
                            // child. child.toString() keeps the child's full JSON for the detail
                            // screen. The variable is final so each row's listener captures its
                            // own bean.
                            final MyService service = new MyService(parent.optInt("sId"), child.optString("sName"), child.optString("sUnit"),
                                    child.optDouble("sUnitPrice"), child.optString("sPic"), child.toString());
                            TextView tv_service = (TextView) getLayoutInflater().inflate(R.layout.service_intro_item, ll_services, false);
                            tv_service.setText(service.getSParentName());
                            tv_service.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(AllServicesIntroductionActivity.this, ServiceDetailActivity.class);
                                    // Only visitor launches add "type". Opened from the home
                                    // screen, the detail screen gets no type extra.
                                    if (visitor) {
                                        intent.putExtra("type", "visitor");
                                    }
                                    intent.putExtra("image", service.getImage());
                                    intent.putExtra("json", service.getJson());
                                    intent.putExtra("sParentId", service.getSParent());
                                    startActivity(intent);
                                }
                            });
                            ll_services.addView(tv_service);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failure only shows a toast. Nothing retries, so the list stays empty until the
                // screen is opened again.
                Toast.makeText(AllServicesIntroductionActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
