/*
 * Lets a user replace the account's phone number in two server calls. Tapping the get-code button
 * checks the typed number, requests an SMS code and locks the button behind a countdown. Tapping
 * next then sends the number and the entered code. Both requests run asynchronously through
 * MyRetrofit.url and show the server's msg in a toast. The countdown runs in myhandler, which
 * reposts one message per second and is cleared in onDestroy. A successful change opens the
 * success screen, while a not-logged-in reply clears the saved login and opens the login screen.
 */
package com.lorrolix.master.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The get-code button, looked up in onCreate and shared by onClick and myhandler, which both
     * change its look and clickability.
     */
    TextView tv_getCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_phone);
        tv_getCode= (TextView) findViewById(R.id.tv_getCode);

        TextView tv_title= (TextView) findViewById(R.id.tv_title);
        tv_title.setText("更改手机号");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_getCode:
                EditText et_phone= (EditText) findViewById(R.id.et_phone);
                String phone=et_phone.getText().toString();

                // Only a number accepted by MyApplication.isPhone triggers the request and the
                // countdown; otherwise a toast asks for a valid number and the button stays
                // usable.
                if(MyApplication.isPhone(phone)){
                    getCode();
                    // Starts the countdown at 60. The button is greyed and made unclickable here,
                    // and only the handler's final tick makes it clickable again, so taps during
                    // the countdown cannot send more requests. The countdown starts whether or not
                    // the request later succeeds.
                    Message msg = new Message();
                    msg.obj =  60;
                    myhandler.sendMessage(msg);
                    tv_getCode.setBackgroundResource(R.drawable.solid_gray_round_corner84);
                    tv_getCode.setClickable(false);
                }else{
                    Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_next:
                changePhone();
                break;
        }
    }

    // 倒计时：每秒更新一次按钮文字，结束后恢复可点击
    Handler myhandler=new Handler(){
        // Each message carries the seconds left. A count of 0 or more shows "Ns后重试" and posts
        // count-1 one second later, and -1 restores the original label, background and
        // clickability. Starting from 60, the label runs from 60s down to 0s, which is 61 ticks,
        // before it resets on the next second.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int count=(int)msg.obj;

            if (count >= 0) {
                Message message = new Message();
                message.obj = count - 1;
                myhandler.sendMessageDelayed(message, 1000);
                tv_getCode.setText(count + "s后重试");
            } else {
                tv_getCode.setText("获取验证码");
                tv_getCode.setBackgroundResource(R.drawable.solid_main_round_corner84);
                tv_getCode.setClickable(true);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops the pending delayed tick, so the chain stops and the handler no longer touches
        // tv_getCode after the activity is destroyed.
        myhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    // 获取验证码
    void getCode() {
        EditText et_phone=(EditText)findViewById(R.id.et_phone);
        String phone=et_phone.getText().toString();
        // Stays empty unless READ_PHONE_STATE is already granted. requestPermissions does not wait
        // for the user's answer, so the request made alongside the permission prompt is sent with
        // an empty device ID.
        String deviceID="";

        TelephonyManager tm = (TelephonyManager) ResetPhoneActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        int checkPermission= ContextCompat.checkSelfPermission(ResetPhoneActivity.this, Manifest.permission.READ_PHONE_STATE);

        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ResetPhoneActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            deviceID=tm.getDeviceId();
        }
        String timeStamp=MyApplication.getTimeStamps();
        // The signature is MyApplication.md5 of the timestamp followed by a fixed suffix. The
        // timestamp and the signature are sent together with the phone and the device ID.
        String sign=MyApplication.md5(timeStamp+"YOUR_SIGN_SALT");
        // Called before the static MyRetrofit.url is read to build the call; its return value is
        // not used.
        MyRetrofit.getInstance();
        Call<ResponseBody> call=  MyRetrofit.url.identifyCode(phone,deviceID,timeStamp,sign);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any exception while reading or parsing the body is caught and shown as a generic
                // failure toast. Otherwise the server's msg field is shown, or an empty string if
                // it is absent.
                try {
                    String s=response.body().string();
                    Log.i("getcode",s);
                    JSONObject json=new JSONObject(s);
                    String msg=json.optString("msg");
                    Toast.makeText(ResetPhoneActivity.this,msg,Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ResetPhoneActivity.this,"获取验证码失败",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Runs when no response arrives; the countdown started in onClick keeps running
                // regardless.
                Toast.makeText(ResetPhoneActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 更换手机号
    void changePhone(){
        // Both inputs are trimmed here, unlike in getCode, and neither is checked locally before
        // sending.
        String phone=((EditText)findViewById(R.id.et_phone)).getText().toString().trim();
        String code=((EditText)findViewById(R.id.et_code)).getText().toString().trim();

        MyRetrofit.getInstance();
        Call<ResponseBody> call=  MyRetrofit.url.changePhone(phone,code);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String s=  response.body().string();
                    Log.i("changePhone",s);

                    JSONObject json=new JSONObject(s);
                    int status=json.optInt("status");
                    String msg=json.optString("msg");
                    Toast.makeText(ResetPhoneActivity.this,msg,Toast.LENGTH_SHORT).show();
                    // status 0 means the change succeeded, so the confirmation screen opens and
                    // this screen finishes, keeping back from returning here.
                    if(status ==0){
                        startActivity(new Intent(ResetPhoneActivity.this, SuccessResetPhoneActivity.class));
                        finish();
                    }else if(msg.equals("未登录")){
                        Intent it=new Intent();
                        it.setAction("unregist");
                        sendBroadcast(it);

                        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                        editor.putString("phone", "");
                        editor.putString("password", "");
                        editor.apply();
                        Intent i=new Intent(ResetPhoneActivity.this, LoginActivty.class);
                        startActivity(i);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ResetPhoneActivity.this,"连接失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ResetPhoneActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
