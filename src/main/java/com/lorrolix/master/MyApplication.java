/*
 * The process-wide application object. At startup it sets the static context, installs the crash
 * handler, starts JPush with a fixed tag and alias, and loads the logged-in user's profile from
 * the "ph_pwd" preferences into public static fields before creating the Retrofit singleton. Other
 * classes read these static fields and getContext directly, so until onCreate runs they hold only
 * their empty or zero defaults. The remaining members are static helpers for hashing, timestamps,
 * phone-number checks, navigation-bar size, image sharing and saving images to the media store.
 */
package com.lorrolix.master;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyApplication extends Application {

    private static volatile MyApplication myApplication = null;

    /**
     * Lazily creates an instance with double-checked locking. The volatile field makes the
     * assigned instance visible to other threads once the synchronized block exits.
     */
    public static MyApplication getInstance(){//双重检查
        if (myApplication == null){
            synchronized (MyApplication.class){
                if (myApplication == null){
                    myApplication = new MyApplication();
                }
            }
        }
        return myApplication;
    }

    static Context context;

    public static int storeId = 0;

    public static String registrationId;

    public static String familyId;
    /**
     * This is the user profile cache filled from "ph_pwd" in onCreate. Missing keys give "" for
     * the strings and 0 for the ints.
     */
    public static String uId = "";
    public static String udid = "";
    public static String versionName = "";
    public static String model = "";
    public static String brand = "";
    public static String uNickname = "";
    public static String uPic;
    public static String udBirthday;
    public static String fCommunity;
    public static String fAddress;
    public static int cLevel;
    public static int uSex;
    public static ArrayList<String[]> mContacts = new ArrayList<>();

    public static AMapLocation location;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line runs. MyRetrofit and CookieInterceptor read
        // preferences through it.
        context = getApplicationContext();
        Log.i("result","success");
        //初始化奔溃异常处理器
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // Installs a VmPolicy built with no detections, replacing the default one. The later
        // detectFileUriExposure call only changes the builder, not the policy already set.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // 初始化 JPush
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //获取极光推送注册ID
        registrationId = JPushInterface.getRegistrationID(this);
        Log.i("RegistrationID" , "RegistrationID:\"" + registrationId + "\"");
        // Every install registers the same tag and alias "fygj", so neither one identifies a
        // single device.
        Set<String> set = new HashSet<String>();
        set.add("fygj");
        JPushInterface.setTags(this,set,null);
        JPushInterface.setAlias(this,"fygj",null);

        // Must run before MyRetrofit.getInstance and before any screen reads these fields, because
        // they are loaded only here.
        SharedPreferences sp = getSharedPreferences("ph_pwd", MODE_PRIVATE);
        uId = sp.getString("uId","");
        Log.i("checkFamilyId","MyApplicationbefore:"+familyId);
        familyId = sp.getString("familyId","");
        Log.i("checkFamilyId","MyApplicationafter:"+familyId);
        uNickname = sp.getString("uNickname","");
        uPic = sp.getString("uPic","");
        udBirthday = sp.getString("udBirthday","");
        fCommunity = sp.getString("fCommunity","");
        fAddress = sp.getString("fAddress","");
        cLevel = sp.getInt("cLevel",0);
        uSex = sp.getInt("uSex",0);
        storeId = sp.getInt("storeId",0);

        //初始化网络请求框架
        MyRetrofit.getInstance();
    }
    /**
     * 计算字符串的MD5值（小写十六进制）
     */
    public static String md5(String string) {
        // Null or empty input returns "" without hashing. Each digest byte is masked with 0xff to
        // get 0 to 255 before hex conversion, and single digits are zero-padded. For example, byte
        // -1 becomes "ff" and byte 10 becomes "0a", so the result is always 32 characters.
        // getBytes uses the platform default charset.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    //获取10位的时间戳
    public static String getTimeStamps(){
        // Seconds since the epoch. %010d left-pads to ten digits, so 1 becomes "0000000001".
        long millis = System.currentTimeMillis()/1000;
        return String.format("%010d",millis);
    }

    public static Context getContext() {
        return context;
    }

    //判断是否为手机号码
    public static boolean isPhone(String number){
        // Anything not exactly 11 characters is rejected before the pattern is compiled, and a
        // null number throws NullPointerException. The regex then needs one of the listed prefixes
        // followed by exactly eight digits.
        if(number.length()!=11) return false;
        String regex = "^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(166)|(17[0,1,3,5,6,7,8])|(18[0-9])|(19[8|9]))\\d{8}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * Activities registered through addActivity on this instance. exit finishes each one in order
     * and then empties the list.
     */
    List<Activity> activityList = new LinkedList<>();
    public void addActivity (Activity activity){
        activityList.add(activity);
    }

    public void exit(){
        for (Activity activity:activityList){
            activity.finish();
        }
        activityList.clear();
    }

    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // Starts from the framework's config_showNavigationBar resource, if it exists. The
        // qemu.hw.mainkeys system property, read by reflection, then overrides it: "1" means no
        // bar and "0" means a bar. Any other value, or a reflection failure, keeps the resource
        // value.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    /**
     * Real display height minus the height available to the app. For example, 1920 real and 1776
     * usable gives 144. If reflection fails, it returns 0.
     */
    public static int getVirtualBarHeigh(Context context) {
        int vh = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            vh = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    public static void shareWithImage(Context mContext, String description, ArrayList<Uri> uriList) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
// 分享到微信朋友圈
        ComponentName com = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareIntent.setComponent(com);
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.putExtra("Kdescription", description);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriList);
        mContext.startActivity(shareIntent);

    }

    public static String insertImageToSystem(Context mContext, String pathName) {
        String url = "";
        try {
            // url stays "" only when FileNotFoundException is thrown. Otherwise it is whatever
            // insertImage returns, which can be null when the insert fails.
            url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), pathName, "洗车海报", "你对图片的描述");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }
}
