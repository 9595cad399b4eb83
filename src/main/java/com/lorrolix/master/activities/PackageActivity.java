/*
 * Shows the page at the URL passed in the "pic" extra in a WebView fitted to the screen width, and
 * offers to call the number shown in tv_phone. init loads the URL and sets the WebView's layout,
 * zoom, script and mixed-content options. onClick handles back and, for the phone text, opens a
 * MyDialog whose confirm action places the call once CALL_PHONE is granted.
 */
package com.lorrolix.master.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrolix.master.MyDialog;
import com.lorrolix.master.R;

public class PackageActivity extends BaseActivity implements View.OnClickListener{
    TextView tv_title,tv_back;
    WebView wv_pic;
    MyDialog md;
    String pic;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);
        // The extra is read before init because init loads it straight away.
        pic = getIntent().getStringExtra("pic");
        init();
    }

    void init(){
        tv_title = (TextView)findViewById(R.id.tv_title);
        // The title is left blank.
        tv_title.setText("");
        
        wv_pic = (WebView)findViewById(R.id.wv_pic);
        wv_pic.loadUrl(pic);
        WebSettings settings = wv_pic.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // A wide viewport with overview mode scales the page to fit the screen width; zoom is
        // fully disabled, so the user cannot enlarge it.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        wv_pic.getSettings().setJavaScriptEnabled(true);
        wv_pic.getSettings().setBlockNetworkImage(false);

        wv_pic.setBackgroundColor(getResources().getColor(R.color.white));//设置webView背景颜色
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);//5.0以上不加载混合内容
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_phone:
                // The number is read at tap time from the displayed text.
                final String phone = ((TextView)findViewById(R.id.tv_phone)).getText().toString();
                md = new MyDialog(this, 2, "呼叫",
                        "取消",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Dashes are stripped before dialing: "400-123-4567" becomes
                                // "4001234567".
                                String number = phone.replace("-","");
                                int permissionCheck = ContextCompat.checkSelfPermission(PackageActivity.this,
                                        Manifest.permission.CALL_PHONE);
                                // Without the permission, only the request with code 1 is made and
                                // no call starts on this tap. With it, ACTION_CALL dials directly
                                // without going through the dialer's confirmation.
                                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(PackageActivity.this,new String[]{Manifest.permission.CALL_PHONE},1);
                                }else{
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
                                    startActivity(intent);
                                }
                            }
                        },null);
                // The dialog shows the number as displayed, dashes included.
                md.setText(phone);
                md.show();
                break;
        }
    }
}
