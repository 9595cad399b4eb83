/*
 * Runs the password-reset screen, where the user enters a phone number, requests an SMS code,
 * types the new password twice and submits. onClick sends taps either to getCode and the 60-second
 * myhandler countdown, or to resetPwd. resetPwd sends the account and new password as JSON
 * together with the code, shows the server's message, and closes the screen only when the status
 * is 0.
 */
package com.lorrolix.master.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class ResetPasswordActivity extends BaseActivity {
    EditText et_pwd;
    EditText et_pwd_check;
    TextView tv_getCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        tv_getCode = findViewById(R.id.tv_getCode);

        // Setting the input type in code overrides any input type the layout gives these fields,
        // so both always show masked text.
        et_pwd = (EditText)findViewById(R.id.et_pwd);
        et_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);//密文
        et_pwd_check = (EditText)findViewById(R.id.et_pwd_check);
        et_pwd_check.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);//密文
    }

    /**
     * Dispatches taps by view id; ids not listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_getCode:
                String phone = ((EditText)findViewById(R.id.et_phone)).getText().toString();
                // The code request is enqueued and the countdown starts at once, so the button
                // stays disabled for the full countdown even if the request fails.
                if(MyApplication.isPhone(phone)){
                    getCode();
                    Message message = new Message();
                    // Seeds the countdown with 60. The labels run from 60s down to 0s, and the -1
                    // message re-enables the button about 61 seconds after the tap.
                    message.obj = 60;
                    myhandler.sendMessage(message);
                    tv_getCode.setBackgroundResource(R.drawable.solid_gray_round_corner84);
                    tv_getCode.setClickable(false);
                }
                else{
                    Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_do:
                resetPwd();
                break;
        }
    }

   /**
    * Each message carries the remaining seconds. A count of 0 or more updates the label and posts
    * count-1 after one second; a negative count ends the chain and restores the button.
    */
   Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int count = (int )msg.obj;
            if(count>=0){
                Message message = new Message();
                message.obj = (count-1);
                myhandler.sendMessageDelayed(message,1000);		//1秒后发送下一次倒计时消息
                tv_getCode.setText(count+"s后重试");

            }
            else{
                tv_getCode.setText("获取验证码");
                tv_getCode.setBackgroundResource(R.drawable.solid_main_round_corner84);
                tv_getCode.setClickable(true);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the countdown chain so no pending message updates tv_getCode after the activity is
        // destroyed.
        myhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



    /**
     * Requests an SMS code for the typed number, signed with a timestamp and its MD5. Unlike
     * sign-up, status 0 here shows a confirmation toast.
     */
    void getCode(){
        String phone = ((EditText)findViewById(R.id.et_phone)).getText().toString();


        String phone_info = "";

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);                                //取得相关系统服务

        //判断是否开启权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            // While the permission is missing, the request is only started here, and this call
            // sends an empty phone_info.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);

        }else {
            phone_info = tm.getDeviceId();
        }


        // The timestamp and the MD5 of the timestamp joined with a fixed suffix go with the phone
        // number to identifyCode.
        String timeStamp = MyApplication.getTimeStamps();
        String md5 = MyApplication.md5(timeStamp+"YOUR_SIGN_SALT");

        MyRetrofit.getInstance();
        Call<ResponseBody> call = MyRetrofit.url.identifyCode(phone,phone_info,timeStamp,md5);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    String text = response.body().string();
                    Log.i("getcode",text);
                    JSONObject jsonObject = new JSONObject(text);
                    int status = jsonObject.optInt("status");
                    // Any non-zero status, an unreadable body or bad JSON leads to the failure
                    // toast.
                    if(status==0){
                        Toast.makeText(ResetPasswordActivity.this,"验证码已下发到您的手机，请注意查收",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(ResetPasswordActivity.this,"获取验证码失败",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    Toast.makeText(ResetPasswordActivity.this,"获取验证码失败",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ResetPasswordActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Checks that the two new passwords match, then sends account and password as JSON, with the
     * SMS code passed as a separate argument.
     */
    void resetPwd(){
        String phone = ((EditText)findViewById(R.id.et_phone)).getText().toString();
        String code = ((EditText)findViewById(R.id.et_code)).getText().toString();
        String password = ((EditText)findViewById(R.id.et_pwd)).getText().toString();
        String password2 = ((EditText)findViewById(R.id.et_pwd_check)).getText().toString();

        if(!password.equals(password2)){
            Toast.makeText(this,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
            return;
        }

        // JSONObject.quote escapes the typed text. The phone number serves as uAccount and roleId
        // is fixed at 1.
        String json = "{\"uAccount\":"+JSONObject.quote(phone)+",\"uPassword\":"+JSONObject.quote(password)+",\"roleId\":1}";

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8") ,json);

        MyRetrofit.getInstance();
        Call<ResponseBody> call = MyRetrofit.url.resetPwd(code,body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    String text = response.body().string();
                    Log.i("resetPwd",text);
                    JSONObject jsonObject = new JSONObject(text);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");
                    // The server's msg is shown for every parsed reply, success or not; status 0
                    // then closes the screen.
                    Toast.makeText(ResetPasswordActivity.this,msg,Toast.LENGTH_SHORT).show();
                    if(status == 0){
                        finish();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(ResetPasswordActivity.this,"连接失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ResetPasswordActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
