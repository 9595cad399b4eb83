/*
 * Declares the server's HTTP endpoints as a Retrofit interface. Each method names a path relative
 * to the base URL and turns its arguments into query parameters or a request body. It returns an
 * unexecuted Call that the caller enqueues, reading and parsing the ResponseBody itself. No reply
 * is typed beyond ResponseBody, so a change in a reply's shape only shows up in the screens that
 * parse it.
 */
package com.lorrolix.master;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The server's interface, created by MyRetrofit. Every reply is the raw JSON envelope
 * {status, msg, data}; request bodies are JSON.
 */
public interface AppURL {

    /**
     * The verification code goes in the query string and the account fields go in the body; regist
     * and resetPwd split their data the same way.
     */
    @POST("user/login")
    Call<ResponseBody> login(@Query("code") String code, @Body RequestBody body);

    @POST("user/regist")
    Call<ResponseBody> regist(@Query("code") String code, @Body RequestBody body);

    @POST("user/resetPwd")
    Call<ResponseBody> resetPwd(@Query("code") String code, @Body RequestBody body);

    /**
     * All four values are sent as query strings and the request carries no body.
     */
    @GET("user/identifyCode")
    Call<ResponseBody> identifyCode(@Query("phone") String phone, @Query("deviceId") String deviceId,
                                    @Query("timestamp") String timestamp, @Query("sign") String sign);

    @GET("user/changePhone")
    Call<ResponseBody> changePhone(@Query("phone") String phone, @Query("code") String code);

    @GET("butler/has")
    Call<ResponseBody> hasButler();

    @GET("butler/check")
    Call<ResponseBody> checkButler(@Query("uId") int uId);

    @POST("user/upLoadInfo")
    Call<ResponseBody> upLoadInfo(@Body RequestBody body);

    @GET("version/check")
    Call<ResponseBody> checkUpdate(@Query("vsMode") int mode, @Query("vsType") int type);

    @GET("contract/get")
    Call<ResponseBody> getAgreement(@Query("familyId") int familyId);

    @GET("service/all")
    Call<ResponseBody> getAllService(@Query("cLevel") int cLevel);

    @GET("menu/list")
    Call<ResponseBody> getMenu(@Query("category") String category);

    @POST("job/new")
    Call<ResponseBody> newTask(@Body RequestBody body);

    @POST("job/update")
    Call<ResponseBody> updataTask(@Body RequestBody body);

    /**
     * MainActivity passes the current month in "yyyy-MM" form and the family id parsed from
     * MyApplication.familyId.
     */
    @GET("job/list")
    Call<ResponseBody> getJobList(@Query("familyId") int familyId, @Query("month") String month);

    @GET("job/detail")
    Call<ResponseBody> getJobDetail(@Query("jobId") int jobId);

    @GET("bill/now")
    Call<ResponseBody> getCostNow(@Query("familyId") int familyId);

    @GET("bill/historyCost")
    Call<ResponseBody> getHistoryCostList(@Query("familyId") int familyId, @Query("month") String month);

    @GET("bill/orderHistory")
    Call<ResponseBody> getOrderHistory(@Query("familyId") int familyId, @Query("month") String month);

    /**
     * size and page are sent as given; no paging is done here.
     */
    @GET("order/list")
    Call<ResponseBody> getPayList(@Query("familyId") int familyId, @Query("size") int size, @Query("page") int page);

    @GET("feidou/total")
    Call<ResponseBody> getFDTotal(@Query("familyId") int familyId, @Query("roleId") int roleId);

    @GET("feidou/flow")
    Call<ResponseBody> getFDFlow(@Query("familyId") int familyId, @Query("roleId") int roleId);

    @POST("pay/wxpay")
    Call<ResponseBody> wxpay(@Body RequestBody body);

    @POST("pay/wxpayGoods")
    Call<ResponseBody> wxpayGoods(@Body RequestBody body);

    @POST("pay/alipay")
    Call<ResponseBody> alipay(@Body RequestBody body);

    @POST("pay/alipayGoods")
    Call<ResponseBody> alipayGoods(@Body RequestBody body);

    @GET("group/list")
    Call<ResponseBody> getHuoDongList(@Query("storeId") int storeId);

    @POST("group/new")
    Call<ResponseBody> newGroup(@Body RequestBody body);

    /**
     * Unlike checkButler, which sends uId as an int, this endpoint takes it as a String, so a
     * caller holding an int must convert it.
     */
    @GET("assistant/detail")
    Call<ResponseBody> getAssistantDetail(@Query("uId") String uId);
}
