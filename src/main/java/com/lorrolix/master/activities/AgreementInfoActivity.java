/*
 * Loads the family's contract from the server once, when the screen opens, and fills the detail
 * views from the returned data object. Dates are cut to their first ten characters, and money
 * fields get two decimals plus 元. The numeric level is mapped to a plan name, and each cService
 * entry becomes an inflated row appended to the services list. A "未登录" message instead broadcasts
 * an unregist action, blanks the stored phone and password, and opens the login screen.
 */
package com.lorrolix.master.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;

import java.text.DecimalFormat;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgreementInfoActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreenment_info);
        ((TextView) findViewById(R.id.tv_title)).setText("合同信息");
        // Called only here, so service rows are appended to the list once per screen.
        getAgreement();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    void getAgreement(){
        // Makes sure the shared client exists so that MyRetrofit.url is set before it is used.
        MyRetrofit.getInstance();
        // MyApplication.familyId is held as a string and must parse as an int here.
        int familyId = Integer.parseInt(MyApplication.familyId);
        Call<ResponseBody> call = MyRetrofit.url.getAgreement(familyId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit runs this callback on the main thread; a null body from a non-2xx
                    // response throws here and ends in the failure toast.
                    String str = response.body().string();
                    Log.i("getAgreement", str);
                    JSONObject agreementJson = new JSONObject(str);
                    JSONObject agreementData = agreementJson.optJSONObject("data");
                    int status = agreementJson.optInt("status");
                    String msg = agreementJson.optString("msg");
                    if (status == 0){
                        // Keeps the first ten characters, which is the date part when the server
                        // sends a yyyy-MM-dd timestamp with a time after it. A shorter value
                        // throws, and the catch shows the failure toast.
                        String startTime = agreementData.optString("cStarttime").substring(0, 10);
                        ((TextView) findViewById(R.id.tv_start_time)).setText(startTime);
                        String endTime = agreementData.optString("cEndtime").substring(0, 10);
                        ((TextView) findViewById(R.id.tv_end_time)).setText(endTime);
                        JSONObject family = agreementData.optJSONObject("family");
                        String fCommunity = family.optString("fCommunity");
                        // The community and the name are shown joined with no separator.
                        String fName = family.optString("fName");
                        ((TextView) findViewById(R.id.tv_address)).setText(fCommunity + fName);
                        int level = agreementData.optInt("cLevel");
                        TextView tv_level = (TextView) findViewById(R.id.tv_level);
                        // Levels 0 to 3 map to the four plan names; any other value leaves the
                        // layout's text in place.
                        if (level == 0)
                            tv_level.setText("乐享");
                        else if (level == 1)
                            tv_level.setText("智享");
                        else if (level == 2)
                            tv_level.setText("优享");
                        else if (level == 3)
                            tv_level.setText("慧享");
                        // At least one integer digit and exactly two decimals: 1234.5 shows as
                        // 1234.50 and 0.456 as 0.46.
                        DecimalFormat df = new DecimalFormat("#####0.00");
                        double materiel = agreementData.optDouble("cCreditLineMateriel");
                        ((TextView) findViewById(R.id.tv_limit)).setText(df.format(materiel)+"元");
                        double manual = agreementData.optDouble("cCreditLineManual");
                        ((TextView) findViewById(R.id.tv_plimit)).setText(df.format(manual)+"元");
                        String discountSet = agreementData.optString("discountSet");
                        ((TextView) findViewById(R.id.tv_inplan_cut)).setText(discountSet);
                        String discount = agreementData.optString("discount");
                        ((TextView) findViewById(R.id.tv_outplan_cut)).setText(discount);
                        double cPrice = agreementData.optDouble("cPrice");
                        ((TextView) findViewById(R.id.tv_inplan)).setText(df.format(cPrice)+"元");
                        double total = agreementData.optDouble("total");
                        ((TextView) findViewById(R.id.tv_all)).setText(df.format(total)+"元");
                        double cost = agreementData.optDouble("cost");
                        ((TextView) findViewById(R.id.tv_cost)).setText(df.format(cost)+"元");
                        String signatory = agreementData.optString("cSignatory");
                        ((TextView) findViewById(R.id.tv_sign_person)).setText(signatory);
                        String signatoryPhone = agreementData.optString("cSignatoryPhone");
                        ((TextView) findViewById(R.id.tv_phone)).setText(signatoryPhone);
                        String cSuperviseStoreName = agreementData.optString("cSuperviseStoreName");
                        ((TextView) findViewById(R.id.tv_store_overseer)).setText(cSuperviseStoreName);
                        String cSuperviseStorePhone = agreementData.optString("cSuperviseStorePhone");
                        ((TextView) findViewById(R.id.tv_store_phone)).setText(cSuperviseStorePhone);
                        String cSuperviseOfficeName = agreementData.optString("cSuperviseOfficeName");
                        ((TextView) findViewById(R.id.tv_office_overseer)).setText(cSuperviseOfficeName);
                        String cSuperviseOfficePhone = agreementData.optString("cSuperviseOfficePhone");
                        ((TextView) findViewById(R.id.tv_office_phone)).setText(cSuperviseOfficePhone);
                        LinearLayout ll_services = (LinearLayout) findViewById(R.id.ll_sevices);
                        JSONArray cService = agreementData.optJSONArray("cService");
                        // If the cService array is missing, this loop throws; fields already
                        // filled above keep their values, and the failure toast appears.
                        for (int i=0;i<cService.length();i++){
                            JSONObject serviceObject = cService.optJSONObject(i);
                            JSONObject service = serviceObject.optJSONObject("service");
                            int grantParents = service.optInt("sGrantparents");
                            String sParentName = service.optString("sParentName");
                            String sName = service.optString("sName");
                            String name;
                            // An sGrantparents value of 0 shows just the service name; otherwise
                            // the parent name is prefixed, so parent "A" and name "B" give "A-B".
                            if (grantParents == 0)
                                name = sName;
                            else
                                name = sParentName + "-" + sName;
                            int sAmount = serviceObject.optInt("sAmount");
                            // The amount and unit are joined as text, so 3 and "次" give "3次".
                            String sUnit = serviceObject.optString("sUnit");
                            // Inflated without a parent, so the row root's layout attributes from
                            // XML are dropped and addView applies the list's default layout
                            // params.
                            View view = getLayoutInflater().inflate(R.layout.service_cell_in_agreement, null);
                            ((TextView) view.findViewById(R.id.tv_name)).setText(name);
                            ((TextView) view.findViewById(R.id.tv_amount)).setText(sAmount + sUnit);
                            ll_services.addView(view);
                        }
                    }else if (msg.equals("未登录")){
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("unregist");
                        sendBroadcast(intentBroadcast);
                        // Phone and password are blanked in the same ph_pwd file that MyRetrofit
                        // reads the cookie from; the stored cookie is left as it is.
                        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", Context.MODE_PRIVATE).edit();
                        editor.putString("phone", "");
                        editor.putString("password", "");
                        editor.apply();
                        Intent intent = new Intent(AgreementInfoActivity.this, LoginActivty.class);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(AgreementInfoActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(AgreementInfoActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
