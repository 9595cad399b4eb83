/*
 * Runs the sign-up screen, where the user types a phone number, asks for an SMS verification code,
 * picks a district from a wheel, fills in name, password and address, and submits. onCreate builds
 * the district wheel and keeps its picker layout hidden until it is asked for. onClick sends each
 * tap to the countdown and getCode, the picker, or regist. A successful regist stores the returned
 * profile in MyApplication statics and the "ph_pwd" preferences, then calls hasButler, whose reply
 * picks the next screen. The wheel selection fields, toMain and the myhandler countdown are the
 * state these callbacks share.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.Area;
import com.lorrolix.master.listener.ValidCharacterListener;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Committed district that regist sends as stArea. It starts at the 110108 entry of the wheel
	 * list and changes only when iv_dismiss is tapped.
	 */
	String areaId = "110108";
	String areaName = "海淀";
	/**
	 * Pending district from the wheel's last selection event. It is copied into areaId and
	 * areaName only on iv_dismiss, so scrolling the wheel alone does not change what is submitted.
	 */
	String areaIds = "";
	String areaNames = "";

	/**
	 * Code button, which is greyed and unclickable while the myhandler countdown runs.
	 */
	TextView tv_getCode;

	String password;
	/**
	 * Raw body of the registration response, kept so hasButler can forward it as the "result"
	 * extra to whichever screen it opens.
	 */
	String toMain;



	/**
	 * Attaches ValidCharacterListener to the phone field, parses the fixed district list into Area
	 * objects for the wheel, and hides the picker until tv_address is tapped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);




		EditText et_phone = (EditText)findViewById(R.id.et_phone);

		ValidCharacterListener validCharacterListener=new ValidCharacterListener();
		validCharacterListener.setEditText(et_phone);






		// A parse or view failure inside this block is only logged. In that case the wheel may be
		// left unconfigured and the picker keeps the visibility set by the layout file.
		try{

            List<Area> areaData =new ArrayList<>();
            // Fixed list of 16 district ids and names, shown on the wheel in this order.
            JSONArray jsonArray = new JSONArray("[\n" +
                    "          {\n" +
                    "            \"areaId\": \"110101\",\n" +
                    "            \"areaName\": \"东城\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110102\",\n" +
                    "            \"areaName\": \"西城\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110105\",\n" +
                    "            \"areaName\": \"朝阳\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110106\",\n" +
                    "            \"areaName\": \"丰台\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110107\",\n" +
                    "            \"areaName\": \"石景山\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110108\",\n" +
                    "            \"areaName\": \"海淀\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110109\",\n" +
                    "            \"areaName\": \"门头沟\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110111\",\n" +
                    "            \"areaName\": \"房山\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110112\",\n" +
                    "            \"areaName\": \"通州\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110113\",\n" +
                    "            \"areaName\": \"顺义\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110114\",\n" +
                    "            \"areaName\": \"昌平\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110115\",\n" +
                    "            \"areaName\": \"大兴\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110116\",\n" +
                    "            \"areaName\": \"怀柔\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110117\",\n" +
                    "            \"areaName\": \"平谷\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110228\",\n" +
                    "            \"areaName\": \"密云\"\n" +
                    "          },\n" +
                    "          {\n" +
                    "            \"areaId\": \"110229\",\n" +
                    "            \"areaName\": \"延庆\"\n" +
                    "          }\n" +
                    "        ]");
            int count =jsonArray.length();
            // optString returns an empty string for a missing key, so an incomplete entry still
            // becomes an Area instead of stopping the loop.
            for(int x=0;x<count;x++){
                JSONObject object=jsonArray.optJSONObject(x);
                String areaId=object.optString("areaId");
                String areaName=object.optString("areaName");
                Area area=new Area(areaId,areaName);
                areaData.add(area);
            }
            WheelView wheelView = findViewById(R.id.wheelview);
            // Both text sizes are 14, so the selected row differs from the others only by colour.
            WheelView.WheelViewStyle style=new WheelView.WheelViewStyle();
            style.selectedTextColor=getResources().getColor(R.color.main_green);
            style.textColor=getResources().getColor(R.color.text_gray);
            style.selectedTextSize=14;
            style.textSize=14;
            wheelView.setStyle(style);
            wheelView.setWheelAdapter(new ArrayWheelAdapter(this));
            wheelView.setSkin(WheelView.Skin.None);
            wheelView.setWheelData(areaData);
            // Fires on each wheel selection change. It only records the choice in areaIds and
            // areaNames; iv_dismiss commits it later.
            wheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
                @Override
                public void onItemSelected(int position, Object o) {
                    Area area=(Area)o;
                    areaIds=area.getAreaId();
                    areaNames=area.getAreaName();
                    Log.i("Areaselect",""+areaNames);
                }
            });
            RelativeLayout rl_pick = findViewById(R.id.rl_pick);
            // INVISIBLE hides the picker but keeps its layout space.
            rl_pick.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }

		((TextView)findViewById(R.id.tv_title)).setText("注册");

		// Cached for myhandler, which changes this view's text, background and clickability.
		tv_getCode = (TextView)findViewById(R.id.tv_getCode);
	}

	/**
	 * Dispatches taps by view id; ids not listed are ignored.
	 */
	@Override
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
				// Only a number accepted by MyApplication.isPhone starts a request. The countdown
				// starts as soon as getCode enqueues its call, not when the server answers, so the
				// button stays disabled whatever the reply is.
				if(MyApplication.isPhone(phone)){
					getCode();
					Message message = new Message();
				 	// Seeds the countdown with 60. The handler then shows labels from 60s down to
				 	// 0s, one per second, and re-enables the button on the message carrying -1,
				 	// about 61 seconds after the tap.
				 	message.obj = 60;
				 	myhandler.sendMessage(message);
					tv_getCode.setBackgroundResource(R.drawable.solid_gray_round_corner84);
					tv_getCode.setClickable(false);
				}
				else{
					Toast.makeText(this,"请输入正确的手机号",Toast.LENGTH_SHORT).show();
				}
				break;
			// Shows the wheel picker and requests focus for it.
			case R.id.tv_address:
				RelativeLayout rl_pick = findViewById(R.id.rl_pick);

				rl_pick.setVisibility(View.VISIBLE);
				rl_pick.setFocusableInTouchMode(true);
				rl_pick.setFocusable(true);
				rl_pick.requestFocus();
				Log.i("Areaselect",areaNames);
				break;
			case R.id.tv_regist:
				regist();
				break;
			case R.id.iv_dismiss:
				// Commits the pending wheel selection to the values regist submits and shows it in
				// tv_address.
				areaId =areaIds;
				areaName =areaNames;
				rl_pick = findViewById(R.id.rl_pick);
				rl_pick.setVisibility(View.GONE);
				((TextView)findViewById(R.id.tv_address)).setText("北京市 "+areaName +"区");
				break;
			case R.id.tv_user_rule:
				Intent intent = new Intent(this,RuleActivity.class);
				intent.putExtra("part",0);
				startActivity(intent);
				break;
		}
	}

 	/**
 	 * Countdown driven by messages the handler posts to itself, each with the remaining seconds in
 	 * obj. A count of 0 or more updates the label and posts count-1 one second later; the first
 	 * negative count ends the chain and restores the button.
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
		// Removes any pending countdown message so the chain stops and no longer touches
		// tv_getCode after the activity is destroyed.
		myhandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}



	/**
	 * Requests an SMS code for the typed number, sending the device id when the phone-state
	 * permission allows it, plus a timestamp and an MD5 signature.
	 */
	void getCode(){
		String phone = ((EditText)findViewById(R.id.et_phone)).getText().toString();

		String phone_info = "";

		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);                                //取得相关系统服务

		//判断是否开启权限
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {

			// While the permission is missing, the request is only started here, so this call
			// sends an empty phone_info. The device id is read only on a later call once the
			// permission is granted.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_PHONE_STATE},
					1);

		}else {
			phone_info = tm.getDeviceId();
		}


		// The timestamp and the MD5 of the timestamp joined with a fixed suffix are both passed to
		// identifyCode.
		String timeStamp = MyApplication.getTimeStamps();
		String md5 = MyApplication.md5(timeStamp+"YOUR_SIGN_SALT");

		// getInstance is called before the static MyRetrofit.url is read; its return value is not
		// kept.
		MyRetrofit.getInstance();
		Call<ResponseBody> call = MyRetrofit.url.identifyCode(phone,phone_info,timeStamp,md5);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try{
					String text = response.body().string();
					Log.i("getcode",text);
					// Success gives no message here. Any non-zero status, or a body that cannot be
					// read or parsed, shows the failure toast.
					if (new JSONObject(text).optInt("status") != 0) {
						Toast.makeText(RegistActivity.this,"获取验证码失败",Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e){
					e.printStackTrace();
					Toast.makeText(RegistActivity.this,"获取验证码失败",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Toast.makeText(RegistActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
			}
		});
	}


	/**
	 * Reads the form, checks that the two passwords match, then posts a JSON user record, with the
	 * SMS code passed as a separate argument to the regist call.
	 */
	void regist(){
		MyRetrofit.getInstance();
		String nickname = ((EditText)findViewById(R.id.et_name)).getText().toString();
		String phone = ((EditText)findViewById(R.id.et_phone)).getText().toString();
		String code = ((EditText)findViewById(R.id.et_code)).getText().toString();
		String password = ((EditText)findViewById(R.id.et_pwd)).getText().toString();
		String password2 = ((EditText)findViewById(R.id.et_pwd2)).getText().toString();
		String estate = ((EditText)findViewById(R.id.et_estate)).getText().toString();
		String address = ((EditText)findViewById(R.id.et_address)).getText().toString();

		// Only equality is checked, so empty fields still go to the server.
		if(!password.equals(password2)){
			Toast.makeText(this,"两次输入的密码不一致",Toast.LENGTH_SHORT).show();
			return;
		}

		this.password = password;
		// JSONObject.quote escapes each typed value, so quotes or backslashes in the input stay
		// inside their string. roleId is fixed at 1 and stArea is the committed areaId.
		String json = "{\"uName\":"+JSONObject.quote(nickname)+",\"uAccount\":"+JSONObject.quote(phone)+",\"uPassword\":"+JSONObject.quote(password)+",\"roleId\":1,"+
				"\"uPhone\":"+JSONObject.quote(phone)+",\"stArea\":"+JSONObject.quote(areaId)+",\"stCommunity\":"+JSONObject.quote(estate)+",\"fName\":"+JSONObject.quote(address)+",\"source\":\"huawei\"}";


		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8") ,json);

		Call<ResponseBody> call = MyRetrofit.url.regist(code,body);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try{
					String text = response.body().string();
					toMain = text;
					// Cookies are taken by position from the first two response headers, keeping
					// only the part before the first ';' of each. For example, "a=1; Path=/" and
					// "b=2; Path=/" are stored as "a=1; b=2".
					String head0 = response.headers().value(0);
					String head1 = response.headers().value(1);
					Log.i("login",text);
					String[] sessionCookie = head0.split(";");
					String[] uidCookie = head1.split(";");
					JSONObject jsonObject = new JSONObject(text);
					int status = jsonObject.optInt("status");
					String msg = jsonObject.optString("msg");
					// Status 0 means success; any other status shows the server's msg in a
					// MyDialog.
					if(status==0){
						String cookie = sessionCookie[0]+"; "+uidCookie[0];
						SharedPreferences.Editor editor = getSharedPreferences("ph_pwd",MODE_PRIVATE).edit();
						JSONObject data = jsonObject.optJSONObject("data");
						String uId = data.optString("uId");
						MyApplication.uId = uId;
						String uPic = data.optString("uPic");
						MyApplication.uPic = uPic;
						String udBirthday = data.optString("udBirthday");
						MyApplication.udBirthday = udBirthday;
						String name = data.optString("uNickname");
						String uname =data.optString("uName");
						int cLevel = data.optInt("cLevel");
						MyApplication.cLevel = cLevel;
						int uSex = data.optInt("uSex");
						MyApplication.uSex = uSex;
						int storeId = data.optInt("storeId");
						MyApplication.storeId = storeId;
						// Falls back to uName when uNickname is empty, so the stored nickname is
						// blank only if both are.
						if(TextUtils.isEmpty(name)){
							name = uname;
						}
						MyApplication.uNickname = name;
						int familyId = data.optInt("familyId");
						Log.i("checkFamilyId","beforelogin:"+MyApplication.familyId);
						// familyId is kept as a string in both MyApplication and the preferences;
						// optInt gives 0 when the key is absent.
						MyApplication.familyId = ""+familyId;
						Log.i("checkFamilyId","afterlogin:"+MyApplication.familyId);
						// If the success reply lacks a family object, optJSONObject returns null,
						// the next line throws, and the catch shows the failure toast.
						JSONObject family = data.optJSONObject("family");
						String fCommunity = family.optString("fCommunity");
						MyApplication.fCommunity = fCommunity;
						String fAddress = family.optString("fName");
						MyApplication.fAddress = fAddress;

						// All profile fields go through one editor and are saved together by
						// apply(), which writes in the background.
						editor.putString("uId",uId);
						// The password itself is not kept on the device.
						editor.putString("password","");
						editor.putString("familyId",""+familyId);
						editor.putString("uNickname",name);

						editor.putString("uPic",uPic);
						editor.putString("udBirthday",udBirthday);
						editor.putString("fCommunity",fCommunity);
						editor.putString("fAddress",fAddress);
						editor.putInt("cLevel",cLevel);
						editor.putInt("uSex",uSex);
						editor.putInt("storeId",storeId);

						editor.putString("cookie",cookie);
						editor.apply();
						// MyRetrofit is reset after the new cookie is saved and before hasButler
						// makes its request.
						MyRetrofit.reset();
						hasButler();
					}
					else {
						MyDialog myDialog = new MyDialog(RegistActivity.this,1);
						myDialog.setText(msg);
						myDialog.show();
					}
				}catch (Exception e){
					e.printStackTrace();
					Toast.makeText(RegistActivity.this,"连接失败",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Toast.makeText(RegistActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Status 0 opens SelectButlerActivity with this reply as "data". Any other status opens
	 * MainActivity. Both screens get the registration body from toMain as "result".
	 */
	void hasButler(){
		MyRetrofit.getInstance();
		Call<ResponseBody> callhb = MyRetrofit.url.hasButler();
		callhb.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try{
					String result =response.body().string();
					Log.i("hasButler",result);
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.optInt("status");
					String msg = jsonObject.optString("msg");
					if(status==0){
						Intent intent = new Intent(RegistActivity.this,SelectButlerActivity.class);
						intent.putExtra("data",result);
						intent.putExtra("result",toMain);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent(RegistActivity.this,MainActivity.class);
						intent.putExtra("result",toMain);
						startActivity(intent);
					}
				}catch (Exception e){
					e.printStackTrace();
					Toast.makeText(RegistActivity.this,"连接失败",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Toast.makeText(RegistActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
			}
		});
	}
}
