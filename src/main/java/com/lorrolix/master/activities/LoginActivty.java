/*
 * Drives the login screen. It reads a phone number plus either a password or an SMS code and posts
 * them through MyRetrofit. On status 0 it copies the returned profile into MyApplication statics
 * and the "ph_pwd" preferences, then asks the server whether a butler exists and opens
 * SelectButlerActivity or MainActivity. The isPwd flag, flipped by the login-type toggle, decides
 * whether the shared input field carries a password or a code. Requesting a code starts a
 * countdown driven by myhandler that keeps tv_getCode disabled until the count drops below zero.
 * Enough taps on the icon reveal a field that stores a server address under "ip" and resets
 * MyRetrofit, and toMain carries the raw login reply from login() into hasButler().
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivty extends BaseActivity {
    /**
     * Kept as a field because the countdown handler rewrites its text, background and clickability
     * on every tick.
     */
    TextView tv_getCode;
    /**
     * True in password mode and false in SMS-code mode; onClick reads it to send the text of
     * et_pass either as the password or as the code argument of login().
     */
    boolean isPwd = true;
    /**
     * Taps left on iv_icon before the address field appears. It is only ever decremented, so the
     * field is revealed once, on the 20th tap, and later taps drive it negative with no effect.
     */
    int backdoorcount = 20;
    /**
     * Holds the last password typed in password mode; it is written in onClick and not read
     * anywhere else in this class.
     */
    String password = "";
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
     * the first press always shows the hint.
     */
    private long exitTime;
    /**
     * Raw JSON body of the last login reply. login() sets it before hasButler() runs, and
     * hasButler() forwards it to the next activity as the "result" extra.
     */
    String toMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        tv_getCode = (TextView) findViewById(R.id.tv_getCode);
    }

    /**
     * Dispatches on the clicked view's id; an id not listed here falls through with no effect.
     */
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.tv_login) {
            String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString();
            String pass = ((EditText) findViewById(R.id.et_pass)).getText().toString();
            // In password mode the field text is the password and the code is empty. In SMS mode
            // the password is sent empty and the field text goes as the code.
            if (isPwd) {
                password = pass;
                login(phone, pass, "");
            } else {
                login(phone, "", pass);
            }

        }
        else if (id == R.id.tv_getCode) {
            // The countdown starts as soon as MyApplication.isPhone accepts the number, whatever
            // the server later answers. The button therefore stays disabled for the full countdown
            // even if the code request fails.
            if (MyApplication.isPhone(((EditText) findViewById(R.id.et_phone)).getText().toString())) {
                getCode();
                // Seeds the countdown with 60. myhandler shows 60 at once and one less each
                // second, so the button comes back about 61 seconds later, when the value reaches
                // -1.
                Message message = new Message();
                message.obj = 60;
                myhandler.sendMessage(message);
                tv_getCode.setBackgroundResource(R.drawable.solid_gray_round_corner84);
                tv_getCode.setClickable(false);
            }
            else {
                Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }
        }
        else if (id == R.id.tv_regist) {
            startActivity(new Intent(this, RegistActivity.class));
        }
        else if (id == R.id.tv_change_login_type) {
            TextView tv_change_login_type = (TextView) v;
            TextView tv_code = (TextView) findViewById(R.id.tv_getCode);
            TextView tv_mm = (TextView) findViewById(R.id.tv_mm);
            EditText et_pass = (EditText) findViewById(R.id.et_pass);
            String loginType = tv_change_login_type.getText().toString();
            // The toggle label names the mode it switches to. While it reads 短信登录 the screen is in
            // password mode, and a tap switches to SMS mode: the label becomes 密码登录, the code
            // button shows and the field is cleared.
            if (loginType.equals("短信登录")) {
                tv_change_login_type.setText("密码登录");
                tv_code.setVisibility(View.VISIBLE);
                tv_mm.setText("验证码");
                et_pass.setHint("请输入验证码");
                et_pass.setText("");
                // Phone-class input suits a numeric code; the other branch restores a masked text
                // input.
                et_pass.setInputType(EditorInfo.TYPE_CLASS_PHONE);
                isPwd = false;
            }
            else if (loginType.equals("密码登录")) {
                tv_change_login_type.setText("短信登录");
                tv_code.setVisibility(View.GONE);
                tv_mm.setText("密码");
                et_pass.setHint("请输入密码");
                et_pass.setText("");
                et_pass.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
                isPwd = true;
            }
        }
        else if (id == R.id.iv_icon) {
            // Each icon tap counts down. At exactly 0 the address field and its confirm button
            // become visible, prefilled with the stored "ip" value or a fixed default when none is
            // stored.
            backdoorcount--;
            if (backdoorcount == 0) {
                SharedPreferences sp = getSharedPreferences("ph_pwd", MODE_PRIVATE);
                TextView tv_ip_sure = (TextView) findViewById(R.id.tv_ip_sure);
                String ip = sp.getString("ip","");
                tv_ip_sure.setVisibility(View.VISIBLE);
                EditText et = (EditText) findViewById(R.id.et_ip);
                et.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(ip)) {
                    et.setText("203.0.113.10:8080");
                }
                else {
                    et.setText(ip);
                }
            }
        }
        else if (id == R.id.tv_ip_sure) {
            // apply() updates the in-memory preferences at once, so the new "ip" value is already
            // present when MyRetrofit.reset() runs below.
            String ip = ((EditText) findViewById(R.id.et_ip)).getText().toString();
            SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
            editor.putString("ip", ip);
            editor.apply();
            Toast.makeText(this, "设置ip成功，ip:"+ip, Toast.LENGTH_SHORT).show();
            MyRetrofit.reset();
        }
        else if (id == R.id.tv_user_rule) {
            Intent intent = new Intent(this, RuleActivity.class);
            intent.putExtra("part", 0);
            startActivity(intent);
        }
        else if (id == R.id.tv_forgot_pwd) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        }
        else if (id == R.id.tv_visitor) {
            startActivity(new Intent(this, AllServicesIntroductionActivity.class));
        }
    }

    /**
     * Runs only after a successful login. With status 0 it opens SelectButlerActivity, passing the
     * raw reply as "data"; otherwise it opens MainActivity. Both branches pass toMain as "result".
     */
    void hasButler() {
        MyRetrofit.getInstance();
        MyRetrofit.url.hasButler().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For a non-2xx reply body() is null. That exception, like unparsable JSON,
                    // lands in the catch and shows the connection-failed toast.
                    String rs = response.body().string();
                    Log.i("hasButler", rs);
                    JSONObject object = new JSONObject(rs);
                    int status = object.optInt("status");

                    if (status == 0) {
                        Intent intent0 = new Intent(LoginActivty.this, SelectButlerActivity.class);
                        intent0.putExtra("data",rs);
                        intent0.putExtra("result", toMain);
                        startActivity(intent0);
                    }
                    else {
                        Intent intent0 = new Intent(LoginActivty.this, MainActivity.class);
                        intent0.putExtra("result", toMain);
                        startActivity(intent0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivty.this, "连接失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(LoginActivty.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Posts a JSON body with the account, the password and a fixed roleId of 1, and sends the SMS
     * code as a separate argument. When called from onClick, exactly one of password and code
     * holds the field text.
     */
    void login(String account, String password, String code) {
        MyRetrofit.getInstance();
        // JSONObject.quote wraps and escapes each value, so quotes in the input cannot break the
        // JSON text. For example, account user1 and password ab"c give "uAccount":"user1" and
        // "uPassword":"ab\"c".
        String content = "{\n" +
                "\"uAccount\":" + JSONObject.quote(account) + ",\n" +
                "\"uPassword\":" + JSONObject.quote(password) + ",\n" +
                "\"roleId\":1\n" +
                "}";
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        MyRetrofit.url.login(code, requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rs = response.body().string();
                    // Saved before any parsing, so hasButler() can forward the whole reply even
                    // though only part of it is stored.
                    toMain = rs;
                    // value(0) and value(1) pick headers by position, so the cookie depends on the
                    // server's header order, and a reply with fewer than two headers throws into
                    // the catch. Each value is cut at its first ';': "a=1; Path=/" and "b=2;
                    // HttpOnly" join to "a=1; b=2".
                    String rJ = response.headers().value(0);
                    String cJ = response.headers().value(1);
                    Log.i("login", rs);
                    String[] data = rJ.split(";");
                    String[] data1 = cJ.split(";");
                    JSONObject object = new JSONObject(rs);
                    int status = object.optInt("status");
                    String msg = object.optString("msg");
                    if (status == 0) {
                        // session cookie taken from the first two response headers
                        String mCookie = data[0] + "; " + data1[0];
                        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();

                        // If a status-0 reply lacks "data" or "family", optJSONObject returns null
                        // and the next call throws into the catch, which shows the
                        // connection-failed toast. That happens before apply(), so no preference
                        // write takes effect, but MyApplication fields set earlier keep their new
                        // values.
                        JSONObject result = object.optJSONObject("data");
                        String uId = result.optString("uId");
                        MyApplication.uId = uId;
                        String uPic = result.optString("uPic");
                         MyApplication.uPic = uPic;
                        String udBirthday = result.optString("udBirthday");
                        MyApplication.udBirthday = udBirthday;
                        String uNickname = result.optString("uNickname");
                        String uName = result.optString("uName");
                        int cLevel = result.optInt("cLevel");
                         MyApplication.cLevel = cLevel;
                        int uSex = result.optInt("uSex");
                         MyApplication.uSex = uSex;
                        int storeId = result.optInt("storeId");
                         MyApplication.storeId = storeId;
                        // An empty nickname falls back to uName, and MyApplication and the
                        // preferences both receive that fallback.
                        if (TextUtils.isEmpty(uNickname)) {
                            uNickname = uName;
                        }
                        MyApplication.uNickname = uNickname;
                        int familyId = result.optInt("familyId");
                        Log.i("checkFamilyId", "beforelogin:"+MyApplication.familyId);
                        // familyId is kept as a string, both here and in the preferences, and
                        // other screens parse it back with Integer.parseInt. A missing field gives
                        // "0" because optInt defaults to 0.
                        MyApplication.familyId = ""+familyId;
                        Log.i("checkFamilyId", "afterlogin:"+MyApplication.familyId);

                        JSONObject fJo = result.optJSONObject("family");
                        String fCommunity = fJo.optString("fCommunity");
                         MyApplication.fCommunity = fCommunity;
                        String fName = fJo.optString("fName");
                         MyApplication.fAddress = fName;
                        editor.putString("uId", uId);
                        // The password itself is not kept on the device.
                        editor.putString("password", "");
                        editor.putString("familyId", familyId+"");
                        editor.putString("uNickname", uNickname);
                        editor.putString("uPic", uPic);
                        editor.putString("udBirthday", udBirthday);
                        editor.putString("fCommunity", fCommunity);
                        editor.putString("fAddress", fName);
                        editor.putInt("cLevel", cLevel);
                        editor.putInt("uSex", uSex);
                        editor.putInt("storeId", storeId);
                        editor.putString("cookie", mCookie);
                        editor.apply();
                        // The reset comes after apply() and before hasButler(), so the butler
                        // request goes through a client obtained after the new login data was
                        // stored.
                        MyRetrofit.reset();
                        hasButler();
                        
                    }
                    else {
                        // Any non-zero status shows the server's msg text in a MyDialog and leaves
                        // the screen as it is.
                        MyDialog myDialog = new MyDialog(LoginActivty.this, 1);
                        myDialog.setText(msg);
                        myDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivty.this, "连接失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(LoginActivty.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Requests an SMS code for the number in et_phone. The call is signed with a timestamp and an
     * md5 over it, and its outcome only produces a toast.
     */
    void getCode() {
        String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString();
        String device = "";
        TelephonyManager telephonyManager=(TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE, this asks for the permission but still sends the request with
        // an empty device id, because requestPermissions returns before the user answers. Later
        // calls send the id once it is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            device = telephonyManager.getDeviceId();
        }
        // The same timestamps value goes into the request and into the signature, so both must
        // come from this single call.
        String timestamps = MyApplication.getTimeStamps();
        // request signature: md5 of timestamp plus salt
        String safe = MyApplication.md5(timestamps + "YOUR_SIGN_SALT");
        MyRetrofit.getInstance();
        MyRetrofit.url.identifyCode(phone, device, timestamps, safe)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            String rs = response.body().string();
                            Log.i("getcode", rs);
                            JSONObject object = new JSONObject(rs);
                            int status = object.optInt("status");
                            if (status == 0) {
                                Toast.makeText(LoginActivty.this, "验证码已下发到您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(LoginActivty.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(LoginActivty.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(LoginActivty.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * The first back press, or any press more than 2000 ms after the last hint, shows the hint and
     * records the time. A second press within 2000 ms calls MyApplication.getInstance().exit().
     * The event is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听退出操作
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(LoginActivty.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown messages so that no delayed tick touches tv_getCode after the
        // activity is gone.
        myhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Drives the countdown: msg.obj carries the remaining seconds as a boxed Integer, and each
     * message with a value of 0 or more posts the next one a second later. The no-argument Handler
     * binds to the looper of the thread that builds the activity, the main thread, so the view
     * changes happen there.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int i = (int) msg.obj;
            // Values 60 down to 0 show "Ns后重试". The value -1 ends the chain and restores the
            // label, the background and clickability.
            if (i >= 0) {
                Message message = new Message();
                message.obj = i - 1;
                myhandler.sendMessageDelayed(message, 1000);
                tv_getCode.setText(i + "s后重试");
            }
            else {

                tv_getCode.setText("获取验证码");
                tv_getCode.setBackgroundResource(R.drawable.solid_main_round_corner84);
                tv_getCode.setClickable(true);
            }
        }
    };
}
