package com.lorrolix.master.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolix.master.R;

/**
 * Picks the sex for SettingActivity: the "sex" extra (1 男, 0 女, -1 none) marks the current one,
 * a tap returns RESULT_OK with the chosen "sex".
 */
public class SexSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sex_select);
        ((TextView) findViewById(R.id.tv_title)).setText("性别");
        int sex = getIntent().getIntExtra("sex", -1);
        ((ImageView) findViewById(R.id.iv_male)).setImageResource(sex == 1 ? R.mipmap.checked : R.mipmap.unchecked);
        ((ImageView) findViewById(R.id.iv_female)).setImageResource(sex == 0 ? R.mipmap.checked : R.mipmap.unchecked);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_male || id == R.id.rl_female) {
            Intent intent = new Intent();
            intent.putExtra("sex", id == R.id.rl_male ? 1 : 0);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
