/*
 * Shows a family's monthly service spending for a month picked from a two-page month strip and a
 * year picker. init builds the month pages, selects the current month and year, and configures the
 * picker. Every month tap or year pick updates month_select or year_select and calls getDate,
 * which requests that month's history by MyApplication.familyId and fills the totals and the
 * per-service rows. lastDate holds the most recently requested month so that late replies for
 * older selections are dropped. v_selected and tv_month_text_selected track the highlighted month
 * so the previous one can be reset on the next tap.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.picker.DatePicker;
import cn.addapp.pickers.picker.DateTimePicker;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.adapters.SeletMonthViewPagerAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderHistoryActivity extends BaseActivity implements View.OnClickListener{

    ViewPager vp_select_month;
    TextView tv_month_text_selected;
    List<View> viewList = new ArrayList<>();
    /**
     * Highlighted month element; on each tap it is made clickable again and un-highlighted before
     * the tapped item replaces it.
     */
    View v_selected = null;
    /**
     * Selected month (1 to 12) and four-digit year; together they form the "yyyy-MM" key sent to
     * the server.
     */
    int month_select,year_select;
    /**
     * Month and year captured at start-up, used to tell whether the selected month is the current
     * one.
     */
    int month_now,year_now;
    DatePicker picker;
    String detail;
    /**
     * Key of the most recent request; onResponse compares it with the key the reply was requested
     * for.
     */
    String lastDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        // init must run first: it sets year_select and month_select from the calendar, and getDate
        // reads them to build its request.
        init();
        getDate();

    }
    /**
     * Builds the month key with a zero-padded month: year 2024 with month 3 gives "2024-03", and
     * month 11 gives "2024-11". The request is sent asynchronously; the callback fills the views
     * on success and shows 0.00 as the total on a server error, a parse failure or a network
     * failure.
     */
    void getDate(){
        String date_selected = "";
        if(month_select < 10){
            date_selected = year_select + "-0" + month_select;
        }else{
            date_selected = year_select + "-" + month_select;
        }
        boolean isNow = false;
        // isNow is true only for the month and year captured at start-up; it decides whether the
        // detail link may stay hidden when there are no service rows.
        if(year_select == year_now && month_select == month_now){
            isNow = true;
        }
        MyRetrofit.getInstance();
        final boolean finalIsNow = isNow;
        final String finalDate = date_selected;
        // This must be assigned before enqueue, because the equality check in onResponse relies on
        // it already holding the newest key.
        lastDate = date_selected;
        MyRetrofit.url.getOrderHistory(
                Integer.parseInt(MyApplication.familyId),
                date_selected)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Only the answer for the last month asked for is shown.
                        if (!finalDate.equals(lastDate)) return;
                        // Any exception inside, such as a null body, malformed JSON or a missing
                        // data object, lands in the catch, which hides ll_view and shows 0.00 as
                        // the total.
                        try {
                            findViewById(R.id.ll_view).setVisibility(View.VISIBLE);
                            String json = response.body().string();
                            Log.i("getOrderHistory", json);
                            JSONObject jsonObject = new JSONObject(json);
                            JSONObject data = jsonObject.optJSONObject("data");

                            // A status of 0 means success; otherwise msg decides between the
                            // logged-out path and a toast that shows msg.
                            int status = jsonObject.optInt("status");
                            String msg = jsonObject.optString("msg");
                            if (status == 0) {
                                // The pattern keeps exactly two decimals and at least one integer
                                // digit: 5 becomes "5.00" and 0.456 becomes "0.46".
                                final DecimalFormat df = new DecimalFormat("######0.00");

                                // Each amount is read with optDouble, so a missing key yields NaN
                                // rather than 0.
                                double dp_dues_pat = data.optDouble("bSet");
                                ((TextView) findViewById(R.id.tv_main)).setText(df.format(dp_dues_pat));

                                double dp_due = data.optDouble("bDues");
                                ((TextView) findViewById(R.id.tv_due)).setText(df.format(dp_due));

                                double dp_material_pat = data.optDouble("bGoods");
                                ((TextView) findViewById(R.id.tv_material)).setText(df.format(dp_material_pat));

                                double dp_cook_pat = data.optDouble("bCooking");
                                ((TextView) findViewById(R.id.tv_cook)).setText(df.format(dp_cook_pat));

                                double dp_serve_pat = data.optDouble("bService");
                                ((TextView) findViewById(R.id.tv_serve)).setText(df.format(dp_serve_pat));

                                double dp_clean_pat = data.optDouble("bCleaning");
                                ((TextView) findViewById(R.id.tv_clean)).setText(df.format(dp_clean_pat));

                                double dp_drive_pat = data.optDouble("bOut");
                                ((TextView) findViewById(R.id.tv_drive)).setText(df.format(dp_drive_pat));

                                double dp_wash_pat = data.optDouble("bCloak");
                                ((TextView) findViewById(R.id.tv_wash)).setText(df.format(dp_wash_pat));

                                double dp_ph_pat = data.optDouble("bCare");
                                ((TextView) findViewById(R.id.tv_ph)).setText(df.format(dp_ph_pat));

                                double dp_jd_pat = data.optDouble("bElectrical");
                                ((TextView) findViewById(R.id.tv_jd)).setText(df.format(dp_jd_pat));

                                double dp_jj_pat = data.optDouble("bFurniture");
                                ((TextView) findViewById(R.id.tv_jj)).setText(df.format(dp_jj_pat));

                                double dp_fe = data.optDouble("bRemainder");
                                ((TextView) findViewById(R.id.tv_fe)).setText(df.format(dp_fe));

                                // The monthly total adds the package fee, the dues and the nine
                                // category amounts, then subtracts bRemainder. For example, bSet
                                // 100, bDues 20, bGoods 15, every other category 0 and bRemainder
                                // 30 give 105.00.
                                double all = dp_dues_pat + dp_material_pat + dp_cook_pat + dp_serve_pat + dp_clean_pat
                                        + dp_drive_pat + dp_wash_pat + dp_ph_pat + dp_jd_pat + dp_jj_pat + dp_due - dp_fe;
                                ((TextView) findViewById(R.id.tv_monthly_cost)).setText(df.format(all));


                                JSONArray cService = data.optJSONArray("cService");
                                LinearLayout ll_cost_in_plan = (LinearLayout) findViewById(R.id.ll_cost_in_plan);
                                // When there are service rows, the list replaces the month-detail
                                // link. Without rows the list is hidden, and the link's visibility
                                // depends on level and month.
                                if (cService != null && cService.length() > 0) {
                                    ll_cost_in_plan.setVisibility(View.VISIBLE);
                                    findViewById(R.id.tv_month_task_detail).setVisibility(View.GONE);
                                    // Rows from a previously selected month are removed first so
                                    // they are not duplicated.
                                    ll_cost_in_plan.removeAllViews();
                                    for (int i = 0; i < cService.length(); i++) {
                                        final View itemView = getLayoutInflater().inflate(R.layout.plan_cost_item, null);
                                        JSONObject item = cService.optJSONObject(i);
                                        JSONObject service = item.optJSONObject("service");
                                        String sParentName = service.optString("sParentName");
                                        String sName = service.optString("sName");
                                        String name = sName;
                                        // A nonzero sGrantparents marks a nested service, shown as
                                        // "parent-name": sParentName "Cleaning" with sName
                                        // "Windows" gives "Cleaning-Windows".
                                        if (service.optInt("sGrantparents") != 0) {
                                            name = sParentName + "-" + name;
                                        }
                                        ((TextView) itemView.findViewById(R.id.tv_name)).setText(name);

                                        final String sUnit = item.optString("sUnit");
                                        final double leave_double = item.optDouble("sRemainder");
                                        TextView tv_left = (TextView) itemView.findViewById(R.id.tv_left);
                                        DecimalFormat df2 = new DecimalFormat("####0.00");
                                        // Units containing 时 (hours) keep two decimals. Other
                                        // units are truncated by the int cast, so a remainder of
                                        // 3.7 shows as 3 followed by sUnit; the total below
                                        // follows the same rule.
                                        if(sUnit.contains("时")){
                                            tv_left.setText(df2.format(leave_double)+sUnit);
                                        }else{
                                            tv_left.setText((int)leave_double+sUnit);
                                        }
                                        final double all_double = item.optDouble("sAmount");
                                        TextView tv_all = (TextView) itemView.findViewById(R.id.tv_all);
                                        if(sUnit.contains("时")){
                                            tv_all.setText(df2.format(all_double)+sUnit);
                                        }else{
                                            tv_all.setText((int)all_double+sUnit);
                                        }



                                        final View v = itemView.findViewById(R.id.v);
                                        // A view's width is zero until layout, so the bar is sized
                                        // in a posted runnable that runs after the row has been
                                        // laid out.
                                        v.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int w = v.getWidth();
                                                final View v_costed = itemView.findViewById(R.id.v_costed);
                                                RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams) v_costed.getLayoutParams();
                                                // The filled bar is the remaining share of the full
                                                // track: a 300 px track with sRemainder 2 and
                                                // sAmount 8 gives 75 px.
                                                vp.width = (int)(w * leave_double / all_double);
                                                Log.i("mymywidth",vp.width+"");
                                                v_costed.setLayoutParams(vp);
                                            }
                                        });

                                        ll_cost_in_plan.addView(itemView);
                                    }
                                } else {
                                    ll_cost_in_plan.setVisibility(View.GONE);
                                    TextView tv_month_task_detail = (TextView) findViewById(R.id.tv_month_task_detail);
                                    // With no rows, the detail link stays hidden only for level 0
                                    // on the current month; any other level or month shows it.
                                    if(MyApplication.cLevel == 0 && finalIsNow){
                                        tv_month_task_detail.setVisibility(View.GONE);
                                    }else{
                                        tv_month_task_detail.setVisibility(View.VISIBLE);
                                    }
                                    // The raw reply is kept in detail only on this no-rows path.
                                    detail = json;
                                }


                            }else if(msg.equals("未登录")){
                                //这里要清除sharePreference里面的电话号码和密码
                                Intent logoutIntent = new Intent();
                                // The "unregist" broadcast is sent before the stored credentials
                                // are blanked and the login screen is opened; this activity is not
                                // finished here.
                                logoutIntent.setAction("unregist");
                                sendBroadcast(logoutIntent);
                                SharedPreferences mySharePer = getSharedPreferences("ph_pwd",MODE_PRIVATE);
                                SharedPreferences.Editor editor = mySharePer.edit();
                                editor.putString("phone","");
                                editor.putString("password","");
                                editor.apply();
                                Intent intent = new Intent(OrderHistoryActivity.this,LoginActivty.class);
                                startActivity(intent);
                            }else {
                                // Other server errors hide the detail area, zero the total and
                                // show the server's msg in a toast.
                                findViewById(R.id.ll_view).setVisibility(View.GONE);
                                ((TextView) findViewById(R.id.tv_monthly_cost)).setText("0.00");
                                Toast.makeText(OrderHistoryActivity.this,msg,Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            findViewById(R.id.ll_view).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.tv_monthly_cost)).setText("0.00");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure hides the same area and zeroes the total, as a server
                        // error does, but shows a fixed message instead of msg.
                        Toast.makeText(OrderHistoryActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
                        findViewById(R.id.ll_view).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.tv_monthly_cost)).setText("0.00");
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_year_selector:
                // Opens the year-only picker built in init; a pick arrives in onDateTimePicked.
                picker.show();
                break;
            case R.id.tv_month_task_detail:
                // Builds the same "yyyy-MM" key as getDate and passes it as "date" to
                // MonthTaskDetailActivity.
                String date_selected = "";
                if(month_select < 10){
                    date_selected = year_select + "-0" + month_select;
                }else{
                    date_selected = year_select + "-" + month_select;
                }
                Intent intent = new Intent(OrderHistoryActivity.this,MonthTaskDetailActivity.class);
                intent.putExtra("date",date_selected);
                startActivity(intent);

                break;
        }
    }

    /**
     * Builds two pages of six month items each (01 to 06, then 07 to 12) and wires each item to
     * select its month and refetch. It then highlights the current month, turns to that month's
     * page and configures the year picker for 2018 to 2050, starting at the current year.
     */
    void init(){
        TextView tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText("服务汇总");
        vp_select_month = (ViewPager) findViewById(R.id.vp_select_month);

        View view1 = getLayoutInflater().inflate(R.layout.select_month_page,null);
        LinearLayout ll_select_month1 = (LinearLayout) view1.findViewById(R.id.ll_select_month);
        // First-page labels are always "0" plus i+1, giving "01月" through "06月".
        for(int i = 0;i < 6;i++){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight =1;
            View item = getLayoutInflater().inflate(R.layout.select_month_item,null);
            ((TextView)item.findViewById(R.id.tv_month_text)).setText("0"+(i+1)+"月");
            item.setLayoutParams(lp);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped month becomes unclickable so it cannot be requested again while
                    // selected; the previous one is made clickable again below.
                    view.setClickable(false);
                    TextView tv_month_text = (TextView) view.findViewById(R.id.tv_month_text);
                    String str = tv_month_text.getText().toString();
                    // Label parsing: "07月" drops its last character to give "07", then drops the
                    // leading zero to give "7", so month_select is 7; "12月" gives 12.
                    str = str.substring(0,str.length()-1);
                    if(str.substring(0,1).equals("0")){
                        str = str.substring(1,str.length());
                    }
                    month_select = Integer.parseInt(str);

                    tv_month_text.setTextColor(getResources().getColor(R.color.main_green));
                    view.findViewById(R.id.v_month_bottom).setVisibility(View.VISIBLE);
                    // v_selected is null only before any selection exists; otherwise the old
                    // highlight is cleared before the new one is stored.
                    if(v_selected != null){
                        v_selected.setClickable(true);
                        if(tv_month_text_selected != null){
                            tv_month_text_selected.setTextColor(getResources().getColor(R.color.text_black2d2d2d));
                        }
                        v_selected.findViewById(R.id.v_month_bottom).setVisibility(View.GONE);
                    }
                    v_selected = view;
                    tv_month_text_selected = (TextView) v_selected.findViewById(R.id.tv_month_text);

                    // Only month_select changes, so the request stays within the currently
                    // selected year.
                    getDate();
                }
            });
            ll_select_month1.addView(item);
        }
        viewList.add(view1);

        View view2 = getLayoutInflater().inflate(R.layout.select_month_page,null);
        LinearLayout ll_select_month2 = (LinearLayout) view2.findViewById(R.id.ll_select_month);
        for(int i = 0;i < 6;i++){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight =1;
            View item = getLayoutInflater().inflate(R.layout.select_month_item,null);
            // The second page pads only 7, 8 and 9 ("07月" to "09月") and labels the rest "10月" to
            // "12月".
            if((i+7) > 9){
                ((TextView)item.findViewById(R.id.tv_month_text)).setText((i+7)+"月");
            }else{
                ((TextView)item.findViewById(R.id.tv_month_text)).setText("0"+(i+7)+"月");
            }
            item.setLayoutParams(lp);
            // The selection logic is the same as on the first page.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setClickable(false);
                    TextView tv_month_text = (TextView) view.findViewById(R.id.tv_month_text);
                    String str = tv_month_text.getText().toString();
                    str = str.substring(0,str.length()-1);
                    if(str.substring(0,1).equals("0")){
                        str = str.substring(1,str.length());
                    }
                    month_select = Integer.parseInt(str);
                    tv_month_text.setTextColor(getResources().getColor(R.color.main_green));
                    view.findViewById(R.id.v_month_bottom).setVisibility(View.VISIBLE);
                    if(v_selected != null){
                        v_selected.setClickable(true);
                        if(tv_month_text_selected != null){
                            tv_month_text_selected.setTextColor(getResources().getColor(R.color.text_black2d2d2d));
                        }
                        v_selected.findViewById(R.id.v_month_bottom).setVisibility(View.GONE);
                    }
                    v_selected = view;
                    tv_month_text_selected = (TextView) v_selected.findViewById(R.id.tv_month_text);
                    getDate();
                }
            });
            ll_select_month2.addView(item);
        }
        viewList.add(view2);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1: March gives 3. Current and selected values
        // start equal, so the first request is for the current month and isNow is true.
        month_now = month_select = calendar.get(Calendar.MONTH)+1;
        year_now = year_select = calendar.get(Calendar.YEAR);
        ((TextView) findViewById(R.id.tv_year)).setText(year_select+"年");
        SeletMonthViewPagerAdapter selectMonthViewPagerAdapter = new SeletMonthViewPagerAdapter(viewList,month_select);
        vp_select_month.setAdapter(selectMonthViewPagerAdapter);

        // Months 7 to 12 sit on the second page at index month minus 7 (September gives 2); months
        // 1 to 6 sit on the first page at index month minus 1.
        if(month_select > 6){
            View view = ll_select_month2.getChildAt(month_select - 7);
            v_selected = view.findViewById(R.id.v_month_bottom);
            tv_month_text_selected = (TextView) view.findViewById(R.id.tv_month_text);
            if(tv_month_text_selected != null){
                tv_month_text_selected.setTextColor(getResources().getColor(R.color.main_green));
            }
            vp_select_month.setCurrentItem(1);
        }else{
            View view = ll_select_month1.getChildAt(month_select - 1);
            tv_month_text_selected = (TextView) view.findViewById(R.id.tv_month_text);
            if(tv_month_text_selected != null){
                tv_month_text_selected.setTextColor(getResources().getColor(R.color.main_green));
            }
            v_selected = view.findViewById(R.id.v_month_bottom);
            vp_select_month.setCurrentItem(0);
        }

        // mode 5: year-only picker
        picker = new DatePicker(this, 5);
        picker.setTextSize(14);
        picker.setGravity(Gravity.TOP);
        picker.setSelectedItem(year_select);
        picker.setCanLoop(true);
        picker.setSelectedTextColor(getResources().getColor(R.color.main_green));
        picker.setWheelModeEnable(false);
        picker.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147f, getResources().getDisplayMetrics()));
        picker.setTopPadding(15);
        picker.setLineColor(getResources().getColor(R.color.main_green));
        // Years outside 2018 to 2050 cannot be picked.
        picker.setRangeStart(2018);
        picker.setRangeEnd(2050);
        picker.setWeightEnable(true);
        picker.setTopLineVisible(false);

        picker.setLabel("年","","日");
        LineConfig config = new LineConfig();
        config.setThick(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()));
        picker.setLineConfig(config);
        // A pick changes only the year and keeps month_select, so picking 2019 while month 9 is
        // selected requests "2019-09".
        picker.setOnDateTimePickListener(new DateTimePicker.OnYearPickListener() {
            @Override
            public void onDateTimePicked(String year) {
                ((TextView) findViewById(R.id.tv_year)).setText(year+"年");
                year_select = Integer.parseInt(year);
                getDate();
            }
        });
        picker.setSelectedItem(year_select);

    }
}
