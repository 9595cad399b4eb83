/*
 * Adds the saved session cookie from the "ph_pwd" preferences to every OkHttp request, then reads
 * the whole response body into memory. If that body is JSON with stateCode 3, the request is sent
 * down the chain one more time. Otherwise the response is rebuilt around the buffered bytes,
 * because reading a body consumes it.
 */
package com.lorrolix.master;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class CookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request().newBuilder()
                .addHeader("Cookie", MyApplication.getContext().getSharedPreferences("ph_pwd", Context.MODE_PRIVATE).getString("cookie",""))
                .build();
        Response originalResponse = chain.proceed(originalRequest);
        byte[] respBytes = originalResponse.body().bytes();
        String respStr = new String(respBytes,"UTF-8");
        try {
            JSONObject jsonObject = new JSONObject(respStr);
            // A stateCode of 3 causes one re-send. The retry's response is returned as it comes,
            // and its body is not read here.
            if (jsonObject.optInt("stateCode") == 3){
                originalResponse = chain.proceed(addParam(originalRequest));
            }else{
                originalResponse = originalResponse.newBuilder().body(ResponseBody.create(null,respBytes)).build();
            }
        } catch (Exception e) {
            //响应体已被读取，重新放回已读取的内容
            originalResponse = originalResponse.newBuilder().body(ResponseBody.create(null,respBytes)).build();
        }

        return originalResponse;
    }

    /**
     * Copies the request's method, body and URL, with no parameters added, so the re-sent request
     * matches the first one.
     */
    private Request addParam(Request originalRequest) {
        HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();
        originalRequest = originalRequest.newBuilder().method(originalRequest.method(), originalRequest.body()).url(urlBuilder.build()).build();
        return originalRequest;
    }

}
