package com.lorrolix.master.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.lorrolix.master.R;

/**
 * Confirms a phone change and hides the back arrow, then opens login after one second.
 */
public class SuccessResetPhoneActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_reset_phone);
        ((TextView)findViewById(R.id.tv_title)).setText("更换成功");
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        // go to the login screen after one second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This screen finishes, so back on the login screen does not return to it.
                Intent intent = new Intent(SuccessResetPhoneActivity.this,LoginActivty.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }
}
