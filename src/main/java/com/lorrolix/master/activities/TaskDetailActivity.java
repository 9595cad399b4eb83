/*
 * Shows one job's details and lets the user edit the job, call staff, and rate and review a
 * finished job. getJobDetail fetches the job for the id from the launching Intent, fills every
 * section of the screen from the JSON reply, and stores values in fields that onClick later reads
 * to build the edit Intent and the review request. It runs on every onResume and on each pull-down
 * refresh. The rating lives in the star field, which MyStarListener changes and the submit request
 * sends together with isNm. When either request replies "未登录", the activity clears the stored
 * login, broadcasts "unregist" and opens the login screen.
 */
package com.lorrolix.master.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyDialog;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.Menu;
import com.lorrolix.master.glide.GlideRoundTransform;
import com.lorrolix.master.listener.ValidCharacterListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click handler: onClick tells the tapped view apart by its id, while the
 * star taps, image taps and dialog buttons use the inner listener classes below.
 */
public class TaskDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the "jobId" extra and stays -1 if the extra is absent. Every detail fetch uses it,
     * and so do the review body and the edit Intent.
     */
    int jobId=-1;
    /**
     * Every reply path in getJobDetail calls onRefreshComplete on this view, so the refresh
     * spinner stops whether the request succeeds, fails or throws.
     */
    PullToRefreshScrollView ptrsv_detail;
    /**
     * Created only when the butler row is tapped. MyCancelListener dismisses this same instance,
     * so the dialog must exist before its cancel button can work.
     */
    MyDialog md;
    /**
     * Filled from the reply's "butler" field on a successful fetch. MyCallListener dials it.
     */
    String phoneButler = "";
    /**
     * The service id as text, passed to the edit screen as the "id" extra.
     */
    String sId = "";
    /**
     * The rating the user has picked, from 1 to 7, and sent as jStar. It starts at 5 and a refresh
     * does not reset it, so setDefaultStar repaints whatever rating was picked before the reload.
     */
    int star=5;

    //所有被传递的菜单的数据集合
     ArrayList<Menu> almmain = new ArrayList<>();
     /**
      * The five lists split the job's menu by category: almmain holds 主食, almdishh 海鲜, almdishl
      * 凉菜, almdishj 家常菜, and almsoup every other category. They are refilled on each successful
      * fetch and passed to the edit screen as Serializable extras.
      */
     ArrayList<Menu> almdishh = new ArrayList<>();
     ArrayList<Menu> almdishl = new ArrayList<>();
     ArrayList<Menu> almdishj = new ArrayList<>();
     ArrayList<Menu> almsoup = new ArrayList<>();

    /**
     * Holds the service name, or "parent-name" when the service has a nonzero grandparent. For
     * example, sParentName "A" and sName "B" give "A-B".
     */
    String sName;
    /**
     * Read from service.sParent after the cost section and never replaced by the grandparent id.
     * When it equals 5, the screen shows the elapsed-hours line.
     */
    int sParentId;

    /**
     * The raw jStarttime string, kept unformatted. The review body sends it as is, and the
     * elapsed-hours math parses it with the "yyyy-MM-dd HH:mm:ss" pattern.
     */
    String st;
    /**
     * Stays 0 until a fetch succeeds. The review body sends it as a quoted string, so 2.5 becomes
     * "2.5" and the default becomes "0.0".
     */
    double jAmount=0;
    String jUnit;

    /**
     * Becomes the grandparent id when sGrantparents is nonzero, so it can differ from sParentId.
     * Only the edit Intent reads it.
     */
    int sParent;//服务节点
    String sParentName;//上级节点服务名称

    /**
     * optDouble returns NaN when the key is missing, so both values can reach the edit screen as
     * NaN.
     */
    double sMin;
    double sUnitPrice;

    /**
     * Assigned through TaskDetailActivity.this.note because a local variable with the same name
     * hides this field inside the callback.
     */
    String note;
    /**
     * Both values are the display-formatted times, not the raw strings. endTime is converted only
     * when the reply gives the full 19-character form.
     */
    String startTime,endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        // No fetch is started here. onResume always follows onCreate in the lifecycle and makes
        // the first request.
        jobId=getIntent().getIntExtra("jobId",-1);
        Log.i("myjobid",""+jobId);
        ptrsv_detail= (PullToRefreshScrollView) findViewById(R.id.ptrsv_detail);
        // Only pull-down refreshes the data. The pull-up handler is left empty.
        ptrsv_detail.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getJobDetail(jobId);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        // These five rows are filled with 3, 4, 5, 6 and 7 stars in light blue, blue, yellow,
        // orange and red. These match the colors MyStarListener uses for ratings 1–3, 4, 5, 6 and
        // 7.
        LinearLayout ll_stars_three= (LinearLayout) findViewById(R.id.ll_stars_three);
        LinearLayout ll_stars_four= (LinearLayout) findViewById(R.id.ll_stars_four);
        LinearLayout ll_stars_five= (LinearLayout) findViewById(R.id.ll_stars_five);
        LinearLayout ll_stars_six= (LinearLayout) findViewById(R.id.ll_stars_six);
        LinearLayout ll_stars_seven= (LinearLayout) findViewById(R.id.ll_stars_seven);

        // Each star is 14dp square with a 7dp right margin. applyDimension multiplies dp by the
        // screen density and the int cast truncates, so at density 2.0 this gives 28px stars and a
        // 14px margin, and at density 1.5 it gives 21px and 10px.
        for(int i=0;i<3;i++)
        {
            ImageView imageView=new ImageView(this);

            //获得LinearLayout.LayoutParams对象.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
            params.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            imageView.setLayoutParams(params);

            imageView.setImageResource(R.mipmap.star_light_blue);
            ll_stars_three.addView(imageView);
        }

        // This row and the ones after it repeat the same view setup. Only the star count and the
        // image change.
        for(int i=0;i<4;i++)
        {
            ImageView imageView=new ImageView(this);

            //获得LinearLayout.LayoutParams对象.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
            params.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            imageView.setLayoutParams(params);

            imageView.setImageResource(R.mipmap.star_blue);
            ll_stars_four.addView(imageView);
        }

        for(int i=0;i<5;i++)
        {
            ImageView imageView=new ImageView(this);

            //获得LinearLayout.LayoutParams对象.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
            params.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            imageView.setLayoutParams(params);

            imageView.setImageResource(R.mipmap.star_yellow);
            ll_stars_five.addView(imageView);
        }

        for(int i=0;i<6;i++)
        {
            ImageView imageView=new ImageView(this);

            //获得LinearLayout.LayoutParams对象.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
            params.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            imageView.setLayoutParams(params);

            imageView.setImageResource(R.mipmap.star_orange);
            ll_stars_six.addView(imageView);
        }

        for(int i=0;i<7;i++)
        {
            ImageView imageView=new ImageView(this);

            //获得LinearLayout.LayoutParams对象.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
            params.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            imageView.setLayoutParams(params);

            imageView.setImageResource(R.mipmap.star_red);
            ll_stars_seven.addView(imageView);
        }

        // This is the same EditText the review branch shows for status 6. The submit handler reads
        // its text as the comment.
        EditText et_eva= (EditText) findViewById(R.id.et_eva);
        new ValidCharacterListener().setEditText(et_eva);
    }

    /**
     * Runs one detail request and fills the whole screen from its reply on the main-thread
     * callback. The order matters: jobStatus is read midway and then decides whether the edit
     * button, materials, completion pictures, remark and review sections are visible. Fields
     * written here (phoneButler, sId, st, jAmount, the menu lists and others) feed the edit Intent
     * and the review request.
     */
    void getJobDetail(int id){

        // The return value is discarded. The request goes through the static MyRetrofit.url.
        MyRetrofit.getInstance();
        MyRetrofit.url
                .getJobDetail(id)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                        // Any exception thrown while parsing or filling views lands in the catch
                        // below, which stops the refresh and shows a toast. This includes
                        // Retrofit's null body() for an HTTP error status. Sections already filled
                        // before the throw stay as they are.
                        try {
                            String str=response.body().string();
                            Log.i("getJobDetail",str);
                            JSONObject jo=new JSONObject(str);
                            JSONObject data=jo.optJSONObject("data");
                            int status=jo.optInt("status");
                            String msg=jo.optString("msg");
                            // Status 0 is the only success path. Any other status goes to the else
                            // branch further down.
                            if (status==0){
                                ptrsv_detail.onRefreshComplete();

                                //管家电话
                                phoneButler=data.optString("butler");

                                //服务信息
                                JSONObject service=data.optJSONObject("service");
                                // Missing numeric keys read as NaN here. Missing string keys read
                                // as "".
                                sUnitPrice=service.optDouble("sUnitPrice");
                                sMin=service.optDouble("sMin");
                                sId=service.optString("sId");
                                int sGrantparents=service.optInt("sGrantparents");
                                sName=service.optString("sName");
                                sParentName=service.optString("sParentName");
                                sParent=service.optInt("sParent");

                                TextView tv_service_name= (TextView) findViewById(R.id.tv_service_name);
                                // When the grandparent is nonzero, the name gets the parent's name
                                // as a prefix and sParent is replaced, so the edit screen receives
                                // the top-level id.
                                if (sGrantparents==0){
                                    tv_service_name.setText(sName);
                                }else {
                                    sParent=sGrantparents;
                                    sName=sParentName+"-"+sName;//记录组合服务
                                }
                                tv_service_name.setText(sName);//设定服务名

                                //服务时间
                                st=data.optString("jStarttime");//保留原始格式，提交时使用
                                // Drops the last three characters (":ss") and then replaces the
                                // first two hyphens and the first space. "yyyy-MM-dd HH:mm:ss"
                                // becomes "yyyy年MM月dd日 HH:mm". A value shorter than three
                                // characters makes substring throw, and the catch handles it.
                                String servicetime=st.substring(0,st.length()-3)
                                        .replaceFirst("-","年")
                                        .replaceFirst("-","月")
                                        .replaceFirst(" ","日 ");//转换后的时间
                                startTime=servicetime;//记录服务开始时间
                                String endtime=data.optString("jEndtime");
                                if (!TextUtils.isEmpty(endtime)){
                                    // 19 is the length of "yyyy-MM-dd HH:mm:ss". An end time of
                                    // any other length is shown exactly as received.
                                    if (endtime.length()==19){
                                        endtime=endtime.substring(0,endtime.length()-3)
                                                .replaceFirst("-","年")
                                                .replaceFirst("-","月")
                                                .replaceFirst(" ","日 ");
                                    }
                                }
                                endTime=endtime;//记录服务结束时间
                                TextView tv_service_time= (TextView) findViewById(R.id.tv_service_time);
                                // When cLevel is 0, the start–end range is shown if an end time
                                // exists. Any other level shows only the start time.
                                if(MyApplication.cLevel==0){
                                    if(!TextUtils.isEmpty(endtime)){
                                        tv_service_time.setText(servicetime+" - "+endtime);//设定服务时间
                                    }else {
                                        tv_service_time.setText(servicetime);//设定服务时间
                                    }
                                }else {
                                    tv_service_time.setText(servicetime);//设定服务时间
                                }

                                //任务状态
                                JSONObject jobStatusO=data.optJSONObject("jobStatus");
                                String jsName= jobStatusO.optString("jsName");
                                TextView tv_service_status= (TextView) findViewById(R.id.tv_service_status);
                                tv_service_status.setText(jsName);//设置服务状态

                                //任务单号
                                String tasknumber=data.optString("jNumber");
                                TextView tv_task_number= (TextView) findViewById(R.id.tv_task_number);
                                tv_task_number.setText("任务单号："+tasknumber);

                                //备注
                                String note=data.optString("jDescription");
                                TextView tv_note= (TextView) findViewById(R.id.tv_note);
                                tv_note.setText(note);
                                TaskDetailActivity.this.note=note;//记录备注

                                //单位和数量
                                jUnit=data.optString("jUnit");
                                jAmount=data.optDouble("jAmount");
                                Log.i("myAmount","get="+jAmount);
                                // The amount used outside the package is the total minus the
                                // amount used inside it. For example, jAmount 5.5 and jSetin 4
                                // give 1.5, shown as "1.50小时" when the unit is hours.
                                double jsetin=data.optDouble("jSetin");
                                double joutside=jAmount-jsetin;
                                // The pattern always prints two decimals and at least one integer
                                // digit, so 0.5 prints as "0.50" and 12 prints as "12.00".
                                DecimalFormat df=new DecimalFormat("######0.00");
                                TextView tv_all_long= (TextView) findViewById(R.id.tv_all_long);
                                TextView tv_in_long= (TextView) findViewById(R.id.tv_in_long);
                                TextView tv_out_long= (TextView) findViewById(R.id.tv_out_long);
                                // The unit is matched with contains, checked in the order 时, 次, 个,
                                // 平, and the first match wins. Units other than hours are cast to
                                // int, which truncates, so 2.7 shows as 2. If no unit matches, the
                                // three labels keep their earlier text.
                                if (jUnit.contains("时")){//如果小时为单位
                                    tv_all_long.setText("服务时长："+df.format(jAmount)+"小时");
                                    tv_in_long.setText("套餐内使用时长："+df.format(jsetin)+"小时");
                                    tv_out_long.setText("套餐外使用时长："+df.format(joutside)+"小时");
                                }else if (jUnit.contains("次")){//如果次数为单位
                                    tv_all_long.setText("服务次数："+(int)jAmount+"次");
                                    tv_in_long.setText("套餐内使用次数："+(int)jsetin+"次");
                                    tv_out_long.setText("套餐外使用次数："+(int)joutside+"次");
                                }else if (jUnit.contains("个")){//如果个数为单位
                                    tv_all_long.setText("服务个数："+(int)jAmount+"个");
                                    tv_in_long.setText("套餐内使用个数："+(int)jsetin+"个");
                                    tv_out_long.setText("套餐外使用个数："+(int)joutside+"个");
                                }else if (jUnit.contains("平")){//如果面积为单位
                                    tv_all_long.setText("服务面积："+(int)jAmount+"平米");
                                    tv_in_long.setText("套餐内使用面积："+(int)jsetin+"平米");
                                    tv_out_long.setText("套餐外使用面积："+(int)joutside+"平米");
                                }

                                //状态小于3时才可修改
                                int jobStatus=jobStatusO.optInt("jsId");
                                TextView tv_edit= (TextView) findViewById(R.id.tv_edit);
                                if (jobStatus<3) {
                                    tv_edit.setVisibility(View.VISIBLE);
                                }else {
                                    tv_edit.setVisibility(View.GONE);
                                }

                                //服务人员和技能信息
                                RelativeLayout rl_task_person= (RelativeLayout) findViewById(R.id.rl_task_person);
                                // Only the first assignee in "ass" is shown. A missing or empty
                                // array hides the whole staff block.
                                JSONArray ass=data.optJSONArray("ass");
                                if (ass==null||ass.length()==0){//没有数据则隐藏
                                    rl_task_person.setVisibility(View.GONE);
                                }else {
                                    JSONObject jo_ass=ass.optJSONObject(0);
                                    rl_task_person.setVisibility(View.VISIBLE);

                                    String uName=jo_ass.optString("uName");
                                    TextView tv_person_name= (TextView) findViewById(R.id.tv_person_name);
                                    tv_person_name.setText("服务人员："+uName);

                                    String uNumber=jo_ass.optString("uNumber");
                                    TextView tv_person_number= (TextView) findViewById(R.id.tv_person_number);
                                    tv_person_number.setText("工号："+uNumber);

                                    // Declared final so the click listener below can capture it.
                                    // If CALL_PHONE is not granted, the tap only requests it with
                                    // request code 1, and the user must tap again to dial.
                                    final String uPhone=jo_ass.optString("uPhone");
                                    TextView tv_person_phone= (TextView) findViewById(R.id.tv_person_phone);
                                    tv_person_phone.setText("联系电话："+uPhone);
                                    ImageView iv_to_call= (ImageView) findViewById(R.id.iv_to_call);
                                    iv_to_call.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (ContextCompat.checkSelfPermission(TaskDetailActivity.this, Manifest.permission.CALL_PHONE) !=
                                                    PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(TaskDetailActivity.this,
                                                        new String[]{Manifest.permission.CALL_PHONE},
                                                        1);
                                            }else {
                                                Intent intent = new Intent(Intent.ACTION_CALL,
                                                        Uri.parse("tel:" + uPhone));
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                    String uProfilePic=jo_ass.optString("uProfilePic");
                                    ImageView iv_person_photo= (ImageView) findViewById(R.id.iv_person_photo);
                                    // CenterCrop runs first, and GlideRoundTransform then works on
                                    // the cropped bitmap.
                                    Glide.with(TaskDetailActivity.this)
                                            .load(uProfilePic)
                                            .transform(new CenterCrop(TaskDetailActivity.this),new GlideRoundTransform(TaskDetailActivity.this, 6))
                                            .into(iv_person_photo);


                                    // Only the first skill's usStar is drawn. The row is cleared
                                    // first so a refresh does not append a second row. A usStar of
                                    // 7 or more lights all seven stars, and 0 or less leaves them
                                    // all gray.
                                    JSONObject skillInfo=jo_ass.optJSONArray("skillInfo").optJSONObject(0);
                                    int usStar=skillInfo.optInt("usStar");
                                    LinearLayout ll_stars= (LinearLayout) findViewById(R.id.ll_stars);
                                    ll_stars.removeAllViews();

                                    for(int i=0;i<7;i++)
                                    {
                                        ImageView imageView=new ImageView(TaskDetailActivity.this);

                                        //获得LinearLayout.LayoutParams对象.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()),
                                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics()));
                                        //设置左右边距为2dp
                                        params.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                                        params.leftMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                                        imageView.setLayoutParams(params);

                                        if (i<usStar){
                                            imageView.setImageResource(R.mipmap.star_yellow);
                                        }else {
                                            imageView.setImageResource(R.mipmap.star_gray);
                                        }
                                        ll_stars.addView(imageView);
                                    }

                                }

                                //所点的餐
                                //清空以前数据
                                almmain.clear();
                                // All five lists are emptied before the refill, so repeated
                                // refreshes do not pile up duplicate dishes in the lists sent to
                                // the edit screen.
                                almdishh.clear();
                                almdishj.clear();
                                almdishl.clear();
                                almsoup.clear();
                                RelativeLayout rl_task_cook= (RelativeLayout) findViewById(R.id.rl_task_cook);
                                JSONArray jobMenu=data.optJSONArray("jobMenu");
                                if (jobMenu==null||jobMenu.length()<=0){//没有点餐则隐藏
                                    rl_task_cook.setVisibility(View.GONE);
                                }else {
                                    rl_task_cook.setVisibility(View.VISIBLE);
                                    String soupNames="";
                                    String dishNames="";
                                    String mainNames="";
                                    // Names are joined with "、", and each name gets its jmFlag in
                                    // full-width brackets. Items X with flag a and Y with flag b
                                    // give "X（a）、Y（b）". The three dish categories share dishNames,
                                    // so they display as one line.
                                    for (int i=0;i<jobMenu.length();i++){
                                        //获得菜单中的单个菜
                                        JSONObject jo_menu=jobMenu.optJSONObject(i);
                                        int menuId=jo_menu.optInt("menuId");
                                        String jmFlag=jo_menu.optString("jmFlag");

                                        //分类
                                        String mCategories=jo_menu.optJSONObject("menu").optString("mCategories");
                                        String mName=jo_menu.optJSONObject("menu").optString("mName");
                                        String mDescription=jo_menu.optJSONObject("menu").optString("mDescription");
                                        String mPic=jo_menu.optJSONObject("menu").optString("mPic");
                                        int jmId=jo_menu.optInt("jmId");

                                        //对菜数据分类
                                        Menu menu=new Menu(menuId,mCategories,mName,mDescription,mPic,jmId,jmFlag);
                                        if (mCategories.equals("主食")){
                                            almmain.add(menu);
                                            if (mainNames.equals("")){
                                                mainNames=mainNames+mName+"（"+jmFlag+"）";
                                            }else {
                                                mainNames=mainNames+"、"+mName+"（"+jmFlag+"）";
                                            }
                                        }else if (mCategories.equals("海鲜")){
                                            almdishh.add(menu);
                                            if (dishNames.equals("")){
                                                dishNames=dishNames+mName+"（"+jmFlag+"）";
                                            }else {
                                                dishNames=dishNames+"、"+mName+"（"+jmFlag+"）";
                                            }
                                        }else if (mCategories.equals("凉菜")){
                                            almdishl.add(menu);
                                            if (dishNames.equals("")){
                                                dishNames=dishNames+mName+"（"+jmFlag+"）";
                                            }else {
                                                dishNames=dishNames+"、"+mName+"（"+jmFlag+"）";
                                            }
                                        }else if (mCategories.equals("家常菜")){
                                            almdishj.add(menu);
                                            if (dishNames.equals("")){
                                                dishNames=dishNames+mName+"（"+jmFlag+"）";
                                            }else {
                                                dishNames=dishNames+"、"+mName+"（"+jmFlag+"）";
                                            }
                                        }else {
                                            almsoup.add(menu);
                                            if (soupNames.equals("")){
                                                soupNames=soupNames+mName+"（"+jmFlag+"）";
                                            }else {
                                                soupNames=soupNames+"、"+mName+"（"+jmFlag+"）";
                                            }
                                        }
                                    }
                                    RelativeLayout rl_meal_main= (RelativeLayout) findViewById(R.id.rl_meal_main);
                                    RelativeLayout rl_meal_dish= (RelativeLayout) findViewById(R.id.rl_meal_dish);
                                    RelativeLayout rl_meal_soup= (RelativeLayout) findViewById(R.id.rl_meal_soup);
                                    TextView tv_meal_main= (TextView) findViewById(R.id.tv_meal_main);
                                    TextView tv_meal_dishes= (TextView) findViewById(R.id.tv_meal_dishes);
                                    TextView tv_meal_soup= (TextView) findViewById(R.id.tv_meal_soup);

                                    // Each meal row is hidden when its joined string stayed empty.
                                    // For example, a menu with only seafood shows just the dishes
                                    // row.
                                    if (TextUtils.isEmpty(mainNames)){
                                        rl_meal_main.setVisibility(View.GONE);
                                    }else {
                                        rl_meal_main.setVisibility(View.VISIBLE);
                                        tv_meal_main.setText(mainNames);
                                    }

                                    if (TextUtils.isEmpty(dishNames)){
                                        rl_meal_dish.setVisibility(View.GONE);
                                    }else {
                                        rl_meal_dish.setVisibility(View.VISIBLE);
                                        tv_meal_dishes.setText(dishNames);
                                    }

                                    if (TextUtils.isEmpty(soupNames)){
                                        rl_meal_soup.setVisibility(View.GONE);
                                    }else {
                                        rl_meal_soup.setVisibility(View.VISIBLE);
                                        tv_meal_soup.setText(soupNames);
                                    }

                                }

                                //服务费用
                                double jGoodsCost=data.optDouble("jGoodsCost");
                                double jCost=data.optDouble("jCost");
                                TextView tv_material_cost= (TextView) findViewById(R.id.tv_material_cost);
                                tv_material_cost.setText("物料费用："+"￥"+jGoodsCost);
                                TextView tv_totle_cost= (TextView) findViewById(R.id.tv_totle_cost);
                                tv_totle_cost.setText("总费用："+"￥"+(jGoodsCost+jCost));
                                TextView tv_effort_cost= (TextView) findViewById(R.id.tv_effort_cost);
                                tv_effort_cost.setText("人工费用："+"￥"+jCost);

                                sParentId=service.optInt("sParent");
                                //服务结果
                                RelativeLayout rl_task_materials= (RelativeLayout) findViewById(R.id.rl_task_materials);
                                // Below status 5 the materials block is hidden. From 5 on, the
                                // material cost line is made visible and the goods list is
                                // rebuilt.
                                if (jobStatus<5){
                                    rl_task_materials.setVisibility(View.GONE);
                                }else {
                                    rl_task_materials.setVisibility(View.VISIBLE);
                                    TextView tv_wl= (TextView) findViewById(R.id.tv_wl);
                                    final TextView tv_materials= (TextView) findViewById(R.id.tv_materials);
                                    tv_wl.setVisibility(View.GONE);
                                    tv_wl.setText("物料：");
                                    tv_materials.setVisibility(View.GONE);
                                    tv_material_cost.setVisibility(View.VISIBLE);

                                    JSONArray jobGoods=data.optJSONArray("jobGoods");
                                    LinearLayout ll_materials_done= (LinearLayout) findViewById(R.id.ll_materials_done);
                                    // Rows from an earlier refresh are removed before the goods
                                    // are added again.
                                    ll_materials_done.removeAllViews();
                                    if (jobGoods!=null&&jobGoods.length()>0){
                                        RelativeLayout rl_materials= (RelativeLayout) findViewById(R.id.rl_materials);
                                        rl_materials.setVisibility(View.VISIBLE);
                                        for (int i=0;i<jobGoods.length();i++){
                                            JSONObject jo_mat=jobGoods.optJSONObject(i);
                                            String goodsName=jo_mat.optString("goodsName");
                                            double gPrice=jo_mat.optDouble("gPrice");
                                            // Each good gets its own inflated row with a null
                                            // parent. A price of 12.5 shows as "价格：12.50元".
                                            View view = getLayoutInflater().inflate(R.layout.material_item_done, null);
                                            TextView tv_des= (TextView) view.findViewById(R.id.tv_des);
                                            tv_des.setText(goodsName);
                                            TextView tv_price= (TextView) view.findViewById(R.id.tv_price);
                                            tv_price.setText("价格："+df.format(gPrice)+"元");
                                            ll_materials_done.addView(view);
                                        }
                                    }

                                    // Runs after all rows are added, so the numbers follow the
                                    // final row order.
                                    setWLCount(ll_materials_done);//设置物料的序号


                                    tv_materials.setText("");
                                    TextView tv_time_cost= (TextView) findViewById(R.id.tv_time_cost);
                                    // Whole hours from the raw start to jEndtime, computed by
                                    // integer division and so truncated. For example, 09:00:00 to
                                    // 11:40:00 is 9,600,000 ms, which gives 2 hours. A result of 0
                                    // is shown as 1. A string that does not fit the pattern makes
                                    // parse throw, and the catch handles it.
                                    if (sParentId==5){
                                        tv_time_cost.setVisibility(View.VISIBLE);

                                        //计算用时
                                        String endTime=data.optString("jEndtime");
                                        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date s = simpleDateFormat.parse(st);
                                        Date e = simpleDateFormat.parse(endTime);
                                        Log.i("st:en",endTime+":"+st);
                                        Log.i("st:en",e.getTime()+":"+s.getTime());
                                        long millisec = e.getTime() - s.getTime();
                                        int hour = (int) (millisec / (60*60*1000));
                                        if(hour==0){
                                            hour=1;
                                        }
                                        tv_time_cost.setText("用车总时长："+hour+"小时");

                                    }else {
                                        tv_time_cost.setVisibility(View.GONE);
                                    }

                                }

                                //完工图片
                                RelativeLayout rl_task_done= (RelativeLayout) findViewById(R.id.rl_task_done);
                                // jDonePic is a comma-separated list of URLs. A single URL fills
                                // the first slot. Two URLs fill the first row and keep the second
                                // row hidden. A third URL reveals the second row, and the fourth
                                // slot loads only when there are exactly four. Each shown image
                                // opens full size when tapped.
                                if(jobStatus==5||jobStatus==6||jobStatus==7){
                                    String images=data.optString("jDonePic");
                                    Log.i("myimageurldetail",images);
                                    final ImageView iv_task_done1= (ImageView) findViewById(R.id.iv_task_done1);
                                    final ImageView iv_task_done2= (ImageView) findViewById(R.id.iv_task_done2);
                                    final ImageView iv_task_done3= (ImageView) findViewById(R.id.iv_task_done3);
                                    final ImageView iv_task_done4= (ImageView) findViewById(R.id.iv_task_done4);
                                    if (TextUtils.isEmpty(images)){
                                        rl_task_done.setVisibility(View.GONE);
                                    }else {
                                        rl_task_done.setVisibility(View.VISIBLE);
                                        final LinearLayout ll_images2= (LinearLayout) findViewById(R.id.ll_images2);
                                        if (!images.contains(",")){
                                            Glide.with(TaskDetailActivity.this).load(images).fitCenter().into(iv_task_done1);
                                            ll_images2.setVisibility(View.GONE);
                                            iv_task_done1.setVisibility(View.VISIBLE);
                                            iv_task_done1.setOnClickListener(new MyImageListener(images));
                                            // INVISIBLE keeps the empty slot's space in the
                                            // layout, so the single picture keeps its position and
                                            // width.
                                            iv_task_done2.setVisibility(View.INVISIBLE);
                                        }else {
                                            ll_images2.setVisibility(View.GONE);
                                            String[] urls=images.split(",");
                                            Glide.with(TaskDetailActivity.this).load(urls[0]).fitCenter().into(iv_task_done1);
                                            Glide.with(TaskDetailActivity.this).load(urls[1]).fitCenter().into(iv_task_done2);
                                            iv_task_done1.setVisibility(View.VISIBLE);
                                            iv_task_done1.setOnClickListener(new MyImageListener(urls[0]));
                                            iv_task_done2.setVisibility(View.VISIBLE);
                                            iv_task_done2.setOnClickListener(new MyImageListener(urls[1]));
                                            if (urls.length>=3){
                                                ll_images2.setVisibility(View.VISIBLE);
                                                Glide.with(TaskDetailActivity.this).load(urls[2]).fitCenter().into(iv_task_done3);
                                                iv_task_done3.setVisibility(View.VISIBLE);
                                                iv_task_done3.setOnClickListener(new MyImageListener(urls[2]));
                                                if (urls.length==4){
                                                    Glide.with(TaskDetailActivity.this).load(urls[3]).fitCenter().into(iv_task_done4);
                                                    iv_task_done4.setVisibility(View.VISIBLE);
                                                    iv_task_done4.setOnClickListener(new MyImageListener(urls[3]));
                                                }else {
                                                    iv_task_done4.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }
                                    }
                                }else {
                                    rl_task_done.setVisibility(View.GONE);
                                }
                                //完工备注
                                String jRemark=data.optString("jRemark");
                                RelativeLayout rl_ass_note= (RelativeLayout) findViewById(R.id.rl_ass_note);
                                // The completion remark uses the same status set, 5–7, as the
                                // pictures above.
                                if(jobStatus==5||jobStatus==6||jobStatus==7) {
                                    rl_ass_note.setVisibility(View.VISIBLE);
                                    TextView tv_ass_note= (TextView) findViewById(R.id.tv_ass_note);
                                    tv_ass_note.setText(jRemark);
                                }else {
                                    rl_ass_note.setVisibility(View.GONE);
                                }

                                //评价
                                RelativeLayout rl_task_eva= (RelativeLayout) findViewById(R.id.rl_task_eva);
                                RelativeLayout rl_notice= (RelativeLayout) findViewById(R.id.rl_notice);
                                TextView tv_submit= (TextView) findViewById(R.id.tv_submit);
                                // Status 6 shows an editable evaluation with the current rating's
                                // stars lit, five of seven at first.
                                if (jobStatus==6){//已完工但未评价
                                    rl_notice.setVisibility(View.VISIBLE);
                                    rl_task_eva.setVisibility(View.VISIBLE);
                                    tv_submit.setVisibility(View.VISIBLE);
                                    TextView tv_eva= (TextView) findViewById(R.id.tv_eva);
                                    tv_eva.setVisibility(View.GONE);
                                    EditText et_eva= (EditText) findViewById(R.id.et_eva);
                                    et_eva.setVisibility(View.VISIBLE);
                                    RelativeLayout rl_nm= (RelativeLayout) findViewById(R.id.rl_nm);
                                    rl_nm.setVisibility(View.VISIBLE);
                                    // packImageViews gives the seven fixed review stars, and
                                    // setDefaultStar paints them only yellow and gray. The rating
                                    // colors appear only after MyStarListener handles a tap.
                                    setDefaultStar(packImageViews());
                                }else if(jobStatus==7){//已完工且已评价
                                    rl_notice.setVisibility(View.GONE);
                                    tv_submit.setVisibility(View.GONE);

                                    String jComment=data.optString("jComment");
                                    TextView tv_eva= (TextView) findViewById(R.id.tv_eva);
                                    tv_eva.setVisibility(View.VISIBLE);
                                    tv_eva.setText(jComment);
                                    EditText et_eva= (EditText) findViewById(R.id.et_eva);
                                    et_eva.setVisibility(View.GONE);
                                    RelativeLayout rl_nm= (RelativeLayout) findViewById(R.id.rl_nm);
                                    rl_nm.setVisibility(View.GONE);
                                    // A finished review is shown read-only: the saved jStar is
                                    // painted and setEvaStar turns off clicks on the stars.
                                    int jstar=data.optInt("jStar");
                                    setEvaStar(packImageViews(),jstar);
                                    rl_task_eva.setVisibility(View.VISIBLE);
                                    tv_submit.setVisibility(View.GONE);
                                }else {//其他状态
                                    rl_notice.setVisibility(View.GONE);
                                    rl_task_eva.setVisibility(View.GONE);
                                    tv_submit.setVisibility(View.GONE);
                                }

                            }else {
                                // Only the "未登录" reply logs the user out. The stored phone and
                                // password are blanked before LoginActivty opens. For any other
                                // failure message, only the refresh spinner stops and nothing is
                                // shown to the user.
                                if (msg.equals("未登录")){
                                    Intent intent = new Intent();
                                    intent.setAction("unregist");
                                    sendBroadcast(intent);

                                    //清空缓存的手机号和密码
                                    SharedPreferences pref = getSharedPreferences("ph_pwd", Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("phone", "");
                                    editor.putString("password", "");
                                    editor.apply();

                                    Intent i = new Intent(TaskDetailActivity.this, LoginActivty.class);
                                    startActivity(i);
                                }
                                ptrsv_detail.onRefreshComplete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ptrsv_detail.onRefreshComplete();
                            Toast.makeText(TaskDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network failures stop the spinner and show a toast. The fields keep
                        // their values from the last successful fetch.
                        ptrsv_detail.onRefreshComplete();
                        Toast.makeText(TaskDetailActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                final TextView tv_submit= (TextView) findViewById(R.id.tv_submit);
                // The submit button is disabled to block a double submit. Each failure path turns
                // it back on, but success does not, because the activity finishes.
                tv_submit.setClickable(false);
                MyRetrofit.getInstance();
                String content= ((EditText) findViewById(R.id.et_eva)).getText().toString();
                // The body is built by hand. Only the comment goes through JSONObject.quote, which
                // adds the quotes and escapes quote marks and backslashes so the typed text stays
                // valid JSON. roleId 1 and jStatus 7 are fixed. A typical body is
                // {"jId":12,"roleId":1,"jStarttime":"…","jStatus":7,"jStar":5,"jComment":"good","isNm":true,"jAmount":"2.0"}.
                String jsonStr="{\"jId\":"+jobId+","+
                        "\"roleId\":1,"+
                        "\"jStarttime\":\""+st+"\","+
                        "\"jStatus\":7,"+
                        "\"jStar\":"+star+","+
                        "\"jComment\":"+JSONObject.quote(content)+","+
                        "\"isNm\":"+isNm+","+
                        "\"jAmount\":\""+jAmount+"\"}";
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON,jsonStr);
                MyRetrofit.url
                        .updataTask(body)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                try {
                                    String str=response.body().string();
                                    Log.i("changeTask",str);
                                    JSONObject jo=new JSONObject(str);
                                    int status=jo.optInt("status");
                                    String msg=jo.optString("msg");
                                    // On success the server's msg is shown and the activity
                                    // closes. A later visit fetches the job again, now with status
                                    // 7.
                                    if (status==0){
                                        Toast.makeText(TaskDetailActivity.this,msg,Toast.LENGTH_SHORT).show();
                                        TaskDetailActivity.this.finish();
                                    }else {
                                        if (msg.equals("未登录")){
                                            Intent intent = new Intent();
                                            intent.setAction("unregist");
                                            sendBroadcast(intent);

                                            //清空缓存的手机号和密码
                                            SharedPreferences pref = getSharedPreferences("ph_pwd", Activity.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putString("phone", "");
                                            editor.putString("password", "");
                                            editor.apply();

                                            Intent i = new Intent(TaskDetailActivity.this, LoginActivty.class);
                                            startActivity(i);
                                        }else {
                                            Toast.makeText(TaskDetailActivity.this,msg,Toast.LENGTH_SHORT).show();
                                            tv_submit.setClickable(true);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    tv_submit.setClickable(true);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Toast.makeText(TaskDetailActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
                                tv_submit.setClickable(true);
                            }
                        });

                break;
            case R.id.tv_edit:
                // Opens the edit screen in "change" mode with the values saved by the last
                // successful fetch. Before any fetch, these are still their defaults: null
                // strings, empty lists and zero numbers.
                Intent intent=new Intent(this,NewTaskActvivity.class);
                intent.putExtra("type","change");
                intent.putExtra("jobId",jobId);
                intent.putExtra("id",sId);
                intent.putExtra("sName",sName);
                intent.putExtra("sParentName",sParentName);
                intent.putExtra("startTime",startTime);
                intent.putExtra("endTime",endTime);
                Log.i("myTest1020",endTime);
                intent.putExtra("note",note);
                intent.putExtra("almmain",almmain);
                intent.putExtra("almdishh",almdishh);
                intent.putExtra("almdishl",almdishl);
                intent.putExtra("almdishj",almdishj);
                intent.putExtra("almsoup",almsoup);
                intent.putExtra("sParent",sParent);
                intent.putExtra("jAmount",jAmount);
                intent.putExtra("jUnit",jUnit);
                intent.putExtra("sMin",sMin);
                intent.putExtra("sUnitPrice",sUnitPrice);
                startActivity(intent);
                break;
            // Both rule links open the same RuleActivity page, with part 4.
            case R.id.iv_rule:
                Intent intent1=new Intent(TaskDetailActivity.this,RuleActivity.class);
                intent1.putExtra("part",4);
                startActivity(intent1);
                break;
            case R.id.tv_rule:
                Intent intent2=new Intent(TaskDetailActivity.this,RuleActivity.class);
                intent2.putExtra("part",4);
                startActivity(intent2);
                break;
            case R.id.rl_call_butler:
                // The dialog's positive button dials through MyCallListener, and its negative
                // button closes the dialog through MyCancelListener.
                md=new MyDialog(this,2,"拨打","取消",new MyCallListener(),new MyCancelListener());
                md.setText("是否拨号联系管家");
                md.show();
                break;
            case R.id.rl_nm:
                // Flips isNm, the checkbox image and the note together. Because isNm starts true,
                // the first tap turns anonymous reviewing off.
                if (isNm){//勾上了匿名评价
                    isNm=false;
                    ImageView iv_check= (ImageView) findViewById(R.id.iv_check);
                    iv_check.setImageResource(R.mipmap.unchecked);
                    TextView tv_nm= (TextView) findViewById(R.id.tv_nm);
                    tv_nm.setVisibility(View.GONE);
                }else {//取消了匿名评价
                    isNm=true;
                    ImageView iv_check= (ImageView) findViewById(R.id.iv_check);
                    iv_check.setImageResource(R.mipmap.checked);
                    TextView tv_nm= (TextView) findViewById(R.id.tv_nm);
                    tv_nm.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Dials the butler number from the last fetch. Like the staff call button, it only asks for
     * CALL_PHONE when the permission is missing, so a second tap is needed after granting it.
     */
    class MyCallListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (ContextCompat.checkSelfPermission(TaskDetailActivity.this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(TaskDetailActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        1);
            }else {
                Log.i("mytel",phoneButler);
                Intent intent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + phoneButler));
                startActivity(intent);
            }
        }
    }

    /**
     * Closes the dialog held in md, which the butler-row case has already created.
     */
    class MyCancelListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            md.dismiss();
        }
    }

    /**
     * Defaults to true and is sent as isNm in the review body. Only the rl_nm tap changes it.
     */
    boolean isNm=true;
    //设置默认的评价星级
    void setDefaultStar(ImageView[] imageViews){
        final MyStarListener starListener=new MyStarListener(imageViews);
        for (int i=0;i<7;i++){
            ImageView imageView=imageViews[i];
            if (i<star){
                imageView.setImageResource(R.mipmap.star_yellow);
            }else {
                imageView.setImageResource(R.mipmap.star_gray);
            }
            imageView.setOnClickListener(starListener);
        }
    }

    /**
     * Paints the saved rating and then disables the stars. A jstar of 0 leaves all seven gray, and
     * 7 or more lights them all.
     */
    void setEvaStar(ImageView[] imageViews,int jstar){
        for (int i=0;i<7;i++){
            ImageView imageView=imageViews[i];
            if (i<jstar){
                imageView.setImageResource(R.mipmap.star_yellow);
            }else {
                imageView.setImageResource(R.mipmap.star_gray);
            }
            imageView.setClickable(false);
        }
    }

    /**
     * Index i holds star i+1. MyStarListener depends on this order to turn a tapped index into the
     * rating i+1.
     */
    ImageView[] packImageViews(){
        ImageView[] imageViews=new ImageView[7];
        ImageView iv_service_star1= (ImageView) findViewById(R.id.iv_service_star1);
        ImageView iv_service_star2= (ImageView) findViewById(R.id.iv_service_star2);
        ImageView iv_service_star3= (ImageView) findViewById(R.id.iv_service_star3);
        ImageView iv_service_star4= (ImageView) findViewById(R.id.iv_service_star4);
        ImageView iv_service_star5= (ImageView) findViewById(R.id.iv_service_star5);
        ImageView iv_service_star6= (ImageView) findViewById(R.id.iv_service_star6);
        ImageView iv_service_star7= (ImageView) findViewById(R.id.iv_service_star7);

        imageViews[0]=iv_service_star1;
        imageViews[1]=iv_service_star2;
        imageViews[2]=iv_service_star3;
        imageViews[3]=iv_service_star4;
        imageViews[4]=iv_service_star5;
        imageViews[5]=iv_service_star6;
        imageViews[6]=iv_service_star7;
        return imageViews;
    }

    /**
     * Turns a tap on one of the review stars into a rating and repaints the row in one color
     * chosen by the rating: light blue for 1–3, blue for 4, yellow for 5, orange for 6 and red for
     * 7, with gray for the rest. For example, tapping the fourth star sets star to 4 and paints
     * four blue stars and three gray ones.
     */
    class MyStarListener implements View.OnClickListener{

        ImageView[] imageViews;
        public MyStarListener(ImageView[] imageViews) {
            this.imageViews=imageViews;
        }

        @Override
        public void onClick(View v) {
            //未找到被点击的星时按第一颗星显示，评分不变
            int num=1;
            // Matching is by view id, so the seven stars must have distinct ids.
            for (int i=0;i<imageViews.length;i++){
                if (imageViews[i].getId()==v.getId()){
                    num=i+1;
                    star=num;
                    break;
                }
            }
            for (int i=0;i<imageViews.length;i++){
                ImageView imageView=imageViews[i];
                if (i<=num-1){
                    if (num<4){
                        imageView.setImageResource(R.mipmap.star_light_blue);
                    }else if (num<5){
                        imageView.setImageResource(R.mipmap.star_blue);
                    }else if (num<6){
                        imageView.setImageResource(R.mipmap.star_yellow);
                    }else if (num<7){
                        imageView.setImageResource(R.mipmap.star_orange);
                    }else {
                        imageView.setImageResource(R.mipmap.star_red);
                    }
                }else {
                    imageView.setImageResource(R.mipmap.star_gray);
                }
            }
        }
    }

    /**
     * Each completion picture gets its own listener holding its URL, which opens in
     * BigImageActivity.
     */
    class MyImageListener implements View.OnClickListener{
        String url;
        public MyImageListener(String url) {
            this.url=url;
        }
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(TaskDetailActivity.this,BigImageActivity.class);
            intent.putExtra("url",url);
            startActivity(intent);
        }
    }

    //计算物料数量并加序号
    void setWLCount(LinearLayout ll_materials_done){
        int count=ll_materials_done.getChildCount();
        for (int i=0;i<count;i++){
            View view=ll_materials_done.getChildAt(i);
            TextView tv_wl= (TextView) view.findViewById(R.id.tv_wl);
            tv_wl.setText("物料"+(i+1)+"：");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getJobDetail(jobId);
    }

}
