/*
 * Shows one staff member's profile. onCreate reads the "uId" extra and passes it to
 * getAssistantDetail, which sends an asynchronous Retrofit request and, in its callback, fills the
 * layout's text rows, skill rows and photo views from the JSON reply. onClick later reads back the
 * phone text that the callback wrote into tv_phone, strips its label and offers a dial dialog.
 * When the reply has a non-zero status and the not-logged-in message, the callback broadcasts
 * "unregist", blanks the saved phone and password in "ph_pwd" and opens the login screen. Parse
 * errors show one toast, and transport failures show another.
 */
package com.lorrolix.master.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles taps on the back and call icons through onClick, and fills every other view from the
 * server reply.
 */
public class AssistantDetailActivity extends BaseActivity implements View.OnClickListener {


    /**
     * A new dialog is built on each tap of the call icon, replacing the previous reference.
     */
    MyDialog md;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant_detail);

        ((TextView)findViewById(R.id.tv_title)).setText("基本信息");

        Intent intent = getIntent();
        // -1 is used when the extra is missing, and it is still sent to the server, as "-1".
        int uId = intent.getIntExtra("uId",-1);

        getAssistantDetail(uId);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_to_call:
                // The text reads "电话：" followed by the number, so substring(3) drops that
                // three-character label; for example, "电话：12345" gives "12345".
                String phoneNumber = ((TextView)findViewById(R.id.tv_phone)).getText().toString();
                final String finalNumber = phoneNumber.substring(3,phoneNumber.length());
                // Dialog type 2 with confirm and cancel labels; only confirm gets a listener, and
                // cancel passes null.
                md = new MyDialog(this, 2, "拨打", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ACTION_CALL needs the runtime CALL_PHONE permission; without it, this
                        // tap only requests it with request code 1 and places no call.
                        if (ContextCompat.checkSelfPermission(AssistantDetailActivity.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(AssistantDetailActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                        } else {
                            String num = "tel:" + finalNumber;
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(num));
                            startActivity(intent);
                        }
                    }
                }, null);
                md.setText("拨打"+finalNumber);
                md.show();
                break;
        }
    }


    void getAssistantDetail(int uId){
        MyRetrofit.getInstance();
        // The id goes to the server as a string; the result arrives later in onResponse or
        // onFailure, so the views stay unfilled until then.
        MyRetrofit.url.getAssistantDetail(""+uId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The body is read once as a string. HTTP error replies also reach onResponse,
                    // where a null body throws; that exception and any parse error land in the
                    // catch and its toast.
                    String s = response.body().string();
                    Log.i("getAssistantDetail",s);
                    JSONObject jo = new JSONObject(s);
                    int status = jo.optInt("status");
                    String msg = jo.optString("msg");
                    // Status 0 means success. Any other status does something only when msg equals
                    // the not-logged-in text.
                    if (status ==0){
                        JSONObject data = jo.optJSONObject("data");

                        JSONObject user = data.optJSONObject("user");
                        String uPhone = user.optString("uPhone");
                        ((TextView)findViewById(R.id.tv_phone)).setText("电话："+uPhone);
                        ImageView iv_to_call = (ImageView)findViewById(R.id.iv_to_call);
                        // An empty phone hides the call icon, so onClick can't be reached with
                        // only the label in tv_phone.
                        if (TextUtils.isEmpty(uPhone)){
                            iv_to_call.setVisibility(View.GONE);
                        }else{
                            iv_to_call.setVisibility(View.VISIBLE);
                        }

                        String udWechat = data.optString("udWechat");
                        ((TextView)findViewById(R.id.tv_wechat)).setText("微信："+udWechat);

                        String udAge = data.optString("udAge");
                        ((TextView)findViewById(R.id.tv_age)).setText("年龄："+udAge);

                        String udCensusRegister = data.optString("udCensusRegister");
                        ((TextView)findViewById(R.id.tv_home_regist)).setText("户籍："+udCensusRegister);

                        String udMaritalStatus = data.optString("udMaritalStatus");
                        ((TextView)findViewById(R.id.tv_marital_status)).setText("婚姻状况："+udMaritalStatus);

                        String udBirthplace = data.optString("udBirthplace");
                        ((TextView)findViewById(R.id.tv_hometown)).setText("籍贯："+udBirthplace);

                        // optDouble returns NaN for a missing or non-numeric key, and that value
                        // is printed as it is, before "cm".
                        double udHeight = data.optDouble("udHeight");
                        ((TextView)findViewById(R.id.tv_height)).setText("身高："+udHeight+"cm");

                        String udEthnicity = data.optString("udEthnicity");
                        ((TextView)findViewById(R.id.tv_nation)).setText("民族："+udEthnicity);

                        String udAddress = data.optString("udAddress");
                        ((TextView)findViewById(R.id.tv_address)).setText("住址："+udAddress);

                        double udWeight = data.optDouble("udWeight");
                        ((TextView) findViewById(R.id.tv_weight)).setText("体重："+udWeight+"Kg");

                        // uSex 1 shows male; every other value, including 0 for a missing key,
                        // shows female.
                        int sex = user.optInt("uSex");
                        TextView tv_sex = (TextView)findViewById(R.id.tv_sex);
                        if (sex==1){
                            tv_sex.setText("性别：男");
                        }else{
                            tv_sex.setText("性别：女");
                        }

                        String udLocalMember = data.optString("udLocalMember");
                        ((TextView)findViewById(R.id.tv_local_family_member)).setText("本市家庭成员："+udLocalMember);

                        String udLocalMemberPhone = data.optString("udLocalMemberPhone");
                        ((TextView)findViewById(R.id.tv_member_call)).setText("联系电话："+udLocalMemberPhone);

                        String udCharacter = data.optString("udCharacter");
                        ((TextView)findViewById(R.id.tv_character)).setText("性格："+udCharacter);

                        String udHobby = data.optString("udHobby");
                        ((TextView)findViewById(R.id.tv_hobby)).setText("爱好："+udHobby);

                        // The store object sits under user, not under data.
                        JSONObject store = user.optJSONObject("store");
                        String stName = store.optString("stName");
                        ((TextView)findViewById(R.id.tv_store)).setText("服务网点："+stName);

                        int roleId = user.optInt("roleId");
                        TextView tv_level = (TextView)findViewById(R.id.tv_level);
                        // roleId 2 shows one level label, and any other value shows the other.
                        if (roleId==2){
                            tv_level.setText("员工级别：管家");
                        }else{
                            tv_level.setText("员工级别：助理");
                        }

                        String udEmergencyContactPerson = data.optString("udEmergencyContactPerson");
                        ((TextView)findViewById(R.id.tv_emergency)).setText("紧急联系人："+udEmergencyContactPerson);

                        String udEmergencyContactNumber = data.optString("udEmergencyContactNumber");
                        ((TextView)findViewById(R.id.tv_emergency_phone)).setText("联系电话："+udEmergencyContactNumber);

                        // Skill names are joined with "、"; for example, skills A, B and C give
                        // "A、B、C". A missing or empty array leaves nothing after the label.
                        JSONArray skillInfo = data.optJSONArray("skillInfo");
                        String serviceName = "";

                        if (skillInfo != null && skillInfo.length()!=0){
                            for (int i=0;i<skillInfo.length();i++){
                                JSONObject skillInfo_ = skillInfo.optJSONObject(i);
                                JSONObject skill = skillInfo_.optJSONObject("skill");
                                String skName = skill.optString("skName");
                                // serviceName is still empty only before the first name is added,
                                // so the separator goes between names and never in front of the
                                // first.
                                if (serviceName.equals("")){
                                    serviceName += skName;
                                }else{
                                    serviceName += ("、"+skName);
                                }
                            }
                        }
                        ((TextView)findViewById(R.id.tv_enable)).setText("可担任职务："+serviceName);


                        // The first skill row is filled from index 0 when there is a skill.
                        if (skillInfo != null && skillInfo.length()!=0){
                            JSONObject skillInfo_0 = skillInfo.optJSONObject(0);
                            JSONObject skill_0 = skillInfo_0.optJSONObject("skill");
                            String skName0 = skill_0.optString("skName");
                            ((TextView)findViewById(R.id.tv_skill1)).setText(skName0+"等级");//技能1
                            int usLevel0 = skillInfo_0.optInt("usLevel");

                            ImageView iv_skill1 = (ImageView)findViewById(R.id.iv_skill1);

                            // usLevel 1 and 2 map to lv1 and lv2; any other value, including 0 for
                            // a missing key, shows lv3.
                            if (usLevel0==1){
                                iv_skill1.setImageResource(R.mipmap.lv1);
                            }else if (usLevel0==2){
                                iv_skill1.setImageResource(R.mipmap.lv2);
                            }else{
                                iv_skill1.setImageResource(R.mipmap.lv3);
                            }
                        }


                        String skName1 = "";
                        // isNull(1) is also true when index 1 is out of range, so a one-skill
                        // array skips this, leaves skName1 empty and hides the second row.
                        if (skillInfo != null && !skillInfo.isNull(1)){
                            JSONObject skillInfo_1 = skillInfo.optJSONObject(1);
                            JSONObject skill_1 = skillInfo_1.optJSONObject("skill");
                            skName1 = skill_1.optString("skName");
                        }

                        TextView tv_skill2 = (TextView)findViewById(R.id.tv_skill2);
                        ImageView iv_skill2 = (ImageView)findViewById(R.id.iv_skill2);
                        if (!TextUtils.isEmpty(skName1)){
                            //技能2
                            tv_skill2.setText(skName1+"等级");
                            // Element 1 is read again for its level, using the same 1, 2 or other
                            // mapping as the first row.
                            int usLevel1 = skillInfo.optJSONObject(1).optInt("usLevel");
                            if (usLevel1==1){
                                iv_skill2.setImageResource(R.mipmap.lv1);
                            }else if (usLevel1==2){
                                iv_skill2.setImageResource(R.mipmap.lv2);
                            }else{
                                iv_skill2.setImageResource(R.mipmap.lv3);
                            }
                        }else{
                            tv_skill2.setVisibility(View.GONE);
                            iv_skill2.setVisibility(View.GONE);
                        }



                        LinearLayout ll = (LinearLayout)findViewById(R.id.ll_life_photoes);
                        // Cleared first so that a later reply replaces the old photos instead of
                        // adding to them.
                        ll.removeAllViews();
                        // Holds either one picture URL or several joined by commas; each URL gets
                        // its own view.
                        String udLifePic = data.optString("udLifePic");
                        // 140dp is converted to pixels for the screen density and shared by all
                        // photo views; at density 2.0, for example, each view is 280×280 px.
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140,
                                getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140,
                                getResources().getDisplayMetrics()));
                        if (!TextUtils.isEmpty(udLifePic)){
                            if (udLifePic.contains(",")){
                                final String[] pics = udLifePic.split(",");
                                for (int i=0;i<pics.length;i++){
                                    ImageView iv = new ImageView(AssistantDetailActivity.this);
                                    iv.setLayoutParams(p);
                                    // Each listener captures its own index, so a tap opens that
                                    // picture's URL in BigImageActivity.
                                    final int finalI = i;
                                    iv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(AssistantDetailActivity.this,BigImageActivity.class);
                                            intent.putExtra("url",pics[finalI]);
                                            startActivity(intent);
                                        }
                                    });
                                    Glide.with(AssistantDetailActivity.this).load(pics[i]).into(iv);
                                    ll.addView(iv);
                                }
                            }else{//只有一张
                                ImageView iv = new ImageView(AssistantDetailActivity.this);
                                iv.setLayoutParams(p);
                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(AssistantDetailActivity.this,BigImageActivity.class);
                                        intent.putExtra("url",udLifePic);
                                        startActivity(intent);
                                    }
                                });
                                Glide.with(AssistantDetailActivity.this).load(udLifePic).into(iv);
                                ll.addView(iv);
                            }
                        }


                        // The health and promise pictures load into fixed views and become
                        // tappable only when their URL is non-empty; otherwise those views keep
                        // whatever the layout gives them.
                        String udHealthPic = data.optString("udHealthPic");
                        ImageView iv_mer = (ImageView)findViewById(R.id.iv_mer);
                        if (!TextUtils.isEmpty(udHealthPic)){
                            iv_mer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(AssistantDetailActivity.this,BigImageActivity.class);
                                    intent.putExtra("url",udHealthPic);
                                    startActivity(intent);
                                }
                            });
                            Glide.with(AssistantDetailActivity.this).load(udHealthPic).into(iv_mer);

                        }

                        String udPromisePic = data.optString("udPromisePic");
                        ImageView iv_loc = (ImageView)findViewById(R.id.iv_loc);
                        if (!TextUtils.isEmpty(udPromisePic)){
                            iv_loc.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(AssistantDetailActivity.this,BigImageActivity.class);
                                    intent.putExtra("url",udPromisePic);
                                    startActivity(intent);
                                }
                            });
                            Glide.with(AssistantDetailActivity.this).load(udPromisePic).into(iv_loc);

                        }
                    }else{
                        if (msg.equals("未登录")) {
                            Intent intent = new Intent();
                            intent.setAction("unregist");
                            sendBroadcast(intent);
                            // Blanking the stored credentials, together with the "unregist"
                            // broadcast, leaves the app logged out before the login screen opens.
                            SharedPreferences.Editor edit = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                            edit.putString("phone","");
                            edit.putString("password","");
                            edit.apply();
                            Intent intent2 = new Intent(AssistantDetailActivity.this,LoginActivty.class);
                            startActivity(intent2);
                        }
                    }
                } catch (Exception e) {
                    // A single toast covers a null body, bad JSON and any missing nested object,
                    // since all of them end here.
                    e.printStackTrace();
                    Toast.makeText(AssistantDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Runs only when no HTTP response arrived at all, such as a network error.
                Toast.makeText(AssistantDetailActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
