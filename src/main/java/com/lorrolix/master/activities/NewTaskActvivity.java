/*
 * Runs a form that creates a new service task or edits an existing one, as set by the "type" extra
 * ("change" edits, anything else creates), and posts it as JSON through MyRetrofit. onCreate reads
 * "type" and calls init(), which builds the start and end date-time pickers and binds the shared
 * rows; onCreate then fills fields from the intent for "change" or "discover". The service's unit
 * text sets unitFlag, which decides which input row (end time, count or area) is shown and how
 * submitTask works out jAmount. Picking a start time rebuilds the end picker so its earliest
 * choice is the start plus the service's minimum hours. Services chosen in SelectServiceActivity
 * (request 0) and menus edited in MenuActivity (request 1) come back through onActivityResult, and
 * submitTask validates, builds the body, sends it and opens PackageActivity on status 0.
 */
package com.lorrolix.master.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.picker.DateTimePicker;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.Menu;
import com.lorrolix.master.listener.ValidCharacterListener;
import com.nex3z.flowlayout.FlowLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so one onClick switch on the view id handles the service, time,
 * menu, back, submit and counter controls, all sharing state through the fields below.
 */
public class NewTaskActvivity extends BaseActivity implements View.OnClickListener {

    /**
     * Empty means no service is chosen yet; onClick and submitTask test for that, and the value
     * "102" turns on the menu rows.
     */
    String serviceId = "";

    /**
     * picker chooses the start time; its listener writes startTime and clears any end time already
     * chosen.
     */
    DateTimePicker picker;
    /**
     * mpicker chooses the end time and is replaced by a new instance whenever a start is set for
     * an hourly unit with cLevel 0, so its lower bound follows the start.
     */
    DateTimePicker mpicker;

    FlowLayout fl_main;
    FlowLayout fl_dish;
    FlowLayout fl_soup;

    /**
     * almsm is shown in fl_main, almsd in fl_dish and almss in fl_soup; chips are added in list
     * order, so child index i of each FlowLayout matches list index i, which the delete handlers
     * rely on.
     */
    ArrayList<Menu> almsm = new ArrayList<>();
    ArrayList<Menu> almss = new ArrayList<>();
    ArrayList<Menu> almsd = new ArrayList<>();

    String name;
    String sname = "";
    int sParent;
    int sParentId = -1;
    String sUnit = "";
    /**
     * Price parsed from the "price" extra or result; a negative value shows the negotiated-price
     * text instead of a number.
     */
    double sPrice = 0;
    /**
     * Set only in change mode, where it is formatted to two decimals for the cost row.
     */
    double sUnitPrice;
    /**
     * Quantity sent as jAmount; in change mode it starts as the intent's jAmount and stays so if
     * unitFlag remains 0.
     */
    double amount;
    /**
     * Minimum service length in hours, converted to minutes to offset the end picker and compared
     * with the computed hours in submitTask.
     */
    double sMin = 0;

    /**
     * Both times are stored as "year-month-day hour:minute:00"; an empty string means not chosen
     * yet.
     */
    String startTime = "";
    String endTime="";
    String type="";
    String note="";
    /**
     * Used only as jId in the change request body.
     */
    int jobId=-1;

    RelativeLayout rl_price;
    RelativeLayout rl_area;
    RelativeLayout rl_time_end;
    RelativeLayout rl_count;

    TextView tv_count;
    TextView tv_submit;
    TextView tv_cost;
    TextView tv_unit;

    EditText et_area;

    int unitFlag=0;//0无、1小时、2个、3平、4次


