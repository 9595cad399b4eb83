/*
 * Profile values are loaded from the "ph_pwd" preferences into fields and views when the screen
 * opens. The user changes them here: name, sex and address through child screens with request
 * codes 0, 1 and 2, and the birthday through a DatePicker. onActivityResult and the picker
 * listener update only the fields and views, so nothing is stored until upLoadInfo runs.
 * upLoadInfo checks the fields, posts them as JSON and, on success, copies the server's reply into
 * MyApplication and the preferences.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.picker.DatePicker;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the profile read from the "ph_pwd" preferences. Submitting sends nickname, sex, birthday
 * and address. The reply is written back to both MyApplication and the preferences.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These fields hold the edited values that upLoadInfo sends; the views only display them.
     */
    String uNickname,udBirthday,fCommunity,fAddress;
    /**
     * 1 is shown as male and 0 as female; any other value, such as the -1 default for a missing
     * key, shows an empty sex.
     */
    int uSex = 1;
    DatePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        TextView tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setText("提交");
        tv_edit.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tv_title)).setText("个人资料");
        // Missing keys read as "" or -1, so a fresh install shows an empty form.
        SharedPreferences sharedata =getSharedPreferences("ph_pwd", MODE_PRIVATE);
        uNickname = sharedata.getString("uNickname", "");
        udBirthday = sharedata.getString("udBirthday", "");
        fCommunity = sharedata.getString("fCommunity", "");
        fAddress = sharedata.getString("fAddress", "");
        uSex = sharedata.getInt("uSex", -1);
        ((TextView)findViewById(R.id.tv_name)).setText(uNickname);
        TextView tv_sex = (TextView) findViewById(R.id.tv_sex);
        if (uSex == 1){
            tv_sex.setText("男");
        }else if (uSex == 0){
            tv_sex.setText("女");
        }else {
            tv_sex.setText("");
        }
        ((TextView)findViewById(R.id.tv_estate)).setText(fCommunity);
        ((TextView)findViewById(R.id.tv_address)).setText(fAddress);
        picker = new DatePicker(this);
        picker.setTextSize(14);
        picker.setGravity(Gravity.BOTTOM);
        picker.setCanLoop(true);//不禁用循环
        picker.setSelectedTextColor(getResources().getColor(R.color.main_green));
        picker.setWheelModeEnable(false);
        // The picker is 147dp high and only changes the day selection.
        picker.setHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,147,getResources().getDisplayMetrics()));
        picker.setTopPadding(15);
        picker.setLineColor(getResources().getColor(R.color.main_green));
        // Birthdays can be picked only between 1900-01-01 and 2000-01-01.
        picker.setRangeStart(1900, 1, 1);//区间
        picker.setRangeEnd(2000, 1, 1);//区间
        picker.setWeightEnable(true);
        picker.setTopLineVisible(false);
        LineConfig lineConfig = new LineConfig();
        // The divider line is 1dp thick, converted to pixels for this screen.
        lineConfig.setThick(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,getResources().getDisplayMetrics()));
        picker.setLineConfig(lineConfig);
        // Month and day are zero-padded, e.g. "1985", "3", "7" gives "1985-03-07". The value lives
        // only in udBirthday until the user submits.
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                TextView tv_born = (TextView)findViewById(R.id.tv_born);
                if (month.length() == 1){
                    month = "0"+month;
                }
                if (day.length() == 1){
                    day = "0"+day;
                }
                String birthday = year+"-"+month+"-"+day;
                tv_born.setText(birthday);
                udBirthday = birthday;
            }
        });
        TextView tv_born = (TextView)findViewById(R.id.tv_born);
        // Only the first 10 characters are used, e.g. "1985-03-07 00:00:00" gives "1985-03-07".
        // Shorter values leave the picker on its default.
        if (udBirthday.length() >= 10){

            String birthday = udBirthday.substring(0,10);
            tv_born.setText(birthday);
            int year = Integer.parseInt(birthday.substring(0,4));
            String month1 = birthday.substring(5,6);
            // A leading "0" is skipped by parsing only the second digit, e.g. "03" gives 3, while
            // "11" is parsed whole.
            int month = Integer.parseInt(month1.equals("0") ? birthday.substring(6,7) : birthday.substring(5,7));
            String day1 = birthday.substring(8,9);
            int day = Integer.parseInt(day1.equals("0") ? birthday.substring(9,10) : birthday.substring(8,10));
            picker.setSelectedItem(year, month, day);
        }else {
            tv_born.setText("");
        }
    }

    void upLoadInfo(){
        MyRetrofit.getInstance();
        // The checks run in the order name, sex, address, and the first one that fails shows a
        // toast and stops the upload. The birthday is not required.
        if (TextUtils.isEmpty(uNickname)){
            Toast.makeText(this, "姓名未填写", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sex is checked through the view's text, so an unknown sex (shown as empty) blocks the
        // upload.
        String sex =((TextView)findViewById(R.id.tv_sex)).getText().toString();
        if (TextUtils.isEmpty(sex)){
            Toast.makeText(this, "性别未填写", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(fAddress)){
            Toast.makeText(this, "门牌号未填写", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i("checkFamilyId","SettingActivity:" + MyApplication.familyId);
        // The JSON is built by hand. JSONObject.quote adds quotes and escapes the text fields,
        // e.g. a name of abc becomes "abc", while fId, uId and uSex are put in unquoted and roleId
        // is always 1.
        String jsonStr = "{\"fId\":"+MyApplication.familyId+",\"roleId\":1,\"uId\":"+MyApplication.uId+",\"uSex\":"+uSex+",\"uName\":"+JSONObject.quote(uNickname)+",\"udBirthday\":"+JSONObject.quote(udBirthday)+",\"fName\":"+JSONObject.quote(fAddress)+"}";
        Log.i("upLoadInfo",jsonStr);
        RequestBody requestBodyJson = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),jsonStr
        );
        // Retrofit on Android runs these callbacks on the main thread, which is why they can show
        // toasts and start activities directly.
        MyRetrofit.url.upLoadInfo(requestBodyJson).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                // Any exception from reading or parsing the reply, including a missing body, ends
                // in the catch below with the failure toast.
                String result  =response.body().string();
                Log.i("upLoadInfo",result);
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String msg = jsonObject.optString("msg");
                // A status of 0 means success: the screen shows "更新成功" and closes, whether or not
                // data was copied.
                if (status == 0){

                        JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                        int familyId = jsonObject1.optInt("familyId");
                        // Only a nonzero familyId in "data" causes the server's values to replace
                        // those in MyApplication and the preferences, so the next visit starts
                        // from the saved values.
                        if (familyId != 0){
                            MyApplication.familyId = familyId+"";
                            String name = jsonObject1.optString("uName");
                            MyApplication.uNickname = name;
                            String birthday = jsonObject1.optString("udBirthday");
                            MyApplication.udBirthday = birthday;
                            String fName = jsonObject1.optString("fName");
                            MyApplication.fAddress = fName;
                            int sex = jsonObject1.optInt("uSex");
                            MyApplication.uSex = sex;
                            SharedPreferences pref = SettingActivity.this.getSharedPreferences("ph_pwd", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("fAddress", fName);
                            editor.putString("familyId", familyId+"");
                            editor.putString("uNickname", name);
                            editor.putString("udBirthday", birthday);
                            editor.putInt("uSex", sex);
                            // apply writes in the background, but the preferences read back on the
                            // next lines already show the new values.
                            editor.apply();
                            Log.i("checkFamilyId","afterbackmyapplication:" + MyApplication.familyId);
                            Log.i("checkFamilyId","afterbacksharedpreferences:" + pref.getString("familyId","error"));

                        }
                    Toast.makeText(SettingActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    // A "未登录" (not logged in) reply broadcasts "unregist", clears the stored phone
                    // and password, and opens the login screen.
                    if (msg.equals("未登录")){
                        Intent intent = new Intent();
                        intent.setAction("unregist");
                        sendBroadcast(intent);
                        SharedPreferences pref = SettingActivity.this.getSharedPreferences("ph_pwd", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("phone", "");
                        editor.putString("password", "");
                        editor.apply();
                        Intent intent1 = new Intent(SettingActivity.this,LoginActivty.class);
                        SettingActivity.this.startActivity(intent1);
                    }else {
                        Toast.makeText(SettingActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                    }

                }


                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(SettingActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                    }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure leaves all fields as they are so the user can submit again.
                Toast.makeText(SettingActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onClick(View view) {
        // The request codes 0, 1 and 2 used here must match the branches in onActivityResult.
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_name:
                Intent intent = new Intent(this,NameEditActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.rl_sex:
                Intent intent1 = new Intent(this,SexSelectActivity.class);
                // The current sex is passed along so the choice screen can show it.
                intent1.putExtra("sex",uSex);
                startActivityForResult(intent1,1);
                break;
            case R.id.rl_born:
                picker.show();
                break;
            case R.id.rl_address:
                Intent intent3 = new Intent(this,AddressEditActivity.class);
                // The family id is passed along to the address screen.
                intent3.putExtra("fId", MyApplication.familyId);
                startActivityForResult(intent3, 2);
                break;
            case R.id.tv_edit:
                upLoadInfo();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK leave the fields and views unchanged.
        if (requestCode == 0){
            //NameEditActivity
            if (resultCode == RESULT_OK){
                String name = data.getStringExtra("name");
                ((TextView)findViewById(R.id.tv_name)).setText(name);
                uNickname = name;
            }
        }else if (requestCode == 1){
            //SexSelectActivity
            if (resultCode == RESULT_OK){
                // A missing extra gives -1, which shows as an empty sex and blocks the next
                // upload.
                int sex = data.getIntExtra("sex",-1);
                uSex = sex;
                TextView tv_sex = (TextView)findViewById(R.id.tv_sex);
                if (sex == 1){
                    tv_sex.setText("男");
                }else if (sex == 0){
                    tv_sex.setText("女");
                }else {
                    tv_sex.setText("");
                }
            }
        }else if (requestCode == 2){
            //AddressEditActivity
            if (resultCode == RESULT_OK){
                String address = data.getStringExtra("address");
                ((TextView)findViewById(R.id.tv_address)).setText(address);
                // Only fAddress changes here; fCommunity and the estate view are not touched by
                // this result.
                fAddress = address;
            }
        }
    }
}
