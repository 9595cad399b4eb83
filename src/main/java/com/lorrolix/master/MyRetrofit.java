/*
 * Holds one lazily built Retrofit client and publishes its AppURL interface in the static url
 * field, which activities call. create() reads the saved cookie and server host from the ph_pwd
 * preferences. It then builds an OkHttp client with 30-second timeouts and an interceptor that
 * adds a Cookie header. If the saved host gives an unusable base URL, it falls back to the default
 * host. Callers run getInstance() before touching url, because url is assigned only inside
 * create().
 */
package com.lorrolix.master;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

public class MyRetrofit {
    Retrofit retrofit;
    public static AppURL url;
    public static final String BASE_URL = "203.0.113.10:8080" ; //online服务器地址
    /**
     * The interceptor reads this field on every request, so assigning a new value changes the
     * Cookie header of later calls without rebuilding the client; create() reloads it from
     * preferences.
     */
    public static String cookie;

    private static volatile MyRetrofit myRetrofit;

    private MyRetrofit(){
        create();
    }

    /**
     * Double-checked locking on the volatile field means concurrent first calls build only one
     * instance, and later calls return that same object.
     */
    public static MyRetrofit getInstance(){
        if (myRetrofit==null){
            synchronized (MyApplication.class){
                if (myRetrofit==null){
                    myRetrofit = new MyRetrofit();
                }
            }
        }
        return myRetrofit;
    }

    public static void reset(){
        myRetrofit = null;
        myRetrofit = new MyRetrofit();
    }

    public void create(){
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("ph_pwd", Context.MODE_PRIVATE);
        cookie = sp.getString("cookie", "");
        Log.i("mycookie", "myretrofitAfterOncreate:" + cookie);
        String ip = sp.getString("ip", "");
        String baseUrl;
        if (TextUtils.isEmpty(ip)){
            baseUrl = "http://" + BASE_URL + "/";
        }else {
            baseUrl = "http://" + ip + "/";
        }
        //创建Okhttpclient
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS).addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        Request requestWithCookie = originalRequest.newBuilder()
                                .addHeader("Cookie", cookie)
                                .build();
                        return chain.proceed(requestWithCookie);
                    }
                })
                .retryOnConnectionFailure(true)
                .build();
        //创建Retrofit
        try {
            // Retrofit rejects a malformed base URL by throwing, so an unusable saved ip lands in
            // the catch and the client is rebuilt with the default host.
            retrofit = new Retrofit.Builder().client(client).baseUrl(baseUrl).build();
        } catch (Exception e) {
            e.printStackTrace();
            retrofit = new Retrofit.Builder().client(client).baseUrl("http://" + BASE_URL + "/").build();
        }
        //由Retrofit创建接口类
        url = retrofit.create(AppURL.class);
    }
}
