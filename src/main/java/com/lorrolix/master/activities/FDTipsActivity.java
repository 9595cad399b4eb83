/*
 * Shows feidou tips as three tabs (use, get, rule), each with a header, an underline view and a
 * panel. Selecting a tab shows its underline and panel, hides the other two, and makes only the
 * selected header unclickable. onCreate marks the "use" header unclickable and leaves initial
 * visibility to the layout.
 */
package com.lorrolix.master.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolix.master.R;

public class FDTipsActivity extends BaseActivity implements View.OnClickListener{
    RelativeLayout rl_how_to_use , rl_how_to_get , rl_how_to_rule  ;
    View v_use , v_get , v_rule;
    LinearLayout rl_tips_for_use , rl_tips_for_get , rl_tips_for_rule ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fd_tips);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("我的飞豆");

        rl_how_to_use = (RelativeLayout) findViewById(R.id.rl_how_to_use);
        // "Use" starts as the selected tab; its underline and panel visibility come from the
        // layout, not from code.
        rl_how_to_use.setClickable(false);
        rl_how_to_get = (RelativeLayout) findViewById(R.id.rl_how_to_get);
        rl_how_to_rule = (RelativeLayout) findViewById(R.id.rl_how_to_rule);

        v_use = findViewById(R.id.v_use);
        v_get = findViewById(R.id.v_get);
        v_rule = findViewById(R.id.v_rule);

        rl_tips_for_use = (LinearLayout) findViewById(R.id.rl_tips_for_use);
        rl_tips_for_get = (LinearLayout) findViewById(R.id.rl_tips_for_get);
        rl_tips_for_rule = (LinearLayout) findViewById(R.id.rl_tips_for_rule);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //这是返回
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_how_to_use:
                // The selected header is made unclickable so that tapping it again does nothing.
                // Each case sets all nine views, so adding a tab means updating every case.
                rl_how_to_use.setClickable(false);
                v_use.setVisibility(View.VISIBLE);
                rl_tips_for_use.setVisibility(View.VISIBLE);

                rl_how_to_get.setClickable(true);
                v_get.setVisibility(View.GONE);
                rl_tips_for_get.setVisibility(View.GONE);

                rl_how_to_rule.setClickable(true);
                v_rule.setVisibility(View.GONE);
                rl_tips_for_rule.setVisibility(View.GONE);

                break;

            case R.id.rl_how_to_get:
                // Re-enabling the other headers lets the user switch back; forgetting one would
                // leave that tab unreachable.
                rl_how_to_use.setClickable(true);
                v_use.setVisibility(View.GONE);
                rl_tips_for_use.setVisibility(View.GONE);

                rl_how_to_get.setClickable(false);
                v_get.setVisibility(View.VISIBLE);
                rl_tips_for_get.setVisibility(View.VISIBLE);

                rl_how_to_rule.setClickable(true);
                v_rule.setVisibility(View.GONE);
                rl_tips_for_rule.setVisibility(View.GONE);

                break;
            case R.id.rl_how_to_rule:
                rl_how_to_use.setClickable(true);
                v_use.setVisibility(View.GONE);
                rl_tips_for_use.setVisibility(View.GONE);

                rl_how_to_get.setClickable(true);
                v_get.setVisibility(View.GONE);
                rl_tips_for_get.setVisibility(View.GONE);


                // Same pattern with "rule" selected: its header is disabled and its underline and
                // panel are shown, while the other two tabs are re-enabled and hidden.
                rl_how_to_rule.setClickable(false);
                v_rule.setVisibility(View.VISIBLE);
                rl_tips_for_rule.setVisibility(View.VISIBLE);

                break;

        }
    }
}
