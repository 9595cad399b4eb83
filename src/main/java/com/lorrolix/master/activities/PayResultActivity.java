/*
 * Shows a payment outcome chosen by the "type" extra: exactly "success" gives the success image
 * and texts, and every other value gives the failure ones. The back icon, the function button and
 * the hardware back key share one exit path: broadcast "paySuccess" or "payFailure", then finish.
 * Receivers therefore learn the outcome however the screen is left. type must not be null because
 * equals is called on it.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolix.master.R;

public class PayResultActivity extends BaseActivity implements View.OnClickListener {
    String type;
    TextView tv_function;
    ImageView iv_pay_result;
    TextView tv_result;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        type = getIntent().getStringExtra("type"); //支付结果:success成功，failure 失败
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("支付结果");
        tv_function = (TextView) findViewById(R.id.tv_function);
        iv_pay_result = (ImageView) findViewById(R.id.iv_pay_result);
        tv_result = (TextView) findViewById(R.id.tv_result);
        if(type.equals("success")){
            tv_function.setText("返回首页");
            iv_pay_result.setImageResource(R.mipmap.pay_succeed);
            tv_result.setText("支付成功");
        }else {
            tv_function.setText("重新支付");
            iv_pay_result.setImageResource(R.mipmap.pay_fail);
            tv_result.setText("支付失败");
        }
    }

    @Override
    public void onClick(View view) {
        // Both clicks behave the same; the button text differs, but the action depends only on
        // type.
        switch (view.getId()){
            case R.id.iv_back:
                if(type.equals("success")){
                    Intent mIntent = new Intent();
                    mIntent.setAction("paySuccess");
                    sendBroadcast(mIntent);
                    this.finish();
                }else {
                    Intent mIntent = new Intent();
                    mIntent.setAction("payFailure");
                    sendBroadcast(mIntent);
                    this.finish();
                }
                break;
            case R.id.tv_function:
                if(type.equals("success")){
                    Intent mIntent = new Intent();
                    mIntent.setAction("paySuccess");
                    sendBroadcast(mIntent);
                    this.finish();
                }else {
                    Intent mIntent = new Intent();
                    mIntent.setAction("payFailure");
                    sendBroadcast(mIntent);
                    this.finish();
                }
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key broadcasts and finishes; every key event, back included, is still
        // passed on to super.onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK ) {
            if(type.equals("success")){
                Intent mIntent = new Intent();
                mIntent.setAction("paySuccess");
                sendBroadcast(mIntent);
                this.finish();
            }else {
                Intent mIntent = new Intent();
                mIntent.setAction("payFailure");
                sendBroadcast(mIntent);
                this.finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
