/*
 * Lets the user edit three menu lists handed in by the caller and returns them as the activity
 * result. onCreate reads the lists from intent extras and splits the third one by category into
 * three working lists. For the chosen category, getData fetches the items over Retrofit and draws
 * them as chips, marking those whose name is already held in that category's list. Tapping an
 * outlined chip opens the rl_check popup beside it, and its three options set a type on the item
 * and add it; tapping a filled chip removes the item. The tv_edit case merges the split lists back
 * and returns all three with RESULT_OK.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.Menu;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick handles the tab, back, confirm and overlay views; the per-chip and popup option
 * listeners are separate anonymous classes created in getData and setCheckListener.
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener {
/**
 * tv_zs to tv_hx are the category tabs; tv_cgsc, tv_jjcmcp and tv_jysc are the three options
 * inside rl_check, and setCheckListener rebinds them on every tap of an outlined chip.
 */
TextView tv_zs, tv_tz, tv_jcc, tv_lc, tv_hx, tv_edit,tv_cgsc,tv_jjcmcp,tv_jysc;
/**
 * rl_dishes is the area the popup is placed within, and rl_check is the popup itself. rl_cancle is
 * made visible when the popup opens and hidden by any tab tap, by its own tap and by each popup
 * option.
 */
RelativeLayout rl_dishes,rl_check,rl_cancle;
ArrayList<Menu> almsm = new ArrayList<>();//已有的主食列表
ArrayList<Menu> almss = new ArrayList<>();//已有的汤/粥列表
ArrayList<Menu> almsd = new ArrayList<>();//已有的其他类列表
/**
 * After onCreate, almzs and almsm refer to the same list object, as do almtz and almss, so an edit
 * through either name shows in the other and in the returned extras.
 */
ArrayList<Menu> almzs = new ArrayList<>();//主食列表
ArrayList<Menu> almtz = new ArrayList<>();//汤/粥列表
/**
 * almjc, almlc and almhx start empty and are filled from almsd in onCreate; the tv_edit case
 * writes them back into almsd.
 */
ArrayList<Menu> almlc = new ArrayList<>();//凉菜列表
ArrayList<Menu> almjc = new ArrayList<>();//家常菜列表
ArrayList<Menu> almhx = new ArrayList<>();//海鲜列表
/**
 * Popup and container sizes, read again on each tap of an outlined chip just before the popup is
 * placed.
 */
int checkWidth,checkHeight,allWidth,allHeight;
/**
 * Reused buffer that getLocationOnScreen fills with the screen x and y of rl_dishes.
 */
int[] allLoc = {0,0};
/**
 * Category of the most recent getData call; the response callback compares its own category
 * against it.
 */
String lastCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // These extras replace the empty lists the fields were created with. getSerializableExtra
        // returns null for an absent key, and almsd is iterated below, so the caller must supply
        // "almsd".
        almsm = (ArrayList<Menu>) getIntent().getSerializableExtra("almsm");
        almsd = (ArrayList<Menu>) getIntent().getSerializableExtra("almsd");
        almss = (ArrayList<Menu>) getIntent().getSerializableExtra("almss");

        // Plain reference assignment, not a copy: later adds and removals through almzs or almtz
        // change the very lists that go back in the result.
        almzs=almsm;//主食列表
        almtz=almss;//汤/粥列表

        // Sorts each item of almsd into one of three working lists by exact category text. An item
        // whose category matches none of the three goes into no list, so it is absent from almsd
        // when the tv_edit case rebuilds it.
        for (int i = 0; i < almsd.size(); i++) {
            Menu menu = almsd.get(i);
            String cate = menu.getmCategories(); //家常菜、凉菜、海鲜
            if(cate.equals("家常菜")){
                almjc.add(menu);
            }else if(cate.equals("凉菜")){
                almlc.add(menu);
            }else if(cate.equals("海鲜")){
                almhx.add(menu);
            }
        }
        // init must run first because the chip listeners created by getData use rl_check,
        // rl_dishes and rl_cancle, which init looks up. The first load uses "主食", which matches
        // tv_zs being made non-clickable in init.
        init();
        getData("主食");

    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; the five tab cases all follow one pattern.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_zs:
                // Each tab case hides the overlay and marks the tapped tab as current: not
                // clickable, green text, outlined background. It resets the other four to
                // clickable white text on the solid background, then loads that tab's category.
                rl_cancle.setVisibility(View.INVISIBLE);
                tv_zs.setClickable(false);
                tv_zs.setTextColor(getResources().getColor(R.color.main_green));
                tv_zs.setBackgroundResource(R.drawable.edging_main_round_corner100);

                tv_tz.setClickable(true);
                tv_tz.setTextColor(getResources().getColor(R.color.white));
                tv_tz.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_jcc.setClickable(true);
                tv_jcc.setTextColor(getResources().getColor(R.color.white));
                tv_jcc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_lc.setClickable(true);
                tv_lc.setTextColor(getResources().getColor(R.color.white));
                tv_lc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_hx.setClickable(true);
                tv_hx.setTextColor(getResources().getColor(R.color.white));
                tv_hx.setBackgroundResource(R.drawable.solid_main_round_corner100);
                getData("主食");
                break;
            case R.id.tv_tz:
                rl_cancle.setVisibility(View.INVISIBLE);
                tv_zs.setClickable(true);
                tv_zs.setTextColor(getResources().getColor(R.color.white));
                tv_zs.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_tz.setClickable(false);
                tv_tz.setTextColor(getResources().getColor(R.color.main_green));
                tv_tz.setBackgroundResource(R.drawable.edging_main_round_corner100);

                tv_jcc.setClickable(true);
                tv_jcc.setTextColor(getResources().getColor(R.color.white));
                tv_jcc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_lc.setClickable(true);
                tv_lc.setTextColor(getResources().getColor(R.color.white));
                tv_lc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_hx.setClickable(true);
                tv_hx.setTextColor(getResources().getColor(R.color.white));
                tv_hx.setBackgroundResource(R.drawable.solid_main_round_corner100);

                // The category text passed to getData must match the strings that getData,
                // removeMenu and addMenu test. getData checks an unmatched category against almhx,
                // while removeMenu and addMenu ignore it.
                getData("汤/粥");
                break;
            case R.id.tv_jcc:
                rl_cancle.setVisibility(View.INVISIBLE);
                tv_zs.setClickable(true);
                tv_zs.setTextColor(getResources().getColor(R.color.white));
                tv_zs.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_tz.setClickable(true);
                tv_tz.setTextColor(getResources().getColor(R.color.white));
                tv_tz.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_jcc.setClickable(false);
                tv_jcc.setTextColor(getResources().getColor(R.color.main_green));
                tv_jcc.setBackgroundResource(R.drawable.edging_main_round_corner100);

                tv_lc.setClickable(true);
                tv_lc.setTextColor(getResources().getColor(R.color.white));
                tv_lc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_hx.setClickable(true);
                tv_hx.setTextColor(getResources().getColor(R.color.white));
                tv_hx.setBackgroundResource(R.drawable.solid_main_round_corner100);
                getData("家常菜");
                break;
            case R.id.tv_lc:
                rl_cancle.setVisibility(View.INVISIBLE);
                tv_zs.setClickable(true);
                tv_zs.setTextColor(getResources().getColor(R.color.white));
                tv_zs.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_tz.setClickable(true);
                tv_tz.setTextColor(getResources().getColor(R.color.white));
                tv_tz.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_jcc.setClickable(true);
                tv_jcc.setTextColor(getResources().getColor(R.color.white));
                tv_jcc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_lc.setClickable(false);
                tv_lc.setTextColor(getResources().getColor(R.color.main_green));
                tv_lc.setBackgroundResource(R.drawable.edging_main_round_corner100);

                tv_hx.setClickable(true);
                tv_hx.setTextColor(getResources().getColor(R.color.white));
                tv_hx.setBackgroundResource(R.drawable.solid_main_round_corner100);
                getData("凉菜");
                break;
            case R.id.tv_hx:
                rl_cancle.setVisibility(View.INVISIBLE);
                tv_zs.setClickable(true);
                tv_zs.setTextColor(getResources().getColor(R.color.white));
                tv_zs.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_tz.setClickable(true);
                tv_tz.setTextColor(getResources().getColor(R.color.white));
                tv_tz.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_jcc.setClickable(true);
                tv_jcc.setTextColor(getResources().getColor(R.color.white));
                tv_jcc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_lc.setClickable(true);
                tv_lc.setTextColor(getResources().getColor(R.color.white));
                tv_lc.setBackgroundResource(R.drawable.solid_main_round_corner100);

                tv_hx.setClickable(false);
                tv_hx.setTextColor(getResources().getColor(R.color.main_green));
                tv_hx.setBackgroundResource(R.drawable.edging_main_round_corner100);
                getData("海鲜");
                break;
            case R.id.tv_edit:
                // Rebuilds almsd in place from the three working lists in the order 家常菜, 凉菜, 海鲜.
                // Within each category, items added on this screen come after those that were
                // already held.
                almsd.clear();
                almsd.addAll(almjc);
                almsd.addAll(almlc);
                almsd.addAll(almhx);
                // The result uses the same three keys that onCreate reads from its own intent.
                Intent intent = new Intent();
                intent.putExtra("almsm",almsm);
                intent.putExtra("almsd",almsd);
                intent.putExtra("almss", almss);
                setResult(RESULT_OK,intent);
                finish();
                break;
            // Taps on the base view or on the overlay only hide the overlay.
            case R.id.base:
                rl_cancle.setVisibility(View.INVISIBLE);
                break;
            case R.id.rl_cancle:
                rl_cancle.setVisibility(View.INVISIBLE);
                break;
            // Taps on the popup body are consumed with no action.
            case R.id.rl_check:

                break;
        }
    }

    void getData(final String category) {

        // The list container is emptied before the request goes out, so the previous category's
        // chips disappear at once, even if this request fails or its reply is dropped.
        final LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
        ll_menu.removeAllViews();
        lastCategory = category;
        // Called before MyRetrofit.url is read; its return value is discarded.
        MyRetrofit.getInstance();
        retrofit2.Call<ResponseBody> call = MyRetrofit.url.getMenu(category);
        // enqueue runs the request in the background, and on Android Retrofit delivers onResponse
        // or onFailure on the main thread, which is why the callbacks can touch views directly.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Only the answer for the last category asked for is shown.
                if (!category.equals(lastCategory)) return;
                try {
                    // A missing body, bad JSON or a null data array throws. The catch below
                    // reports it, and no list is shown.
                    final String result = response.body().string();
                    Log.i("getMenuList", result);
                    JSONObject object = new JSONObject(result);
                    // Status 0 builds the chip list. Any other status with msg "未登录" sends the
                    // user to log in, and any other status draws nothing, leaving ll_menu empty.
                    int status = object.optInt("status");
                    String msg = object.optString("msg");

                    if (status == 0) {
                        ArrayList<Menu> alm = new ArrayList<>();

                        // Each server item becomes a Menu built from its mId, mCategories, mName,
                        // mDescription and mPic fields. optInt and optString give default values
                        // for a missing field instead of throwing, and the last two constructor
                        // arguments are the same for every item.
                        JSONArray jsonArray = object.optJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject menuJson = jsonArray.optJSONObject(i);
                            int menuId = menuJson.optInt("mId");
                            String categories = menuJson.optString("mCategories");
                            String name = menuJson.optString("mName");
                            String description = menuJson.optString("mDescription");
                            String pic = menuJson.optString("mPic");

                            Menu menu = new Menu(menuId,categories,name,description,pic,-1,"");
                            alm.add(menu);
                        }

                        // One menu_item block is built per response. Its title row is hidden, so
                        // all chips sit directly in fl_item.
                        final View viewMain = getLayoutInflater().inflate(R.layout.menu_item, null);
                        final RelativeLayout rl_item_title = (RelativeLayout) viewMain.findViewById(R.id.rl_item_title);
                        rl_item_title.setVisibility(View.GONE);
                        final FlowLayout fl_item = (FlowLayout) viewMain.findViewById(R.id.fl_item);
                        final ImageView iv_control = (ImageView) viewMain.findViewById(R.id.iv_control);
                        // Toggles fl_item between shown and hidden and swaps the arrow icon to
                        // match.
                        rl_item_title.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fl_item.getVisibility() == View.GONE) {
                                    fl_item.setVisibility(View.VISIBLE);
                                    iv_control.setImageResource(R.mipmap.array_down_green_solid);
                                } else {
                                    fl_item.setVisibility(View.GONE);
                                    iv_control.setImageResource(R.mipmap.array_left_green_solid);
                                }
                            }
                        });

                        // For each server item, looks for an entry with the same name in the
                        // current category's working list; ids are not compared.
                        for (int i = 0; i < alm.size(); i++) {
                            boolean isSelected =false;
                            int id = -1;
                            final Menu menu = alm.get(i);
                            String name = menu.getmName();
                            int menuId = menu.getMenuId();
                            // A match sets isSelected and maps the held entry's type to id: "购"
                            // gives 0, "成" gives 1 and any other type gives 2. For example, a held
                            // entry with the chip's name and type "成" yields id 1, so the chip is
                            // drawn filled with the label "成". The loop stops at the first match,
                            // so with duplicate names only the first entry's type counts.
                            if(category.equals("主食")){
                                for (int j = 0; j < almzs.size(); j++) {
                                    Menu menux = almzs.get(j);
                                    if(menux.getmName().equals(menu.getmName())){
                                        if(menux.getType().equals("购")){
                                            id = 0;//购
                                        }else if(menux.getType().equals("成")){
                                            id = 1;//成
                                        }else {
                                            id = 2;
                                        }
                                        isSelected =true;
                                        break;
                                    }else isSelected =false;
                                }
                            }else if(category.equals("汤/粥")){
                                for (int j = 0; j < almtz.size(); j++) {
                                    Menu menux = almtz.get(j);
                                    if(menux.getmName().equals(menu.getmName())){
                                        if(menux.getType().equals("购")){
                                            id = 0;//购
                                        }else if(menux.getType().equals("成")){
                                            id = 1;//成
                                        }else {
                                            id = 2;
                                        }
                                        isSelected =true;
                                        break;
                                    }else isSelected =false;
                                }
                            }else if(category.equals("家常菜")){
                                for (int j = 0; j < almjc.size(); j++) {
                                    Menu menux = almjc.get(j);
                                    if(menux.getmName().equals(menu.getmName())){
                                        if(menux.getType().equals("购")){
                                            id = 0;//购
                                        }else if(menux.getType().equals("成")){
                                            id = 1;//成
                                        }else {
                                            id = 2;
                                        }
                                        isSelected =true;
                                        break;
                                    }else isSelected =false;
                                }
                            }else if(category.equals("凉菜")){
                                for (int j = 0; j < almlc.size(); j++) {
                                    Menu menux = almlc.get(j);
                                    if(menux.getmName().equals(menu.getmName())){
                                        if(menux.getType().equals("购")){
                                            id = 0;//购
                                        }else if(menux.getType().equals("成")){
                                            id = 1;//成
                                        }else {
                                            id = 2;
                                        }
                                        isSelected =true;
                                        break;
                                    }else isSelected =false;
                                }
                            }else {
                                for (int j = 0; j < almhx.size(); j++) {
                                    Menu menux = almhx.get(j);
                                    if(menux.getmName().equals(menu.getmName())){
                                        if(menux.getType().equals("购")){
                                            id = 0;//购
                                        }else if(menux.getType().equals("成")){
                                            id = 1;//成
                                        }else {
                                            id = 2;
                                        }
                                        isSelected =true;
                                        break;
                                    }else isSelected =false;
                                }
                            }

                            // Each chip is a menu_item_check view holding the name, a type label,
                            // and a tv_id field with the server id as text.
                            View viewItem = getLayoutInflater().inflate(R.layout.menu_item_check, null);
                            final TextView tv_menu_name = (TextView) viewItem.findViewById(R.id.tv_menu_name);
                            tv_menu_name.setText(name);
                            final TextView tv_menu_check = (TextView) viewItem.findViewById(R.id.tv_menu_check);
                            TextView tv_id = (TextView) viewItem.findViewById(R.id.tv_id);
                            tv_id.setText(menuId+"");
                            // Selected chips are drawn filled with white text and show the type
                            // label, where id 2 is shown as "有". Other chips are outlined with
                            // green text, and their label is invisible but still takes up layout
                            // space.
                            if (isSelected) {
                                tv_menu_name.setBackgroundResource(R.drawable.solid_main_round_corner100);
                                tv_menu_name.setTextColor(getResources().getColor(R.color.white));
                                if(id == 0){
                                    tv_menu_check.setText("购");
                                }else if(id == 1){
                                    tv_menu_check.setText("成");
                                }else {
                                    tv_menu_check.setText("有");
                                }
                                tv_menu_check.setVisibility(View.VISIBLE);
                            } else {
                                tv_menu_name.setTextColor(getResources().getColor(R.color.main_green));
                                tv_menu_name.setBackgroundResource(R.drawable.edging_main_round_corner100);
                                tv_menu_check.setVisibility(View.INVISIBLE);
                            }
                            // The chip's drawn state decides the action: the outlined drawable
                            // means the item is not in the list, so the popup opens. Any other
                            // background means the item is in the list, so it is removed.
                            tv_menu_name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewParent parent = v.getParent();
                                    if(v.getBackground().getCurrent().getConstantState().equals(ContextCompat.getDrawable(MenuActivity.this,R.drawable.edging_main_round_corner100).getConstantState())){
                                        // A corner of the popup is placed at the chip's center.
                                        // The popup opens right and down when it fits inside
                                        // rl_dishes, and flips left and/or up when it would cross
                                        // the right or bottom edge.
                                        rl_cancle.setVisibility(View.VISIBLE);
                                        int myWidth = v.getWidth();//点击view的宽度
                                        int myHeight = v.getHeight();//点击view的高度
                                        checkWidth = rl_check.getWidth();//菜单选择窗口宽度
                                        checkHeight = rl_check.getHeight();//菜单选择窗口高度
                                        allWidth = rl_dishes.getWidth();
                                        allHeight = rl_dishes.getHeight();
                                        rl_dishes.getLocationOnScreen(allLoc);
                                        int myLoc[] = {0,0};
                                        v.getLocationOnScreen(myLoc);//点击View的坐标
                                        // Worked example: rl_dishes at screen (0, 100) sized
                                        // 1080x1600, chip at (900, 500) sized 200x80, popup
                                        // 300x200. tempWidth = 900+100+300 = 1300, not below 1080,
                                        // so left; tempHeight = 500+40+200 = 740, below 1700, so
                                        // down. The 左下 branch then lays the popup out at left 700,
                                        // top 440, right 1000, bottom 640.
                                        int tempWidth = myLoc[0]+myWidth/2+checkWidth;//显示的横向坐标
                                        int tempHeight = myLoc[1]+myHeight/2+checkHeight;//显示的纵向坐标
                                        if(tempWidth<allLoc[0]+allWidth){//右
                                            if (tempHeight<allLoc[1]+allHeight){//右下
                                                Log.i("myloctions","右下");
                                                // Subtracting allLoc turns screen coordinates into
                                                // offsets from the top-left corner of rl_dishes
                                                // before they are passed to layout().
                                                rl_check.layout(myLoc[0] + myWidth / 2 - allLoc[0], myLoc[1] + myHeight / 2- allLoc[1],
                                                        myLoc[0] + myWidth / 2 + checkWidth- allLoc[0], myLoc[1] + myHeight / 2 + checkHeight- allLoc[1]);
                                            }else {//右上
                                                Log.i("myloctions","右上");
                                                rl_check.layout(myLoc[0] + myWidth / 2 - allLoc[0], myLoc[1] - checkHeight -allLoc[1]+ myHeight / 2,
                                                        myLoc[0] + myWidth / 2 + checkWidth - allLoc[0], myLoc[1] - allLoc[1] + myHeight / 2 );
                                            }
                                        }else {//左
                                            if (tempHeight<allLoc[1]+allHeight){//左下
                                                Log.i("myloctions","左下");
                                                rl_check.layout(myLoc[0] - checkWidth - allLoc[0] + myWidth/2, myLoc[1]+ myHeight / 2- allLoc[1],
                                                        myLoc[0] - allLoc[0] + myWidth/2, myLoc[1] + myHeight / 2 + checkHeight- allLoc[1]);
                                            }else {//左上
                                                Log.i("myloctions","左上");
                                                rl_check.layout(myLoc[0]-checkWidth - allLoc[0] + myWidth/2, myLoc[1] - checkHeight- allLoc[1]+ myHeight / 2,
                                                        myLoc[0] - allLoc[0] + myWidth/2, myLoc[1] - allLoc[1] + myHeight / 2);
                                            }
                                        }
                                        // Rebinds the three popup options to this chip, its Menu
                                        // and its category, replacing the previous chip's
                                        // bindings.
                                        setCheckListener((TextView)v,menu,category);
                                    }else {
                                        // Removal path: the chip goes back to outlined with green
                                        // text, the first entry with the same name leaves the
                                        // working list, and the type label in the chip's parent
                                        // row is hidden.
                                        v.setBackgroundResource(R.drawable.edging_main_round_corner100);
                                        ((TextView)v).setTextColor(getResources().getColor(R.color.main_green));
                                        removeMenu(menu,category);
                                        ((RelativeLayout) parent).findViewById(R.id.tv_menu_check).setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                            fl_item.addView(viewItem);
                        }
                        ll_menu.addView(viewMain);
                    } else if (msg.equals("未登录")) {
                        //重新登录
                        Intent it = new Intent();
                        it.setAction("unregist");
                        sendBroadcast(it);
                        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                        editor.putString("phone", "");
                        editor.putString("password", "");
                        editor.apply();
                        Intent intent = new Intent(MenuActivity.this, LoginActivty.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // A network failure only shows a toast; ll_menu stays empty because it was cleared
                // before the call.
                Toast.makeText(MenuActivity.this, "网络请求失败,请检查网络", Toast.LENGTH_SHORT).show();
            }

        });
    }
    /**
     * Removes the first entry whose name equals the item's name from that category's list. almsm
     * is the same object as almzs and almtz the same as almss, so removals show in the returned
     * extras. If nothing matches, or the category is unknown, the lists are unchanged.
     */
    void removeMenu(Menu menu,String category) {//删除菜谱
        String menuName = menu.getmName();
        if(category.equals("主食")){
            for (int j = 0; j < almsm.size(); j++) {
                if(menuName.equals(almsm.get(j).getmName())){
                    almsm.remove(j);
                    break;
                }
            }
        }else if(category.equals("汤/粥")){
            for (int j = 0; j < almtz.size(); j++) {
                if(menuName.equals(almtz.get(j).getmName())){
                    almtz.remove(j);
                    break;
                }
            }
        }else if(category.equals("家常菜")){
            for (int j = 0; j < almjc.size(); j++) {
                if(menuName.equals(almjc.get(j).getmName())){
                    almjc.remove(j);
                    break;
                }
            }
        }else if(category.equals("凉菜")){
            for (int j = 0; j < almlc.size(); j++) {
                if(menuName.equals(almlc.get(j).getmName())){
                    almlc.remove(j);
                    break;
                }
            }
        }else if(category.equals("海鲜")){
            for (int j = 0; j < almhx.size(); j++) {
                if(menuName.equals(almhx.get(j).getmName())){
                    almhx.remove(j);
                    break;
                }
            }
        }

    }

    /**
     * Appends the item to the end of the category's list; almsm and almss here are the same lists
     * getData reads as almzs and almtz. An unknown category adds nothing.
     */
    void addMenu(Menu menu,String cate){
        if(cate.equals("主食")){
            almsm.add(menu);
        }else if(cate.equals("汤/粥")){
            almss.add(menu);
        }else if(cate.equals("家常菜")){
            almjc.add(menu);
        }else if(cate.equals("凉菜")){
            almlc.add(menu);
        }else if(cate.equals("海鲜")){
            almhx.add(menu);
        }
    }

    /**
     * Looks up views by id, so it must follow setContentView. tv_edit gets the text "确定" and is
     * made visible, and tapping it returns the result in onClick.
     */
    void init() {
        tv_zs = (TextView) findViewById(R.id.tv_zs);
        tv_tz = (TextView) findViewById(R.id.tv_tz);
        tv_jcc = (TextView) findViewById(R.id.tv_jcc);
        tv_lc = (TextView) findViewById(R.id.tv_lc);
        tv_hx = (TextView) findViewById(R.id.tv_hx);
        tv_edit = (TextView) findViewById(R.id.tv_edit);

        rl_dishes = (RelativeLayout) findViewById(R.id.rl_dishes);
        rl_check = (RelativeLayout) findViewById(R.id.rl_check);
        rl_cancle = (RelativeLayout) findViewById(R.id.rl_cancle);

        tv_zs.setClickable(false);
        tv_edit.setText("确定");
        tv_edit.setVisibility(View.VISIBLE);

        tv_cgsc = (TextView) findViewById(R.id.tv_cgsc);
        tv_jjcmcp = (TextView) findViewById(R.id.tv_jjcmcp);
        tv_jysc = (TextView) findViewById(R.id.tv_jysc);
    }

    /**
     * Binds each of the three popup options to this chip. An option tap writes its label ("购", "成"
     * or "有") into the chip's type label, fills the chip, hides the overlay, sets that text as the
     * item's type and adds the item through addMenu. The option views are shared, so only the most
     * recently tapped chip's bindings are live.
     */
    void setCheckListener(final TextView tv, final Menu menu, final String category){
        tv_cgsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chip's parent is its menu_item_check row, which holds the type label.
                RelativeLayout rl_menu =(RelativeLayout) tv.getParent();
                TextView tv_menu_check = (TextView)rl_menu.findViewById(R.id.tv_menu_check);
                tv_menu_check.setText("购");
                tv_menu_check.setVisibility(View.VISIBLE);
                tv.setBackgroundResource(R.drawable.solid_main_round_corner100);
                tv.setTextColor(getResources().getColor(R.color.white));
                rl_cancle.setVisibility(View.INVISIBLE);
                menu.setType("购");
                addMenu(menu,category);
            }
        });

        tv_jjcmcp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout rl_menu =(RelativeLayout) tv.getParent();
                TextView tv_menu_check = (TextView)rl_menu.findViewById(R.id.tv_menu_check);
                tv_menu_check.setText("成");
                tv_menu_check.setVisibility(View.VISIBLE);
                tv.setBackgroundResource(R.drawable.solid_main_round_corner100);
                tv.setTextColor(getResources().getColor(R.color.white));
                rl_cancle.setVisibility(View.INVISIBLE);
                menu.setType("成");
                addMenu(menu,category);
            }
        });

        tv_jysc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout rl_menu =(RelativeLayout) tv.getParent();
                TextView tv_menu_check = (TextView)rl_menu.findViewById(R.id.tv_menu_check);
                tv_menu_check.setText("有");
                tv_menu_check.setVisibility(View.VISIBLE);
                tv.setBackgroundResource(R.drawable.solid_main_round_corner100);
                tv.setTextColor(getResources().getColor(R.color.white));
                rl_cancle.setVisibility(View.INVISIBLE);
                menu.setType("有");
                addMenu(menu,category);
            }
        });


        // The popup is shown only after layout() has placed it and its options have been rebound.
        rl_check.setVisibility(View.VISIBLE);
    }
}
