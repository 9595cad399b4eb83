/*
 * Shows a read-only breakdown of one payment. onCreate makes the status bar transparent with the
 * layout drawn beneath it, builds a label prefix from MyApplication.cLevel, and copies string
 * extras from the launching Intent into TextViews without reformatting them.
 * onNavigationBarStatusChanged keeps the scroll view clear of a virtual navigation bar, and
 * onClick closes the screen for the back icon id.
 */
package com.lorrolix.master.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.R;

public class PayDetailActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
        // needed for setStatusBarColor to take effect; the LAYOUT_STABLE and LAYOUT_FULLSCREEN
        // flags let the content extend up under the bar.
        Window window = getWindow();
        // Draw behind a transparent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_pay_detail);
        // cLevel values 0 to 3 each pick a single prefix character; any other value leaves mLevel
        // empty, so tv_in_level shows only the fixed suffix.
        String mLevel = "";
        switch (MyApplication.cLevel){
            case 0:
                mLevel = "乐";
                break;
            case 1:
                mLevel = "智";
                break;
            case 2:
                mLevel = "优";
                break;
            case 3:
                mLevel = "慧";
                break;
        }
        TextView tv_in_level = (TextView) findViewById(R.id.tv_in_level);
        tv_in_level.setText(mLevel+"享服务套餐折扣");
        TextView tv_out_level = (TextView) findViewById(R.id.tv_out_level);
        tv_out_level.setText("服务套餐外折扣");
        // Every value arrives as a String extra and is displayed as passed. "cutAll" must be
        // present because contains is called on it below.
        String cut = getIntent().getStringExtra("cutAll");
        String realPay = getIntent().getStringExtra("realPay");
        String in_cut =getIntent().getStringExtra("inCutLevel");
        String cut_star = getIntent().getStringExtra("cutStar"); //积分抵消
        String in_cut_pay = getIntent().getStringExtra("inRealPay"); //套餐内实际支付
        String out_cut = getIntent().getStringExtra("outCutLevel");
        String out_cut_pay = getIntent().getStringExtra("outRealPay"); //套餐外实际支付
        String in_cost = getIntent().getStringExtra("inCost"); //服务套餐价格
        String m_pay = getIntent().getStringExtra("mPay"); //套餐外预存
        String back = getIntent().getStringExtra("back"); //预存返还
        TextView tv_wnyh = findViewById(R.id.tv_wnyh);
        // A minus sign in the total switches the heading to the reward wording and strips the
        // sign, so "-12.50" is shown as "12.50". replace removes every '-' in the string, not just
        // a leading one.
        if(cut.contains("-")){
            tv_wnyh.setText("服务奖励(元)");
            cut = cut.replace("-","");
        }else {
            tv_wnyh.setText("已为您优惠(元)");
        }
        TextView tv_cut = findViewById(R.id.tv_cut);
        tv_cut.setText(cut);
        TextView tv_pay = findViewById(R.id.tv_pay);
        tv_pay.setText(realPay);
        TextView tv_in_cut = findViewById(R.id.tv_in_cut);  //套餐内服务折扣
        tv_in_cut.setText(in_cut);
        TextView tv_star_cut = findViewById(R.id.tv_star_cut); //积分抵消
        tv_star_cut.setText(cut_star);
        TextView tv_in_cost_cut = findViewById(R.id.tv_in_cost_cut); // 套餐内实际支付
        tv_in_cost_cut.setText(in_cut_pay);
        TextView tv_out_cut = findViewById(R.id.tv_out_cut);   // 套餐外的服务折扣
        tv_out_cut.setText(out_cut);
        TextView tv_star_out_cut = findViewById(R.id.tv_star_out_cut);   //积分抵消
        // The same cutStar value fills the in-package and out-of-package point-offset rows.
        tv_star_out_cut.setText(cut_star);
        TextView tv_out_cost_cut = findViewById(R.id.tv_out_cost_cut);    //套餐外实际支付
        tv_out_cost_cut.setText(out_cut_pay);
        TextView tv_in_cost = findViewById(R.id.tv_in_cost);       //服务套餐价格
        tv_in_cost.setText(in_cost);
        TextView tv_m_pay = findViewById(R.id.tv_m_cost);    //套餐外预存
        tv_m_pay.setText(m_pay);
        TextView tv_back = findViewById(R.id.tv_back);     //预存返还
        tv_back.setText(back);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.iv_back){
            this.finish();
        }
    }

    @Override
    protected void onNavigationBarStatusChanged() {
        // With a navigation bar, the bottom margin equals its height, e.g. a 126px bar gives a
        // 126px margin, so the list's end is not hidden; without one the margin goes back to zero.
        // The cast requires sv_list's parent to be a RelativeLayout.
        boolean hasBar = MyApplication.checkDeviceHasNavigationBar(this);
        int barHeight = MyApplication.getVirtualBarHeigh(this);
        if(hasBar){
            ScrollView sv_list = (ScrollView) findViewById(R.id.sv_list);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sv_list.getLayoutParams();
            layoutParams.setMargins(0,0,0,barHeight);
            sv_list.setLayoutParams(layoutParams);
        }else{
            ScrollView sv_list = (ScrollView) findViewById(R.id.sv_list);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sv_list.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            sv_list.setLayoutParams(layoutParams);
        }
    }
}
