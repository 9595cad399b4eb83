/*
 * Shows a banner's page in a WebView. onCreate reads the Banner extra and loads either its link,
 * with the current uId added, or its picture under a "_dt" name. It then sets the WebView to fit
 * the page with zoom turned off. The page asks for a share by navigating to a "feiyanxiche:" URL.
 * The client stores the rest of that URL in imgPath and shows the share buttons, and onClick
 * passes imgPath to one of two share methods. Each share method downloads the image on a new
 * thread, inserts it into the system images and sends it with ACTION_SEND to a fixed external
 * activity.
 */
package com.lorrolix.master.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.Banner;

import java.io.File;

public class BannerDetailActivity extends BaseActivity implements View.OnClickListener{


    TextView tv_title;
    WebView wv_pic;
    TextView tv_join;
    RelativeLayout rl_btns;
    /**
     * Set only by the WebView client and read by the share buttons; null until the page sends a
     * share URL.
     */
    String imgPath;

    MyDialog md;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_detail);

        init();


        Intent intent = getIntent();
        Banner b = (Banner) intent.getSerializableExtra("banner");
        String bnUrl = b.getBnUrl();
        String bnName = b.getBnName();
        String bnPic = b.getBnPic();
        tv_title.setText(bnName);
        // A non-empty link takes priority; for example, link "L" with uId 7 loads
        // "L?uId=7&fytype=app".
        if (!TextUtils.isEmpty(bnUrl)){
            bnPic = bnUrl+"?uId="+MyApplication.uId+"&fytype=app";
        }else{
            // With no link, "_dt" goes before every ".jpg"; for example, "a.jpg" becomes
            // "a_dt.jpg". Other extensions load unchanged.
            if (bnPic.contains(".jpg")){
                bnPic = bnPic.replace(".jpg","_dt.jpg");
            }
        }

        wv_pic.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // contains matches the scheme anywhere in the URL; returning true keeps the
                // WebView from navigating to it.
                if (url.contains("feiyanxiche:")){
                    imgPath = url.replace("feiyanxiche:", "");
                    rl_btns.setVisibility(View.VISIBLE);
                    return true;
                }else{
                    // Any other URL loads in this same WebView instead of leaving the app.
                    wv_pic.loadUrl(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        wv_pic.loadUrl(bnPic);
        WebSettings settings = wv_pic.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        //支持javascript
        wv_pic.getSettings().setJavaScriptEnabled(true);
        wv_pic.getSettings().setBlockNetworkImage(false);
        wv_pic.setBackgroundColor(getResources().getColor(R.color.graye5e9ec));
        //允许混合内容中的图片等被动内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed content is set to compatibility mode, which allows passive
            // content such as images over http on an https page.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The join button stays hidden on this screen, whatever the banner holds.
        tv_join.setVisibility(View.GONE);

    }

    void init(){
        tv_title = (TextView)findViewById(R.id.tv_title);
        wv_pic = (WebView)findViewById(R.id.wv_pic);
        tv_join = (TextView)findViewById(R.id.tv_join);
        rl_btns = (RelativeLayout)findViewById(R.id.rl_btns);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            //取消分享
            case R.id.tv_cancle:
                rl_btns.setVisibility(View.GONE);
                break;
            case R.id.ll_friend:
                sharePosterFriends(imgPath);
                break;
            case R.id.ll_friends:
                sharePosterCircle(imgPath);
                break;
        }
    }

    void sharePosterFriends(final String path){
        new Thread(){
            @Override
            public void run() {
                try {
                    // get() blocks until Glide has the file, which is why this work runs on its
                    // own thread. Any exception is only printed, and the share does nothing.
                    File file = Glide.with(BannerDetailActivity.this).load(path).downloadOnly(100, 100).get();
                    String filePath = file.getPath();
                    // The returned string is parsed into the content Uri passed as EXTRA_STREAM.
                    String stream = MyApplication.insertImageToSystem(BannerDetailActivity.this, filePath);

                    Intent intent = new Intent();
                    // Sends to one fixed external activity; sharePosterCircle differs only in this
                    // component name.
                    ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(stream));
                    intent.setType("image/*");

                    startActivity(intent);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();


    }

    void sharePosterCircle(final String path){
        new Thread(){
            @Override
            public void run() {
                try {
                    File file = Glide.with(BannerDetailActivity.this).load(path).downloadOnly(100, 100).get();
                    String filePath = file.getPath();
                    String stream = MyApplication.insertImageToSystem(BannerDetailActivity.this, filePath);

                    Intent intent = new Intent();
                    //朋友圈
                    ComponentName comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");

                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(stream));
                    intent.setType("image/*");

                    startActivity(intent);



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();


    }
}