    /**
     * type is read before init() because init branches on it, and init binds rl_time_end, rl_area,
     * rl_count, rl_price, tv_count, tv_cost, tv_unit and et_area, which the code below uses; the
     * price row stays hidden until a service is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        type = getIntent().getStringExtra("type");

        init();

        fl_main = findViewById(R.id.fl_main);
        fl_dish = findViewById(R.id.fl_dish);
        fl_soup = findViewById(R.id.fl_soup);

        rl_price.setVisibility(View.GONE);

        EditText et_note=findViewById(R.id.et_note);
        new ValidCharacterListener().setEditText(et_note);

        //修改
        if (type.equals("change")){

            // Change mode takes every value from typed extras; missing ints fall back to -1 and
            // missing doubles to 0.
            jobId = getIntent().getIntExtra("jobId",-1);
            serviceId = getIntent().getStringExtra("id");
            amount = getIntent().getDoubleExtra("jAmount",0);
            sParent = getIntent().getIntExtra("sParent",-1);
            sUnitPrice = getIntent().getDoubleExtra("sUnitPrice",0);
            sUnit = getIntent().getStringExtra("jUnit");
            name=getIntent().getStringExtra("sName");
            TextView tv_service_type = (TextView) findViewById(R.id.tv_service_type);
            tv_service_type.setText(name);
            sname = getIntent().getStringExtra("sParentName");

            startTime = getIntent().getStringExtra("startTime");
            TextView tv_service_time = (TextView) findViewById(R.id.tv_service_time);
            // Replacing 年 and 月 with "-" and dropping 日 turns text of the form yyyy年M月d日 HH:mm
            // into yyyy-M-d HH:mm for display, and the appended ":00" matches what the picker
            // listeners write and what submitTask parses.
            startTime=startTime.replace("年","-");
            startTime=startTime.replace("月","-");
            startTime=startTime.replace("日","");
            tv_service_time.setText(startTime);
            startTime=startTime+":00";

            endTime = getIntent().getStringExtra("endTime");
            TextView tv_service_time_end = (TextView) findViewById(R.id.tv_service_time_end);
            endTime=endTime.replace("年","-");
            endTime=endTime.replace("月","-");
            endTime=endTime.replace("日","");
            tv_service_time_end.setText(endTime);
            tv_service_time_end.setVisibility(View.VISIBLE);
            // Seconds are appended only to a non-empty end, so a blank end stays blank and
            // submitTask's empty check still catches it.
            if (!TextUtils.isEmpty(endTime)){
                endTime=endTime+":00";
            }

            // Unit text is tested in the order 时, 个, 平, 次 and the first match wins; with no match
            // unitFlag stays 0 and all three optional rows stay hidden as init left them. The
            // end-time row shows only for the hourly unit with cLevel 0.
            if (sUnit.contains("时")){
                unitFlag=1;
                if (MyApplication.cLevel == 0){
                    rl_time_end.setVisibility(View.VISIBLE);
                }else{
                    rl_time_end.setVisibility(View.GONE);
                }
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.GONE);
            }else if(sUnit.contains("个")){
                unitFlag=2;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.VISIBLE);
                // The count row is prefilled with the old amount cut to an int, so 3.0 shows "3";
                // the area row below does the same.
                tv_count.setText(""+(int)amount);
            }else if (sUnit.contains("平")){
                unitFlag=3;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.VISIBLE);
                rl_count.setVisibility(View.GONE);
                et_area.setText(""+(int)amount);
            }else if (sUnit.contains("次")){
                unitFlag=4;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.GONE);
            }

            note=getIntent().getStringExtra("note");
            sMin = getIntent().getDoubleExtra("sMin",0);

            // The start here comes from the intent rather than from picker, so the start-picker
            // listener never ran; this block rebuilds mpicker the same way so its lower bound is
            // start plus the minimum length.
            if (unitFlag==1){
                if (MyApplication.cLevel == 0) {
                    try {
                        Log.i("ymdhm min" ,""+sMin);
                        // Minimum length in whole minutes, truncated; sMin 1.5 gives 90.
                        int c = (int)(sMin*60);
                        Log.i("ymdhm c" ,""+c);

                        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        // Dropping the last three characters removes the ":00" added above so the
                        // text fits "yyyy-MM-dd HH:mm"; a parse failure goes to the catch and
                        // leaves init's mpicker in place.
                        Date date=simpleDateFormat.parse(startTime.substring(0,startTime.length()-3));
                        // Earliest allowed end in milliseconds; a start of 14:00 with c of 90
                        // gives 15:30.
                        long d =  date.getTime()+c*60*1000;
                        Date de = new Date(d);

                        Log.i("ymdhm date change",startTime.substring(0,startTime.length()-3));
                        Log.i("ymdhm d change",""+d);
                        Log.i("ymdhm de change",de.toString());
                        Log.i("ymdhm date change",de.getYear()+"-"+de.getMonth()+"-"+de.getDay()+"-"+de.getHours()+"-"+de.getMinutes());

                        mpicker = new DateTimePicker(NewTaskActvivity.this, 0);
                        mpicker.setTextSize(14);
                        mpicker.setGravity(Gravity.BOTTOM);
                        LineConfig config = new LineConfig();
                        config.setThick(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));// 线粗细

                        mpicker.setCanLoop(true);

                        mpicker.setSelectedTextColor(getResources().getColor(R.color.main_green));                                                // 中间项颜色

                        mpicker.setWheelModeEnable(false);
                        mpicker.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147, getResources().getDisplayMetrics()));
                        mpicker.setTopPadding(15);
                        mpicker.setLineColor(getResources().getColor(R.color.main_green));                            //分隔线颜色
                        // Date's old getters count years from 1900 and months from 0, hence +1900
                        // and +1; getDate returns the day of the month.
                        mpicker.setDateRangeStart(de.getYear()+1900, de.getMonth()+1, de.getDate());
                        mpicker.setTimeRangeStart(de.getHours(), de.getMinutes());
                        mpicker.setDateRangeEnd(Calendar.getInstance().get(Calendar.YEAR) + 1, 12, 31);
                        mpicker.setTimeRangeEnd(23, 59);
                        mpicker.setWeightEnable(true);
                        mpicker.setTopLineVisible(false);
                        mpicker.setLineConfig(config);
                        // Writes only endTime and its label; the start is left as it is.
                        mpicker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                            @Override
                            public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                                TextView tv_service_time_end = (TextView) findViewById(R.id.tv_service_time_end);
                                tv_service_time_end.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
                                endTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":00";
                            }
                        });
                        // Opens the wheel on the earliest allowed end.
                        mpicker.setSelectedItem(de.getYear()+1900, de.getMonth()+1, de.getDate(), de.getHours(), de.getMinutes());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            et_note.setText(note);

            //数据更新
            ArrayList<Menu> almmain=(ArrayList<Menu>)getIntent().getSerializableExtra("almmain");
            // The three dish extras are merged into almsd in the order l, h, j; the field lists
            // are cleared first so they hold exactly the intent's contents.
            ArrayList<Menu> almdishh=(ArrayList<Menu>)getIntent().getSerializableExtra("almdishh");
            ArrayList<Menu> almdishj=(ArrayList<Menu>)getIntent().getSerializableExtra("almdishj");
            ArrayList<Menu> almdishl=(ArrayList<Menu>)getIntent().getSerializableExtra("almdishl");
            ArrayList<Menu> almsoup=(ArrayList<Menu>)getIntent().getSerializableExtra("almsoup");
            almsm.clear();
            almsd.clear();
            almss.clear();
            almsm.addAll(almmain);
            almsd.addAll(almdishl);
            almsd.addAll(almdishh);
            almsd.addAll(almdishj);
            almss.addAll(almsoup);

            // Menu rows and chips are built only for service "102"; other services hide both menu
            // views.
            if (serviceId.equals("102")){//烹饪

                RelativeLayout rlm = (RelativeLayout) findViewById(R.id.rl_menu);
                rlm.setVisibility(View.VISIBLE);

                LinearLayout llmc = (LinearLayout) findViewById(R.id.ll_menu_check);
                llmc.setVisibility(View.VISIBLE);

                RelativeLayout rl_dish = (RelativeLayout) findViewById(R.id.rl_dish);
                // Each section is shown only when its list has entries.
                if (almsd.size()>0){
                    rl_dish.setVisibility(View.VISIBLE);
                    fl_dish = findViewById(R.id.fl_dish);
                    for (int i=0;i<almsd.size();i++){
                        Menu menu = almsd.get(i);
                        // Chips are inflated with no parent and added in list order, keeping child
                        // index and list index the same.
                        final View v = getLayoutInflater().inflate(R.layout.menu_item_with_delete,null);
                        TextView textView = v.findViewById(R.id.tv_name);
                        textView.setText(menu.getmName());
                        ImageView imageView = v.findViewById(R.id.iv_delete);
                        // Disables the tapped icon, reads the chip's name, then removes the first
                        // list entry whose name is equal together with the FlowLayout child at the
                        // same index; with two entries of the same name the first one goes. The
                        // section stays visible after its last chip is removed.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setClickable(false);
                                View view = (View)v.getParent();
                                String s = ((TextView)view.findViewById(R.id.tv_name)).getText().toString();
                                for (int i=0;i<almsd.size();i++){
                                    String m = almsd.get(i).getmName();
                                    Log.i("mydelete",m+":"+s);
                                    if (s.equals(m)){
                                        fl_dish.removeViewAt(i);
                                        almsd.remove(i);
                                        Log.i("mydelete","delete");
                                        break;
                                    }
                                }
                            }
                        });
                        fl_dish.addView(v);
                    }
                }else{
                    rl_dish.setVisibility(View.GONE);
                }
                // Same build and delete rule as the dish chips, applied to almsm and fl_main.
                RelativeLayout rl_main = (RelativeLayout) findViewById(R.id.rl_main);
                if (almsm.size()>0){
                    rl_main.setVisibility(View.VISIBLE);
                    fl_main = findViewById(R.id.fl_main);
                    for (int i=0;i<almsm.size();i++){
                        Menu menu = almsm.get(i);
                        final View v = getLayoutInflater().inflate(R.layout.menu_item_with_delete,null);
                        TextView textView = v.findViewById(R.id.tv_name);
                        textView.setText(menu.getmName());
                        ImageView imageView = v.findViewById(R.id.iv_delete);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setClickable(false);
                                View view = (View)v.getParent();
                                String s = ((TextView)view.findViewById(R.id.tv_name)).getText().toString();
                                for (int i=0;i<almsm.size();i++){
                                    String m = almsm.get(i).getmName();
                                    Log.i("mydelete",m+":"+s);
                                    if (s.equals(m)){
                                        fl_main.removeViewAt(i);
                                        almsm.remove(i);
                                        Log.i("mydelete","delete");
                                        break;
                                    }
                                }
                            }
                        });
                        fl_main.addView(v);
                    }
                }else{
                    rl_main.setVisibility(View.GONE);
                }

                // Same build and delete rule, applied to almss and fl_soup.
                RelativeLayout rl_soup = (RelativeLayout) findViewById(R.id.rl_soup);
                if (almss.size()>0){
                    rl_soup.setVisibility(View.VISIBLE);
                    fl_soup = findViewById(R.id.fl_soup);
                    for (int i=0;i<almss.size();i++){
                        Menu menu = almss.get(i);
                        final View v = getLayoutInflater().inflate(R.layout.menu_item_with_delete,null);
                        TextView textView = v.findViewById(R.id.tv_name);
                        textView.setText(menu.getmName());
                        ImageView imageView = v.findViewById(R.id.iv_delete);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setClickable(false);
                                View view = (View)v.getParent();
                                String s = ((TextView)view.findViewById(R.id.tv_name)).getText().toString();
                                for (int i=0;i<almss.size();i++){
                                    String m = almss.get(i).getmName();
                                    Log.i("mydelete",m+":"+s);
                                    if (s.equals(m)){
                                        fl_soup.removeViewAt(i);
                                        almss.remove(i);
                                        Log.i("mydelete","delete");
                                        break;
                                    }
                                }
                            }
                        });
                        fl_soup.addView(v);
                    }
                }else{
                    rl_soup.setVisibility(View.GONE);
                }

            }else{
                RelativeLayout rlm = (RelativeLayout) findViewById(R.id.rl_menu);
                rlm.setVisibility(View.GONE);
                LinearLayout llmc = (LinearLayout) findViewById(R.id.ll_menu_check);
                llmc.setVisibility(View.GONE);
            }

            // "#####0.00" always gives two decimals, so 35 shows "35.00"; a negative price such as
            // -1 becomes "-1.00", whose "-" selects the negotiated-price text and a blank unit.
            String cost = new DecimalFormat("#####0.00").format(sUnitPrice);
            if (cost.contains("-")){
                tv_cost.setText("价格商议");
                tv_unit.setText("");
            }else{
                tv_cost.setText(cost);
                tv_unit.setText(sUnit);
            }

            rl_price.setVisibility(View.VISIBLE);
        }else if(type.equals("discover")){
            Intent intent = getIntent();
            serviceId = intent.getStringExtra("id");
            // In this branch sParent, price and sMin arrive as strings and are parsed, unlike the
            // change branch, which reads typed extras.
            sParent = Integer.parseInt(intent.getStringExtra("sParent"));
            name = intent.getStringExtra("name");
            sname = intent.getStringExtra("sname");
            Log.i("muservicececece",sname);
            sUnit = intent.getStringExtra("sUnit");

            // Same unit rules as the change branch, with no prefilled count or area.
            if (sUnit.contains("时")){
                unitFlag=1;
                if (MyApplication.cLevel == 0){
                    rl_time_end.setVisibility(View.VISIBLE);
                }else{
                    rl_time_end.setVisibility(View.GONE);
                }
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.GONE);
            }else if(sUnit.contains("个")){
                unitFlag=2;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.VISIBLE);
            }else if (sUnit.contains("平")){
                unitFlag=3;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.VISIBLE);
                rl_count.setVisibility(View.GONE);
            }else if (sUnit.contains("次")){
                unitFlag=4;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.GONE);
            }

            sPrice = Double.parseDouble(intent.getStringExtra("price"));
            sMin = Double.parseDouble(intent.getStringExtra("sMin"));

            TextView tv_service_type = (TextView) findViewById(R.id.tv_service_type);

            // A non-negative price is shown as the raw double, so 50 shows "50.0", not the
            // two-decimal form used in change mode.
            if (sPrice<0){
                tv_cost.setText("价格商议");
                tv_unit.setText("");
            }else{
                tv_cost.setText(""+sPrice);
                tv_unit.setText(sUnit);
            }
            rl_price.setVisibility(View.VISIBLE);
            tv_service_type.setText(name);

            // The menu rows show only for service "102"; no chips are built here because the lists
            // start empty.
            RelativeLayout rlm = (RelativeLayout) findViewById(R.id.rl_menu);
            LinearLayout llmc = (LinearLayout) findViewById(R.id.ll_menu_check);
            if (serviceId.equals("102")){
                rlm.setVisibility(View.VISIBLE);
                llmc.setVisibility(View.VISIBLE);
            }else{
                rlm.setVisibility(View.GONE);
                llmc.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The cases are matched by view id, so each clickable view needs one of these ids to have
        // any effect.
        switch (v.getId()){
            // In change mode the service is locked; otherwise the selection screen opens with
            // request code 0, handled in onActivityResult.
            case R.id.rl_service:
                if (type.equals("change")){
                    Toast.makeText(NewTaskActvivity.this,"服务项目不可修改",Toast.LENGTH_SHORT).show();
                }else {
                    startActivityForResult(new Intent(this, SelectServiceActivity.class), 0);
                }
                break;
            case R.id.rl_time:
                if (type.equals("change")){
                    picker.show();
                }else{
                    // In create mode a service must be chosen first, because the start listener
                    // uses unitFlag and sMin, which come from the service.
                    if (serviceId.equals("")) {
                        Toast.makeText(NewTaskActvivity.this, "请先选择服务项目", Toast.LENGTH_SHORT).show();
                    } else {
                        picker.show();
                    }
                }
                break;
            case R.id.rl_time_end:
                if (type.equals("change")){
                    // The end picker needs a start, since its lower bound is derived from it;
                    // change mode skips the service check because the service came from the
                    // intent.
                    if (startTime.isEmpty()) {
                        Toast.makeText(NewTaskActvivity.this, "请先选择期望开始时间", Toast.LENGTH_SHORT).show();
                    }else {
                        mpicker.show();
                    }
                }else{
                    if (serviceId.equals("")) {
                        Toast.makeText(NewTaskActvivity.this, "请先选择服务项目", Toast.LENGTH_SHORT).show();
                    }else{
                        if (startTime.isEmpty()) {
                            Toast.makeText(NewTaskActvivity.this, "请先选择期望开始时间", Toast.LENGTH_SHORT).show();
                        }else {
                            mpicker.show();
                        }
                    }
                }
                break;
            case R.id.rl_menu:
                // Passes the current lists; the edited lists come back under request code 1.
                Intent intent = new Intent(NewTaskActvivity.this,MenuActivity.class);
                intent.putExtra("almsm",almsm);
                intent.putExtra("almsd",almsd);
                intent.putExtra("almss",almss);
                startActivityForResult(intent,1);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                // With no fAddress and cLevel 0 the settings screen opens instead of submitting,
                // and the user must tap submit again after returning.
                if (TextUtils.isEmpty(MyApplication.fAddress)&&MyApplication.cLevel==0){
                    startActivity(new Intent(NewTaskActvivity.this, SettingActivity.class));
                }else{
                    submitTask();
                }
                break;
            case R.id.iv_plus:
                // The count is kept between 1 and 99; tv_count must hold integer text, from the
                // layout or the change-mode prefill.
                int count = Integer.parseInt(tv_count.getText().toString());
                if (count!=99){
                    tv_count.setText(""+(count+1));
                }
                break;
            case R.id.iv_minus:
                int cou = Integer.parseInt(tv_count.getText().toString());
                if (cou!=1){
                    tv_count.setText(""+(cou-1));
                }
                break;
        }
    }

    /**
     * Handles only RESULT_OK for request 0 (service chosen) and request 1 (menu edited); other
     * results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK&&requestCode==0){
            // Same unit, price and menu-row handling as the discover branch, but sParent arrives
            // as an int defaulting to 0 and the minimum length uses the key "min".
            Intent intent = data;
            serviceId = intent.getStringExtra("id");
            sParent = intent.getIntExtra("sParent",0);
            name = intent.getStringExtra("name");
            sname = intent.getStringExtra("sname");
            Log.i("muservicececece",sname);
            sUnit = intent.getStringExtra("sUnit");

            if (sUnit.contains("时")){
                unitFlag=1;
                if (MyApplication.cLevel == 0){
                    rl_time_end.setVisibility(View.VISIBLE);
                }else{
                    rl_time_end.setVisibility(View.GONE);
                }
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.GONE);
            }else if(sUnit.contains("个")){
                unitFlag=2;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.VISIBLE);
            }else if (sUnit.contains("平")){
                unitFlag=3;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.VISIBLE);
                rl_count.setVisibility(View.GONE);
            }else if (sUnit.contains("次")){
                unitFlag=4;
                rl_time_end.setVisibility(View.GONE);
                rl_area.setVisibility(View.GONE);
                rl_count.setVisibility(View.GONE);
            }

            sPrice = Double.parseDouble(intent.getStringExtra("price"));
            // Logs the old minimum before it is overwritten, then the new one.
            Log.i("ymdhm bback" ,""+sMin);
            sMin = Double.parseDouble(intent.getStringExtra("min"));
            Log.i("ymdhm back" ,""+sMin);

            TextView tv_service_type = (TextView) findViewById(R.id.tv_service_type);

            if (sPrice<0){
                tv_cost.setText("价格商议");
                tv_unit.setText("");
            }else{
                tv_cost.setText(""+sPrice);
                tv_unit.setText(sUnit);
            }
            rl_price.setVisibility(View.VISIBLE);

            tv_service_type.setText(name);

            RelativeLayout rlm = (RelativeLayout) findViewById(R.id.rl_menu);
            LinearLayout llmc = (LinearLayout) findViewById(R.id.ll_menu_check);
            if (serviceId.equals("102")){
                rlm.setVisibility(View.VISIBLE);
                llmc.setVisibility(View.VISIBLE);
            }else{
                rlm.setVisibility(View.GONE);
                llmc.setVisibility(View.GONE);
            }

            // Start and end are cleared because the new service may have a different unit and
            // minimum length; picking the start again rebuilds mpicker from the new sMin when
            // unitFlag is 1 and cLevel is 0.
            TextView tv_service_time = (TextView) findViewById(R.id.tv_service_time);
            tv_service_time.setText("");
            startTime = "";

            TextView time_end = (TextView) findViewById(R.id.tv_service_time_end);
            time_end.setText("");
            endTime = "";
        }else if(resultCode == RESULT_OK && requestCode == 1){
            // The fields are replaced with the returned lists, and the delete handlers read these
            // fields at tap time, so they act on the new lists.
            almsd=(ArrayList<Menu>)data.getSerializableExtra("almsd");
            almsm=(ArrayList<Menu>)data.getSerializableExtra("almsm");
            almss=(ArrayList<Menu>)data.getSerializableExtra("almss");

            RelativeLayout rl_dish = (RelativeLayout) findViewById(R.id.rl_dish);
            if (almsd.size()>0){
                rl_dish.setVisibility(View.VISIBLE);
                // Old chips are removed before rebuilding so chips from onCreate or an earlier
                // result are not shown twice.
                fl_dish.removeAllViews();
                for (int i=0;i<almsd.size();i++){
                    Menu menu = almsd.get(i);
                    final View v = getLayoutInflater().inflate(R.layout.menu_item_with_delete,null);
                    TextView textView = v.findViewById(R.id.tv_name);
                    textView.setText(menu.getmName());
                    ImageView imageView = v.findViewById(R.id.iv_delete);
                    // Same delete rule as in onCreate, applied to the replaced list.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setClickable(false);
                            View view = (View)v.getParent();
                            String s = ((TextView)view.findViewById(R.id.tv_name)).getText().toString();
                            for (int i=0;i<almsd.size();i++){
                                String m = almsd.get(i).getmName();
                                Log.i("mydelete",m+":"+s);
                                if (s.equals(m)){
                                    fl_dish.removeViewAt(i);
                                    almsd.remove(i);
                                    Log.i("mydelete","delete");
                                    break;
                                }
                            }
                        }
                    });
                    fl_dish.addView(v);
                }
            }else{
                rl_dish.setVisibility(View.GONE);
            }
            RelativeLayout rl_main = (RelativeLayout) findViewById(R.id.rl_main);
            if (almsm.size()>0){
                rl_main.setVisibility(View.VISIBLE);
                fl_main.removeAllViews();
                for (int i=0;i<almsm.size();i++){
                    Menu menu = almsm.get(i);
                    final View v = getLayoutInflater().inflate(R.layout.menu_item_with_delete,null);
                    TextView textView = v.findViewById(R.id.tv_name);
                    textView.setText(menu.getmName());
                    ImageView imageView = v.findViewById(R.id.iv_delete);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setClickable(false);
                            View view = (View)v.getParent();
                            String s = ((TextView)view.findViewById(R.id.tv_name)).getText().toString();
                            for (int i=0;i<almsm.size();i++){
                                String m = almsm.get(i).getmName();
                                Log.i("mydelete",m+":"+s);
                                if (s.equals(m)){
                                    fl_main.removeViewAt(i);
                                    almsm.remove(i);
                                    Log.i("mydelete","delete");
                                    break;
                                }
                            }
                        }
                    });
                    fl_main.addView(v);
                }
            }else{
                rl_main.setVisibility(View.GONE);
            }

            RelativeLayout rl_soup = (RelativeLayout) findViewById(R.id.rl_soup);
            if (almss.size()>0){
                rl_soup.setVisibility(View.VISIBLE);
                fl_soup.removeAllViews();
                for (int i=0;i<almss.size();i++){
                    Menu menu = almss.get(i);
                    final View v = getLayoutInflater().inflate(R.layout.menu_item_with_delete,null);
                    TextView textView = v.findViewById(R.id.tv_name);
                    textView.setText(menu.getmName());
                    ImageView imageView = v.findViewById(R.id.iv_delete);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setClickable(false);
                            View view = (View)v.getParent();
                            String s = ((TextView)view.findViewById(R.id.tv_name)).getText().toString();
                            for (int i=0;i<almss.size();i++){
                                String m = almss.get(i).getmName();
                                Log.i("mydelete",m+":"+s);
                                if (s.equals(m)){
                                    fl_soup.removeViewAt(i);
                                    almss.remove(i);
                                    Log.i("mydelete","delete");
                                    break;
                                }
                            }
                        }
                    });
                    fl_soup.addView(v);
                }
            }else{
                rl_soup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works out the earliest start as now rounded forward to the next five-minute mark, carrying
     * into hour, day, month and year, and uses it as the lower bound of both pickers. It also
     * binds the optional rows and sets the title, so it must run after setContentView and after
     * type is set.
     */
    void init(){

        // In change mode sMin is read here as well, ahead of the start-picker setup below.
        if (type.equals("change")){
            sMin = getIntent().getDoubleExtra("sMin",0);
        }


        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // 向后取整到下一个5分钟刻度
        int m = 0;
        // Worked values: minute 23 gives 25, minute 20 gives 25, minute 25 gives 30, and minute 57
        // gives 60, which the next step carries.
        if (minute%10<5){
            m = (minute/10)*10+5;
        }else{
            m = (minute/10+1)*10;
        }
        // At 60 the minute becomes 0 and the hour moves on, so 10:57 becomes 11:00.
        if (m==60){
            m=0;
            hour = hour+1;
        }
        if (hour==24){
            hour=0;
            day=day+1;
        }
        // Day overflow is checked against the real month length, so 23:58 on the 30th of a 30-day
        // month becomes 00:00 on the 1st of the next month.
        if (day>getMonthDayCount(year,month)){
            day=1;
            month = month+1;
        }
        // December carries into January of the next year.
        if (month==13){
            month=1;
            year=year+1;
        }

        Log.i("ymdhm date",year+":"+month+":"+day+":"+hour+":"+m);

        // The start picker's bounds run from the rounded moment to 23:59 on the last day of next
        // year.
        picker=new DateTimePicker(this, 0);
        picker.setTextSize(14);
        picker.setGravity(Gravity.BOTTOM);
        picker.setCanLoop(true);
        //设置是否可循环滚动
        picker.setSelectedTextColor(getResources().getColor(R.color.main_green));
        //设置中间行文字颜色
        picker.setWheelModeEnable(false);

        picker.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147, getResources().getDisplayMetrics()));
        picker.setTopPadding(15);
        picker.setLineColor(getResources().getColor(R.color.main_green));


        picker.setDateRangeStart(year, month, day);
        picker.setTimeRangeStart(hour, m);
        // The upper bound is the end of next year, so it moves with the current date.
        picker.setDateRangeEnd(Calendar.getInstance().get(Calendar.YEAR) + 1, 12, 31);
        picker.setTimeRangeEnd(23, 59);
        picker.setWeightEnable(true);
        picker.setTopLineVisible(false);

        LineConfig config = new LineConfig();
        config.setThick(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        // 线粗细
        picker.setLineConfig(config);
        // On a start pick, stores startTime, clears endTime and its label because an earlier end
        // may now fall before the allowed minimum, and for the hourly unit with cLevel 0 rebuilds
        // mpicker from the new start.
        picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
            @Override
            public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                TextView tv_service_time = (TextView) findViewById(R.id.tv_service_time);
                tv_service_time.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
                startTime = year + "-" + month + "-" + day + " " + hour + ":" + minute+":00";
                endTime = "";
                TextView time_end = (TextView) findViewById(R.id.tv_service_time_end);
                time_end.setText("");

                if (unitFlag==1){
                    if (MyApplication.cLevel == 0) {
                        try {
                            Log.i("ymdhm min" ,""+sMin);
                            // Minutes are truncated to an int: sMin 0.75 gives 45, and sMin 1.01
                            // gives 60.
                            int c = (int)(sMin*60);
                            Log.i("ymdhm c" ,""+c);

                            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");

                            // The picked strings are joined into "yyyy-MM-dd HH:mm" text and
                            // parsed back to a Date so the minimum can be added in milliseconds.
                            Date date=simpleDateFormat.parse(year + "-" + month + "-" + day + " " + hour + ":" + minute);
                            // Earliest end: a start of 09:00 with c of 45 gives 09:45, which
                            // becomes the new picker's lower bound and preselected value.
                            long d =  date.getTime()+c*60*1000;
                            Date de = new Date(d);

                            Log.i("ymdhm date",year + "-" + month + "-" + day + " " + hour + ":" + minute);
                            Log.i("ymdhm d",""+d);
                            Log.i("ymdhm de",de.toString());
                            Log.i("ymdhm date",de.getYear()+"-"+de.getMonth()+"-"+de.getDay()+"-"+de.getHours()+"-"+de.getMinutes());


                            mpicker = new DateTimePicker(NewTaskActvivity.this, 0);
                            mpicker.setTextSize(14);
                            mpicker.setGravity(Gravity.BOTTOM);
                            LineConfig config = new LineConfig();
                            config.setThick(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));// 线粗细

                            mpicker.setCanLoop(true);

                            mpicker.setSelectedTextColor(getResources().getColor(R.color.main_green));                                                // 中间项颜色

                            mpicker.setWheelModeEnable(false);
                            mpicker.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147, getResources().getDisplayMetrics()));
                            mpicker.setTopPadding(15);
                            mpicker.setLineColor(getResources().getColor(R.color.main_green));                            //分隔线颜色
                            // +1900 and +1 turn Date's year and zero-based month into calendar
                            // values; getDate is the day of the month.
                            mpicker.setDateRangeStart(de.getYear() + 1900, de.getMonth() + 1, de.getDate());
                            mpicker.setTimeRangeStart(de.getHours(), de.getMinutes());
                            mpicker.setDateRangeEnd(Calendar.getInstance().get(Calendar.YEAR) + 1, 12, 31);
                            mpicker.setTimeRangeEnd(23, 59);
                            mpicker.setWeightEnable(true);
                            mpicker.setTopLineVisible(false);
                            mpicker.setLineConfig(config);
                            mpicker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                                @Override
                                public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                                    TextView tv_service_time_end = (TextView) findViewById(R.id.tv_service_time_end);
                                    tv_service_time_end.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
                                    endTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":00";
                                }
                            });
                            mpicker.setSelectedItem(de.getYear() + 1900, de.getMonth() + 1, de.getDate(), de.getHours(), de.getMinutes());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
        Log.i("eeeeeeeeeeee",year+":"+month+":"+day+":"+hour+":"+m);
        // Opens the start wheel on the rounded earliest moment.
        picker.setSelectedItem(year, month, day, hour, m);

        // Default end picker with the same bounds as the start picker; it is used until a start
        // pick or the change-mode setup replaces it.
        mpicker=new DateTimePicker(this, 0);
        mpicker.setTextSize(14);
        mpicker.setGravity(Gravity.BOTTOM);
        mpicker.setCanLoop(true);
        //设置是否可循环滚动
        mpicker.setSelectedTextColor(getResources().getColor(R.color.main_green));
        //设置中间行文字颜色
        mpicker.setWheelModeEnable(false);
        mpicker.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147, getResources().getDisplayMetrics()));
        mpicker.setTopPadding(15);
        mpicker.setLineColor(getResources().getColor(R.color.main_green));                            //分隔线颜色
        mpicker.setDateRangeStart(year, month, day);
        mpicker.setTimeRangeStart(hour, m);
        mpicker.setDateRangeEnd(Calendar.getInstance().get(Calendar.YEAR) + 1, 12, 31);
        mpicker.setTimeRangeEnd(23, 59);
        mpicker.setWeightEnable(true);
        mpicker.setTopLineVisible(false);
        // Reuses the LineConfig instance already given to picker.
        mpicker.setLineConfig(config);
        mpicker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
            @Override
            public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                TextView tv_service_time_end = (TextView) findViewById(R.id.tv_service_time_end);
                tv_service_time_end.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
                endTime = year + "-" + month + "-" + day + " " + hour + ":" + minute+ ":00";
            }
        });
        mpicker.setSelectedItem(year, month, day, hour, m);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // These rows and labels are read by onCreate and onActivityResult, which is why init must
        // run before either uses them.
        rl_time_end = (RelativeLayout) findViewById(R.id.rl_time_end);
        rl_area = (RelativeLayout) findViewById(R.id.rl_area);
        rl_price = (RelativeLayout) findViewById(R.id.rl_price);
        rl_count = (RelativeLayout) findViewById(R.id.rl_count);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_cost = (TextView) findViewById(R.id.tv_cost);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        et_area = (EditText) findViewById(R.id.et_area);

        // All optional rows start hidden; unit detection decides which reappear.
        rl_time_end.setVisibility(View.GONE);
        rl_area.setVisibility(View.GONE);
        rl_count.setVisibility(View.GONE);

        if (type.equals("change")){
            tv_title.setText("任务修改");
        }else{
            tv_title.setText("任务填写");
        }
    }

    /**
     * 判断该年,该月的天数
     *
     * @param year   年份
     * @param month  月份
     */
    public int getMonthDayCount(int year, int month) {
        // Sets day 1 of the month, then rolls the day back by one, which wraps to the month's last
        // day without changing month or year; April gives 30 and a leap-year February gives 29.
        // Setting day 1 first keeps a current day such as 31 from pushing the date into the next
        // month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1);
        int maxDay = calendar.get(Calendar.DAY_OF_MONTH);
        return maxDay;
    }

    /**
     * 提交任务
     */
    void submitTask(){
        // The button is disabled so a second tap cannot send again; each early return and each
        // callback path except success re-enables it, and success finishes the activity.
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_submit.setClickable(false);

        EditText et_note = (EditText) findViewById(R.id.et_note);

        // The return value is unused; the call comes before the static MyRetrofit.url is used
        // below.
        MyRetrofit.getInstance();

        String jobMenu="";
        // Menu entries are sent only when sParent is 3, otherwise jobMenu stays empty and the body
        // carries an empty array. Each entry reads like {"menuId":5,"jmFlag":"x"}, joined by
        // commas in the order main, dish, soup.
        if(sParent==3){
            for (int m=0;m<almsm.size();m++){
                String menuId = almsm.get(m).getMenuId()+"";
                jobMenu+="{\"menuId\":"+menuId+",\"jmFlag\":\""+almsm.get(m).getType()+"\"},";
            }
            for (int m=0;m<almsd.size();m++){
                String menuId = almsd.get(m).getMenuId()+"";
                jobMenu+="{\"menuId\":"+menuId+",\"jmFlag\":\""+almsd.get(m).getType()+"\"},";
            }
            for (int m=0;m<almss.size();m++){
                String menuId = almss.get(m).getMenuId()+"";
                jobMenu+="{\"menuId\":"+menuId+",\"jmFlag\":\""+almss.get(m).getType()+"\"},";
            }

            // Drops the trailing comma; with no entries the string stays empty.
            if (!TextUtils.isEmpty(jobMenu)){
                jobMenu = jobMenu.substring(0,jobMenu.length()-1);
            }
        }

        // The note is trimmed here and later wrapped by JSONObject.quote, which adds the
        // surrounding quotes and escapes quotes and backslashes.
        String jDescription = et_note.getText().toString().trim();
        // Checks run in this order: service (create mode only), start time, then the amount rule
        // for the unit.
        if (TextUtils.isEmpty(serviceId)&&!type.equals("change")){
            Toast.makeText(NewTaskActvivity.this,"请选择服务内容",Toast.LENGTH_SHORT).show();
            tv_submit.setClickable(true);
            return;
        }else if(TextUtils.isEmpty(startTime)){
            Toast.makeText(NewTaskActvivity.this,"请选择开始时间",Toast.LENGTH_SHORT).show();
            tv_submit.setClickable(true);
            return;
        }else if(unitFlag==1){
            // The end time is required only for cLevel 0; any other cLevel sends an amount of 0.
            if (TextUtils.isEmpty(endTime)&&(MyApplication.cLevel == 0)){
                Toast.makeText(NewTaskActvivity.this,"请选择结束时间",Toast.LENGTH_SHORT).show();
                tv_submit.setClickable(true);
                return;
            }else{
                if (MyApplication.cLevel!=0){
                    amount = 0;
                }else{
                    try {
                        //小时，按15分钟取整
                        SimpleDateFormat myformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Both times are parsed with seconds, matching the ":00" suffix every
                        // writer appends.
                        Date dBegin = myformat.parse(startTime);
                        Date dEnd = myformat.parse(endTime);
                        // Long division floors the span to whole quarter-hours, then dividing by 4
                        // gives hours: 09:00 to 11:40 is 9,600,000 ms, 10 quarters, 2.5 hours.
                        amount = (dEnd.getTime()-dBegin.getTime())/(15*60*1000L);
                        amount = amount/4;
                        Log.i("ymdhm ","amount="+amount+":sMin="+sMin);
                        // A length below the minimum is refused with a toast; sMin 3 against 2.5
                        // hours fails, while a parse failure re-enables the button and returns
                        // without a toast.
                        if (amount<sMin){
                            Toast.makeText(NewTaskActvivity.this,"服务时长最小为"+sMin+"小时",Toast.LENGTH_SHORT).show();
                            tv_submit.setClickable(true);
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        tv_submit.setClickable(true);
                        return;
                    }
                }
            }
        }else if(unitFlag==2){
            // The count row's text becomes the amount.
            amount = Double.parseDouble(tv_count.getText().toString());
        }else if(unitFlag==3){
            try {
                // Area must parse as a number and be at least 1; "0.5" is refused by the check and
                // "abc" by the catch, with the same toast.
                amount = Double.parseDouble(et_area.getText().toString());
                if (amount<1){
                    Toast.makeText(NewTaskActvivity.this,"请输入正确的面积",Toast.LENGTH_SHORT).show();
                    tv_submit.setClickable(true);
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(NewTaskActvivity.this,"请输入正确的面积",Toast.LENGTH_SHORT).show();
                tv_submit.setClickable(true);
                return;
            }
        }else if(unitFlag==4){
            // A per-visit unit always sends an amount of 1.
            amount = 1;
        }
        // With unitFlag 0 none of the branches above ran, so amount keeps its earlier value.
        String json="";
        // The change body carries jId and no family or service; the create body adds familyId,
        // cLevel and serviceId unquoted, so serviceId must be numeric text. Only jDescription goes
        // through JSONObject.quote; the times and sUnit are placed between literal quotes as they
        // are.
        if (type.equals("change")){
            json="{\"jId\": "+jobId+",\"roleId\":1,\"jStarttime\": \""+startTime+"\",\"jEndtime\":\""+endTime+"\"," +
                    "\"jDescription\": "+JSONObject.quote(jDescription)+",\"jobMenu\":["+jobMenu+"],\"jUnit\":\""+sUnit+"\",\"jAmount\":"+amount+"}";
        }else{
            json="{\"familyId\": "+MyApplication.familyId+",\"roleId\":1,\"cLevel\":"+MyApplication.cLevel+",\"serviceId\": "+serviceId+",\"jStarttime\": \""+startTime+"\",\"jEndtime\":\""+endTime+"\"," +
                    "\"jDescription\": "+JSONObject.quote(jDescription)+",\"jobMenu\":["+jobMenu+"],\"jUnit\":\""+sUnit+"\",\"jAmount\":"+amount+"}";
        }
        Log.i("mynewdata",json);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Call<ResponseBody> call;
        // Editing calls updataTask and creating calls newTask, with the same body shape apart from
        // the identifying fields.
        if (type.equals("change")){
            call = MyRetrofit.url.updataTask(requestBody);
        }else{
            call = MyRetrofit.url.newTask(requestBody);
        }

        // Retrofit on Android runs these callbacks on the main thread, so they can show toasts and
        // start activities directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    // For a non-2xx response body() is null, and the resulting exception lands in
                    // the catch below, which shows the connection-failed toast.
                    String str=response.body().string();
                    Log.i("submitTask",str);
                    JSONObject jsonObject= new JSONObject(str);
                    int status= jsonObject.optInt("status");
                    String msg= jsonObject.optString("msg");
                    // status 0 is success; any other status is handled by msg.
                    if(status==0){
                        String pic = jsonObject.optString("data");
                        Intent intent = new Intent(NewTaskActvivity.this,PackageActivity.class);
                        // Each ".jpg" in the returned data gets "_dt" before it, so "a/b.jpg"
                        // becomes "a/b_dt.jpg"; the value, blank or not, is passed to
                        // PackageActivity.
                        if (!TextUtils.isEmpty(pic)&&pic.contains(".jpg")){
                            pic = pic.replace(".jpg","_dt.jpg");
                        }
                        intent.putExtra("pic",pic);
                        startActivity(intent);
                        finish();
                    }else if(msg.equals("未登录")){
                        // For the 未登录 message the code sends the "unregist" broadcast, blanks the
                        // saved phone and password in "ph_pwd" and opens the login screen, leaving
                        // this screen open with the button enabled.
                        Intent intent1=new Intent();
                        intent1.setAction("unregist");
                        sendBroadcast(intent1);

                        SharedPreferences sp=getSharedPreferences("ph_pwd", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=sp.edit();
                        editor.putString("phone","");
                        editor.putString("password","");
                        editor.apply();

                        Intent intent=new Intent(NewTaskActvivity.this,LoginActivty.class);
                        startActivity(intent);
                        tv_submit.setClickable(true);
                    }else{
                        Toast.makeText(NewTaskActvivity.this,msg,Toast.LENGTH_SHORT).show();
                        tv_submit.setClickable(true);
                    }
                }catch (Exception e){
                    // Body read or JSON parse failures show the connection-failed toast and
                    // re-enable the button.
                    e.printStackTrace();
                    Toast.makeText(NewTaskActvivity.this,"连接失败",Toast.LENGTH_SHORT).show();
                    tv_submit.setClickable(true);
                }
            }

            // Called when no response arrives at all; the button is re-enabled so the user can
            // retry.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(NewTaskActvivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
                tv_submit.setClickable(true);
            }
        });
    }
}
