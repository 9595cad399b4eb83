/*
 * Shows one of five rule or agreement pages in a WebView and closes on the back icon. The integer
 * "part" extra picks both the title and the page address.
 */
package com.lorrolix.master.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrolix.master.R;

public class RuleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only by the switch in onCreate, and left null when part matches no case.
     */
    String  url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);

        int part=  getIntent().getIntExtra("part",-1);
        TextView tv=(TextView)findViewById(R.id.tv_title);

        // 0 is the user agreement and 1 to 4 are the numbered part pages. The -1 default from a
        // missing extra, or any other value, matches no case, so the laid-out title is kept.
        switch (part){
            case 0:
                tv.setText("示例应用用户服务协议");
                url="http://203.0.113.10:8082/android_agreement.html";     break;
            case 1:
                tv.setText("用户类型");
                url="http://203.0.113.10:8082/android_part1.html";     break;
            case 2:
                tv.setText("示例评分的规则");
                url="http://203.0.113.10:8082/android_part2.html";     break;
            case 3:
                tv.setText("付款及发票说明");
                url="http://203.0.113.10:8082/android_part3.html";     break;
            case 4:
                tv.setText("评价规则");
                url="http://203.0.113.10:8082/android_part4.html";     break;
        }

        WebView webView=(WebView)findViewById(R.id.wv_rule);
        webView.loadUrl(url);
        final WebSettings mWebSettings = webView.getSettings();

        // A single-column layout together with a wide viewport and overview mode makes the page
        // fit the screen width, and all zooming is turned off.
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);//解决页面大小

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        // setMixedContentMode exists only from API 21, and there it stops secure pages from
        // loading insecure subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
