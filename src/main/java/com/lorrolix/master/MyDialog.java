/*
 * One Dialog whose layout is chosen in onCreate by the int type given to the constructor. Type 0
 * is a clickable task list, -1 an image ad, -2 a loading view and -3 a progress view; any other
 * value is a message with confirm and cancel buttons. Views are built only in onCreate, so
 * setText, setJobDetails and setMax must be called before show(), and setProcess only works once
 * the -3 layout exists. Most layouts take the screen width minus a fixed dp margin, with the
 * window pinned to the top and pushed down by part of the screen height.
 */
package com.lorrolix.master;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.lorrolix.master.activities.BannerDetailActivity;
import com.lorrolix.master.activities.TaskDetailActivity;
import com.lorrolix.master.bean.Banner;
import com.lorrolix.master.bean.JobDetail;
import com.lorrolix.master.bean.Menu;
import com.lorrolix.master.bean.ShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 自定义对话框
 * 实现项目内对话框的统一管理
 */
public class MyDialog extends Dialog {

    /**
     * Types 0, -2, -3 and the default cast this to Activity to get the display, so they need an
     * Activity. Type -1 needs only a Context.
     */
    private Context context;
    String msg;
    String adData;
    TextView tv_confirm;
    TextView tv_cancle;
    TextView tv_middle;
    TextView tv_progress;
    ImageView iv_pb;
    ImageView iv_pb_bg;
    /**
     * Starts as an empty list, so a type 0 dialog shown without setJobDetails has no rows.
     */
    ArrayList<JobDetail> aljd = new ArrayList<>();
    String confirm = "";//确定按钮文字
    String cancle = "";//取消按钮文字
    /**
     * Governs both outside touches and the back key for type -1 and the default layout. Type 0
     * always allows outside touch, and types -2 and -3 ignore this flag.
     */
    boolean outsideCancle = true;//点击外侧可否取消弹窗
    /*
     *弹窗类型：0、任务列表的弹窗；-1、广告弹窗
     *          -2、加载动画；-3、进度弹窗；1、主页信息与取消弹窗
     *          2、带有取消按钮和更多功能按钮的弹窗
     */
    int type = 1;
    /**
     * Divisor for the progress ratio in setProcess. Set it with setMax before any progress update.
     */
    int max = 0;
    int process = 0;//数值类型的进度

    View.OnClickListener confirmListener;
    View.OnClickListener cancleListener;

    public MyDialog(Context context, int type) {
        super(context, R.style.dialog_my);
        this.context = context;
        this.type = type;
    }

    public MyDialog(Context context, int type, String adData) {
        super(context, R.style.dialog_my);
        this.context = context;
        this.type = type;
        this.adData = adData;
    }

    public MyDialog(Context context, int type, String confirm, String cancle, View.OnClickListener confirmListener, View.OnClickListener cancleListener) {
        super(context, R.style.dialog_my);
        this.context = context;
        this.type = type;
        this.confirm = confirm;
        this.cancle = cancle;
        this.confirmListener = confirmListener;
        this.cancleListener = cancleListener;
    }

