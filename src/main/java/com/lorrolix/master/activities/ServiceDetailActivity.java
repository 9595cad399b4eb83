/*
 * Shows a service's detail image in a WebView and, when the intent carries a service JSON, lets
 * the user pick a sub-service and go on to NewTaskActvivity to place an order. onCreate parses the
 * JSON, fills the selected* fields with the default choice and builds a two-column list of
 * sub-service buttons whose listeners overwrite those fields. onClick reads the same fields later,
 * so the values sent are whatever the last tap left there. Visitors get a login dialog instead of
 * the order flow, and with sub-services the order goes through the rl_sub_check panel.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.R;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * tv_select is the sub-service button now highlighted; at most one button is marked selected
     * and non-clickable at a time.
     */
    TextView tv_select,tv_to_use;
    /**
     * True only when the JSON has a non-empty "subService" array; it decides whether tv_to_use
     * opens the choice panel or starts the order at once.
     */
    boolean hasSub = false;
    RelativeLayout rl_sub_check;
    /**
     * Selection handed to NewTaskActvivity as string extras. With sub-services, selectedSParent
     * holds the parent's sId; without them it holds the service's own "sIsparent" value.
     */
    String selectedName,selectedId,selectedUnit,selectedPrice,selectedSParent,selectedSName,selectedsMin;
    WebView wv_pic;
    MyDialog md;
    int sParentId;
    /**
     * Set from "sCu"; a value of 0 together with MyApplication.cLevel == 0 blocks ordering in
     * onClick.
     */
    int sCu = 0;
    String type = "";
    /**
     * Prices are always shown with two decimals and at least one integer digit, e.g. 12.5 becomes
     * "12.50" and 0.3 becomes "0.30".
     */
    DecimalFormat df;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_detail);
        // A type of "visitor" shows the visitor banner here and switches tv_to_use to the login
        // dialog in onClick.
        type = getIntent().getStringExtra("type");
        TextView tv_visitor = (TextView) findViewById(R.id.tv_visitor);
        if (type != null && type.equals("visitor")){
            tv_visitor.setVisibility(View.VISIBLE);
        }else {
            tv_visitor.setVisibility(View.GONE);
        }
        df = new DecimalFormat("#####0.00");
        tv_to_use = (TextView) findViewById(R.id.tv_to_use);
        rl_sub_check = (RelativeLayout) findViewById(R.id.rl_sub_check);
        sParentId = getIntent().getIntExtra("sParentId",0);
        final String image = getIntent().getStringExtra("image");
        String json = getIntent().getStringExtra("json");
        if (TextUtils.isEmpty(json)){
            // The detail image is the same URL with "_dt" before ".jpg", e.g. "x/a.jpg" loads
            // "x/a_dt.jpg". Without ".jpg" nothing is loaded.
            if (image.contains(".jpg")){
                String url = image.replace(".jpg","_dt.jpg");
                wv_pic = (WebView) findViewById(R.id.wv_pic);
                wv_pic.loadUrl(url);
                WebSettings webSettings = wv_pic.getSettings();
                // SINGLE_COLUMN with wide viewport and overview mode scale the image page to the
                // screen width, and zoom stays off so the user cannot resize it.
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                //关闭webview中缩放按键
                webSettings.setBuiltInZoomControls(false);
                webSettings.setDisplayZoomControls(false);
                webSettings.setSupportZoom(false);
                //设置默认为屏幕宽度适应
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);

                wv_pic.getSettings().setJavaScriptEnabled(true);
                // Images fetched over the network are allowed so the picture itself can load.
                wv_pic.getSettings().setBlockNetworkImage(false);
                wv_pic.setBackgroundColor(getResources().getColor(R.color.graye5e9ec));

                // MIXED_CONTENT_NEVER_ALLOW keeps http content out of an https page. The
                // setter exists only from API 21, hence the guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
            }
            ((TextView)findViewById(R.id.tv_title)).setText("服务介绍");
        }else {
            Log.i("myservicejson","json:" + json);
            // This branch sets up the WebView the same way, then also parses the service JSON.
            if (image.contains(".jpg")){
                String url = image.replace(".jpg","_dt.jpg");
                wv_pic = (WebView) findViewById(R.id.wv_pic);
                wv_pic.loadUrl(url);
                WebSettings webSettings = wv_pic.getSettings();
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                //关闭webview中缩放按键
                webSettings.setBuiltInZoomControls(false);
                webSettings.setDisplayZoomControls(false);
                webSettings.setSupportZoom(false);
                //设置默认为屏幕宽度适应
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);

                wv_pic.getSettings().setJavaScriptEnabled(true);
                wv_pic.getSettings().setBlockNetworkImage(false);
                wv_pic.setBackgroundColor(getResources().getColor(R.color.graye5e9ec));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
            }
            ((TextView)findViewById(R.id.tv_title)).setText("服务介绍");
            try {
                // optInt and optString give 0 and "" for missing keys, so a JSON without "sId" is
                // treated like sId 0.
                final JSONObject jsonParam = new JSONObject(json);
                final int sId = jsonParam.optInt("sId");
                final int uCertificateStation = jsonParam.optInt("sC");
                sCu = jsonParam.optInt("sCu");
                final int sIsparent = jsonParam.optInt("sIsparent");
                final int sMin = jsonParam.optInt("sMin");
                final String sName = jsonParam.optString("sName");
                final String sUnit = jsonParam.optString("sUnit");
                final double sUnitPrice = jsonParam.optDouble("sUnitPrice");
                selectedSName = sName;
                // The order button appears only for a real service (sId > 0) whose "sC" is
                // nonzero; in all other cases it is hidden.
                if (sId > 0){
                    if (uCertificateStation == 0){
                        tv_to_use.setVisibility(View.GONE);
                    }else {
                        tv_to_use.setVisibility(View.VISIBLE);
                    }


                }else {
                    tv_to_use.setVisibility(View.GONE);
                }
                JSONArray jsonArray = jsonParam.optJSONArray("subService");
                // No sub-services: the service itself is the selection, and its own sIsparent
                // value goes out as sParent.
                if (jsonArray == null || jsonArray.length() == 0){
                    hasSub = false;
                    selectedName = sName;
                    selectedId = ""+sId;
                    selectedSParent = ""+sIsparent;
                    selectedUnit = sUnit;
                    selectedPrice = df.format(sUnitPrice);
                    selectedsMin = "" + sMin;
                }else {
                    // With sub-services the first one is preselected, and the parent sId becomes
                    // sParent for whichever child is picked.
                    hasSub = true;
                    selectedSParent = sId+"";
                    LinearLayout ll_left = (LinearLayout) findViewById(R.id.ll_left);
                    LinearLayout ll_right = (LinearLayout) findViewById(R.id.ll_right);
                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        final String finalSecondname = jsonObject.optString("sName");
                        final String finalSUnit = jsonObject.optString("sUnit");
                        final int finalSecondid = jsonObject.optInt("sId");
                        final int finalsMin = jsonObject.optInt("sMin");
                        final double finalsUnitPrice = jsonObject.optDouble("sUnitPrice");
                        if (i == 0){
                            // Names are joined as parent-child, e.g. parent "Clean" and child
                            // "Deep" give "Clean-Deep", for both the default and any later tap.
                            selectedName = sName + "-" + finalSecondname;
                            selectedId = finalSecondid+"";
                            selectedUnit = finalSUnit;
                            selectedPrice = df.format(finalsUnitPrice);
                            selectedsMin = ""+finalsMin;
                        }
                        TextView tv_second = new TextView(this);
                        // Each button is 148dp wide with 6dp top and bottom margin and 5dp
                        // vertical padding; the 10 horizontal padding is in raw pixels.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,148,getResources().getDisplayMetrics()),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,getResources().getDisplayMetrics()),
                                0,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,6,getResources().getDisplayMetrics()));
                        tv_second.setLayoutParams(lp);
                        tv_second.setText(finalSecondname);
                        tv_second.setGravity(Gravity.CENTER_HORIZONTAL);
                        tv_second.setPadding(10,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics()),
                                10,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,getResources().getDisplayMetrics()));
                        // A tap copies this sub-service into the selected* fields, puts the
                        // previous button back to the unselected style and makes it clickable,
                        // then marks this one selected and non-clickable so a second tap on it
                        // does nothing.
                        tv_second.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedName= sName + "-" + finalSecondname;
                                selectedId= finalSecondid+"";
                                selectedUnit = finalSUnit;
                                selectedPrice = df.format(finalsUnitPrice);
                                selectedsMin = "" + finalsMin;
                                if (tv_select != null){
                                    tv_select.setClickable(true);
                                    tv_select.setBackgroundResource(R.drawable.edging_black_round_corner100);
                                    tv_select.setTextColor(ServiceDetailActivity.this.getResources().getColor(R.color.text_black494949));
                                }
                                tv_select = (TextView)view;
                                tv_select.setClickable(false);
                                tv_select.setBackgroundResource(R.drawable.edging_main_round_corner100);
                                tv_select.setTextColor(ServiceDetailActivity.this.getResources().getColor(R.color.main_green));

                            }
                        });
                        // The first button starts selected so the display matches the i == 0
                        // defaults set above.
                        if (i == 0){
                            tv_second.setTextColor(getResources().getColor(R.color.main_green));
                            tv_second.setBackgroundResource(R.drawable.edging_main_round_corner100);
                            tv_select = tv_second;
                            tv_second.setClickable(false);
                        }else {
                            tv_second.setTextColor(getResources().getColor(R.color.text_black494949));
                            tv_second.setBackgroundResource(R.drawable.edging_black_round_corner100);
                            tv_second.setClickable(true);
                        }
                        // Even indexes go to the left column and odd ones to the right, e.g. five
                        // items give 0, 2, 4 on the left and 1, 3 on the right.
                        if (i % 2 == 0){

                            ll_left.addView(tv_second);
                        }else {

                            ll_right.addView(tv_second);
                        }

                    }
                }

            }catch (Exception e){
                // A parse error is only logged; whatever fields and buttons were set before the
                // failure stay as they are.
                e.printStackTrace();
            }



        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case  R.id.tv_to_use:
                // Visitors cannot order. Confirming opens the login screen, closes this one and
                // broadcasts "exitvisitor".
                if (type != null && type.equals("visitor")){
                    md = new MyDialog(this, 2, "确定","取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent1 = new Intent(ServiceDetailActivity.this,LoginActivty.class);
                            startActivity(intent1);
                            finish();
                            Intent intent2 = new Intent();
                            intent2.setAction("exitvisitor");
                            sendBroadcast(intent2);
                        }
                    }, null);
                    md.setText("为了能为您提供诚信的服务，请登录后下单");
                    md.show();
                }else {
                    // The service is refused with a message only when both the service's sCu and
                    // the user's cLevel are 0.
                    if (sCu == 0 && MyApplication.cLevel == 0){
                        md = new MyDialog(ServiceDetailActivity.this, 1);
                        md.setText("此服务仅面向签约用户！");
                        md.show();
                    }else {
                        // With sub-services the panel is shown so the user can confirm or change
                        // the choice; the order starts from iv_ensure instead.
                        if (hasSub){
                            rl_sub_check.setVisibility(View.VISIBLE);
                        }else {
                            // These extras carry the same keys as the iv_ensure path, so
                            // NewTaskActvivity gets the same data whichever way it is reached.
                            Intent intent = new Intent(this,NewTaskActvivity.class);
                            intent.putExtra("type","discover");
                            intent.putExtra("name",selectedName);
                            intent.putExtra("sname",selectedSName);
                            intent.putExtra("id",selectedId);
                            intent.putExtra("sParent",selectedSParent);
                            intent.putExtra("sUnit",selectedUnit);
                            intent.putExtra("price",selectedPrice);
                            intent.putExtra("sMin",selectedsMin);
                            startActivity(intent);
                        }
                    }

                }
                break;
            case R.id.iv_cancle:
                // Cancelling only hides the panel; the current sub-service choice stays in the
                // fields.
                rl_sub_check.setVisibility(View.GONE);
                break;
            case R.id.iv_ensure:
                rl_sub_check.setVisibility(View.GONE);
                // Starts the order with the sub-service chosen in the panel, or the first one if
                // none was tapped.
                Intent intent = new Intent(this,NewTaskActvivity.class);
                intent.putExtra("type","discover");
                intent.putExtra("name",selectedName);
                intent.putExtra("sname",selectedSName);
                intent.putExtra("id",selectedId);
                intent.putExtra("sParent",selectedSParent);
                intent.putExtra("sUnit",selectedUnit);
                intent.putExtra("price",selectedPrice);
                intent.putExtra("sMin",selectedsMin);
                startActivity(intent);
                break;
            case R.id.tv_visitor:
                // Tapping the visitor banner opens the same login dialog as tv_to_use does for
                // visitors.
                md = new MyDialog(this, 2, "确定","取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent1 = new Intent(ServiceDetailActivity.this,LoginActivty.class);
                        startActivity(intent1);
                        finish();
                        Intent intent2 = new Intent();
                        intent2.setAction("exitvisitor");
                        sendBroadcast(intent2);
                    }
                }, null);
                md.setText("为了能为您提供诚信的服务，请登录后下单");
                md.show();
                break;
            default:
                break;

        }
    }
}
