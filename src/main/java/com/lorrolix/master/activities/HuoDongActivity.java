/*
 * Shows a group-buy page in a WebView and lets the user share it. The page address comes from the
 * "url" extra, with the group number, an app marker and the user id appended. A "type" of "new"
 * first shows a dialog prompting the user to share. The share icon reveals a panel whose two
 * entries call WxShareUtils.shareWeb with the same link, title, text and image; the two calls
 * differ only in their final argument.
 */
package com.lorrolix.master.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.R;
import com.lorrolix.master.utils.WxShareUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class HuoDongActivity extends BaseActivity implements View.OnClickListener {
    WebView wv_pic ;
     String url ;
    private IWXAPI api;
    private static final String APP_ID="YOUR_WECHAT_APP_ID";
    String grNumber ;
    MyDialog md ;
    RelativeLayout rl_btns ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huodong);

        // Reads the "url", "number" and "type" extras. "type" must be present, because type.equals
        // below throws NullPointerException on null.
        url = getIntent().getStringExtra("url");
        grNumber = getIntent().getStringExtra("number");

        rl_btns = (RelativeLayout) findViewById(R.id.rl_btns);



        wv_pic = findViewById(R.id.wv_pic);

        String type = getIntent().getStringExtra("type");

        if (type.equals("new")){
            md = new MyDialog(this , 1);
            md.setText("点击分享，赶快找小伙伴一起拼团吧");
            md.show();
        }




        //加载网页
        String httpUrl = url + "?grNumber=" + grNumber +"&fytype=app&uId="+ MyApplication.uId ;
        wv_pic.loadUrl(httpUrl);
        //自适应显示
        WebSettings webSettings = wv_pic.getSettings();
        // These settings are applied after loadUrl has started the load.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //缩放操作
        webSettings.setBuiltInZoomControls(false); //关闭内置缩放
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        webSettings.setSupportZoom(false); //不支持缩放
        // 完全适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);


        // The page relies on JavaScript; image loading is explicitly left unblocked.
        wv_pic.getSettings().setJavaScriptEnabled(true);
        wv_pic.getSettings().setBlockNetworkImage(false);//加载网络图片


        wv_pic.setBackgroundColor(getResources().getColor(R.color.graye5e9ec));

        //禁止混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_NEVER_ALLOW only exists from API 21, hence the version check; it
            // blocks HTTP resources on HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }


        //微信分享---------------------------------------
        if (api==null){
            api = WXAPIFactory.createWXAPI(this, APP_ID, true);
            api.registerApp(APP_ID);
        }



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //这是返回
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_share:

                // Only reveals the share panel; tv_cancle hides it again.
                rl_btns.setVisibility(View.VISIBLE);

                break;
            case R.id.tv_cancle:
                rl_btns.setVisibility(View.GONE);
                break;
            case R.id.ll_friend:
                //这是分享
                Bitmap bmp2 = BitmapFactory.decodeResource(getResources(), R.mipmap.share_wx);
                // The shared link carries only grNumber, without the fytype and uId parameters the
                // WebView itself loads. The bitmap is decoded again on every tap.
                WxShareUtils.shareWeb(this , APP_ID , url + "?grNumber=" + grNumber , "邻里拼团，一起省钱，实惠看得见。" , "我正在参与家电清洗拼团，最低38元，快来一起加入。",bmp2 ,0 );
                break;
            case R.id.ll_friends:
                //这是分享

                Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.mipmap.share_wx);
                WxShareUtils.shareWeb(this , APP_ID , url + "?grNumber=" + grNumber , "邻里拼团，一起省钱，实惠看得见。" , "我正在参与家电清洗拼团，最低38元，快来一起加入。", bmp1 ,  1);
                break;
        }
    }

}