    public MyDialog(Context context, int type, String confirm, String cancle, View.OnClickListener confirmListener, View.OnClickListener cancleListener, boolean outsideCancle) {
        super(context, R.style.dialog_my);
        this.context = context;
        this.type = type;
        this.confirm = confirm;
        this.cancle = cancle;
        this.confirmListener = confirmListener;
        this.cancleListener = cancleListener;
        this.outsideCancle = outsideCancle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The second setGravity replaces the first, so the window sits at the top and p.y moves it
        // down.
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        //设置弹出框位置为顶部
        window.setGravity(Gravity.TOP);

        if(type == 0){
            setContentView(R.layout.dialog_task);
            /*
            *设置弹窗宽度，顶部位置
            * */
            Display d = ((Activity)context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // For example, on a 1080 px wide screen at density 3, 128 dp is 384 px, which leaves a
            // width of 696. y is one third of the screen height.
            p.width = d.getWidth() - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,128,context.getResources().getDisplayMetrics());
            p.y = d.getHeight()/3;
            getWindow().setAttributes(p);

            setCanceledOnTouchOutside(true);
            LinearLayout ll_tasks = (LinearLayout)findViewById(R.id.ll_tasks);
            for (int i = 0; i < aljd.size(); i++) {
                final JobDetail jd = aljd.get(i);
                View taskView = ((Activity)context).getLayoutInflater().inflate(R.layout.task_cell_in_dialog,null);
                TextView tv_cell_time = (TextView) taskView.findViewById(R.id.tv_cell_time);
                TextView tv_cell_detail = (TextView) taskView.findViewById(R.id.tv_cell_detail);

                String jStarttime = jd.getjStarttime();
                // Takes the hour and minute from a string ending in seconds, so "...12:34:56"
                // gives "12:34". A start time shorter than 8 characters throws. The end time is
                // trimmed only when it is exactly 19 characters long and is otherwise shown as it
                // is.
                jStarttime = jStarttime.substring(jStarttime.length()-8,jStarttime.length()-3);
                String jEndtime = jd.getjEndtime();
                if (jEndtime.length() == 19) {
                    jEndtime = jEndtime.substring(jEndtime.length()-8,jEndtime.length()-3);
                }
                // Level 0 shows a start–end range when an end time exists. Every other level shows
                // only the start time.
                if (MyApplication.cLevel == 0){
                    if (TextUtils.isEmpty(jEndtime)){
                        tv_cell_time.setText(jStarttime);
                    }else{
                        tv_cell_time.setText(jStarttime+" - "+jEndtime);
                    }
                }else{
                    tv_cell_time.setText(jStarttime);
                }

                String jDetail = "";
                // For this one parent service, the detail joins the menu names with "、", so two
                // menus become "A、B". If there are no menus, it falls back to the service name.
                if (jd.getServiceParentName().equals("买菜做饭")) {
                    ArrayList<Menu> jobMenu = jd.getJobMenu();
                    for (int j = 0; j < jobMenu.size(); j++) {
                        Menu menu = jobMenu.get(j);
                        if (j == 0) {
                            jDetail += menu.getmName();
                        } else {
                            jDetail += "、"+menu.getmName();
                        }
                    }
                    if (TextUtils.isEmpty(jDetail)){
                        tv_cell_detail.setText(jd.getServiceName());
                    }else{
                        tv_cell_detail.setText(jDetail);
                    }
                } else {
                    tv_cell_detail.setText(jd.getServiceName());
                }
                //每一行都设置点击监听，点击后跳转当前任务详情
                taskView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int jId = jd.getJobId();
                        Intent intent = new Intent(context, TaskDetailActivity.class);
                        intent.putExtra("jobId", jId);
                        context.startActivity(intent);
                    }
                });
                ll_tasks.addView(taskView);
            }

            ImageView iv_dismiss = (ImageView) findViewById(R.id.iv_dismiss);
            iv_dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

        }else if(type == -1){
            setContentView(R.layout.dialog_img);
            //设置弹框的宽高
            WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
            p.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,320,context.getResources().getDisplayMetrics());
            p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,365,context.getResources().getDisplayMetrics());
            p.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,110,context.getResources().getDisplayMetrics());
            getWindow().setAttributes(p);     //设置生效
            setCanceledOnTouchOutside(outsideCancle);
            setCancelable(outsideCancle);

            ImageView iv_cancle = (ImageView) findViewById(R.id.iv_cancle);
            iv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // adData must hold a "banner" object and a "pic" URL. If parsing fails or banner is
            // missing, the catch leaves the dialog with no image and only its close button.
            try {
                JSONObject jsonObject = new JSONObject(adData);
                JSONObject bannerOb = jsonObject.optJSONObject("banner");
                String bnPic = bannerOb.optString("bnPic");
                String bnName = bannerOb.optString("bnName");
                String bnUrl = bannerOb.optString("bnUrl");
                int bnGroup  = bannerOb.optInt("bnGroup");
                // shareList stays null when the banner has no shareList array.
                List<ShareInfo> shareList = null;
                JSONArray shareListJA = bannerOb.optJSONArray("shareList");
                if (shareListJA != null){
                    shareList = JSON.parseArray(shareListJA.toString(),ShareInfo.class);
                }
                final Banner b = new Banner(bnPic,bnName,bnUrl,bnGroup,shareList);

                String pic = jsonObject.optString("pic");
                Log.i("mypic",pic);
                final ImageView iv_pic = (ImageView) findViewById(R.id.iv_pic);
                // Glide loads the picture asynchronously, so the dialog can appear before the
                // image does.
                Glide.with(context).load(pic).into(iv_pic);

                iv_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the banner detail screen starts.
                        dismiss();

                        Intent intent = new Intent(context, BannerDetailActivity.class);
                        intent.putExtra("banner", b);
                        context.startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (type == -2) {
            // The loading view cannot be dismissed by touch or the back key, so the caller must
            // call dismiss itself.
            setContentView(R.layout.dialog_loading);
            Display d = ((Activity)context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.width = d.getWidth() - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,104,context.getResources().getDisplayMetrics());
            p.y = d.getHeight()/3;
            getWindow().setAttributes(p);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

        }else if (type == -3) {
            setContentView(R.layout.dialog_process);
            Display d = ((Activity)context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.width = d.getWidth() - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,104,context.getResources().getDisplayMetrics());
            // Sits at one quarter of the screen height, unlike the other layouts, which sit at one
            // third.
            p.y = d.getHeight()/4;
            getWindow().setAttributes(p);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
            // msg from setText is shown after a "V" prefix.
            tv_msg.setText("V"+msg);
            iv_pb = (ImageView) findViewById(R.id.iv_pb);
            iv_pb_bg = (ImageView) findViewById(R.id.iv_pb_bg);
            tv_progress = (TextView) findViewById(R.id.tv_progress);
        }else {
            setContentView(R.layout.dialog_main);
            Display d = ((Activity)context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.width = d.getWidth() - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,104,context.getResources().getDisplayMetrics());
            p.y = d.getHeight()/3;
            getWindow().setAttributes(p);
            setCanceledOnTouchOutside(outsideCancle);
            setCancelable(outsideCancle);

            TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
            // Only this default layout and -3 use msg, so setText has no effect on other types.
            tv_msg.setText(msg);

            tv_confirm = (TextView) findViewById(R.id.tv_confirm);
            // An empty or null label keeps the text defined in the layout.
            if(!TextUtils.isEmpty(confirm)){
               tv_confirm.setText(confirm);
            }
            // A null listener falls back to a plain dismiss. A supplied listener replaces that, so
            // it must dismiss the dialog itself if needed.
            if (confirmListener == null) {
                tv_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }else{
                tv_confirm.setOnClickListener(confirmListener);
            }

            tv_cancle = (TextView) findViewById(R.id.tv_cancle);
            if(!TextUtils.isEmpty(cancle)){
                tv_cancle.setText(cancle);
            }
            if (cancleListener == null) {
                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }else {
                tv_cancle.setOnClickListener(cancleListener);
            }

            tv_middle = (TextView) findViewById(R.id.tv_middle);

            // Only type 2 forces the cancel button to be visible. Type 1 keeps the visibility set
            // in the layout.
            if (type == 2) {
                tv_cancle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Measures the background bar with UNSPECIFIED specs to get its natural width, subtracts 18
     * dp, and scales the result by process/max. For example, a 900 px bar at density 3 loses 54 px
     * to give 846. With process 50 and max 200, the bar is 211 px and the label reads "25%". This
     * needs the -3 layout, because iv_pb_bg, iv_pb and tv_progress are assigned only there.
     */
    public void setProcess(int process){
        this.process = process;
        int wSpec = View.MeasureSpec.makeMeasureSpec(0 , View.MeasureSpec.UNSPECIFIED);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        iv_pb_bg.measure(wSpec,hSpec);

        int pb_bg_width = iv_pb_bg.getMeasuredWidth();
        pb_bg_width = pb_bg_width - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,context.getResources().getDisplayMetrics());
        Log.i("myprogress","" + (int) (((double)process/(double)max) * pb_bg_width));

        ViewGroup.LayoutParams layoutParams = iv_pb.getLayoutParams();
        layoutParams.width = (int) (((double)process/(double)max) * pb_bg_width);
        iv_pb.setLayoutParams(layoutParams);

        tv_progress.setText(""+ (int) (((double)process/(double)max) * 100) + "%");
    }

    public void setMax(int max){
        this.max = max;
    }

    public void setText(String msg){
        this.msg = msg;
    }

    public void setJobDetails(ArrayList<JobDetail> aljd){
        this.aljd = aljd;
    }

    /**
     * These getters look up the view again on every call, so they return the current layout's
     * view. Use them after show(), once onCreate has set the content.
     */
    public TextView getConfirmTextView(){
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        return tv_confirm;
    }

    public TextView getMiddleTextView(){
        tv_middle = (TextView) findViewById(R.id.tv_middle);
        return tv_middle;
    }

    public TextView getCancleTextView(){
        tv_cancle = (TextView) findViewById(R.id.tv_cancle);
        return tv_cancle;
    }
}
