package com.lorrolix.master.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorrolix.master.R;

/**
 * Shows the picture of the "url" extra on the whole screen; a tap closes it.
 */
public class BigImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        Glide.with(this).load(getIntent().getStringExtra("url")).into((ImageView) findViewById(R.id.iv_big));
    }

    public void onClick(View v) {
        finish();
    }
}
