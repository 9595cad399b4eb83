/*
 * Shows a two-level catalogue of services fetched from the server and returns the one the user
 * picks to the calling activity as a result Intent. getAllService enqueues a request keyed by
 * MyApplication.cLevel. Its callback parses the JSON data array, inflating one collapsible group
 * per top-level entry and one cell per second-level entry, while third-level entries feed a
 * separate two-column picker panel. Click listeners on cells and picker items write the shared
 * selected* fields. onClick copies those fields into the result on confirm, or clears them when
 * the picker panel is dismissed. isShown records whether that panel is open, so the back key
 * closes the panel before the activity.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolix.master.MyApplication;
import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.MyService;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectServiceActivity extends BaseActivity implements View.OnClickListener{
    TextView tv_title,tv_edit;
    /**
     * The leaf cell currently highlighted, or null until the first leaf cell is picked; any later
     * cell tap resets its background and text colour before drawing a new selection.
     */
    View selectedPre = null;
    /**
     * Current selection, held as the strings that go into the result Intent; empty strings mean
     * nothing is selected.
     */
    String selectedId="",selectedUnit = "",selectedName="",selectedSName = "",selectedPrice="",selectedsMin="";
    /**
     * Parent id of the selection; it is set back to 0 on every clear.
     */
    int selectedSParent;
    /**
     * True while rl_sub_check, the third-level picker panel, is visible; onKeyDown reads it to
     * decide whether back closes the panel or the activity.
     */
    boolean isShown = false;
    /**
     * Picker item currently marked as selected; it is made unclickable so a repeat tap does
     * nothing, and re-enabled when another item takes its place.
     */
    TextView tv_select;
    RelativeLayout rl_sub_check;
    /**
     * The two columns of the picker panel; picker items alternate between them.
     */
    LinearLayout ll_left,ll_right;
    /**
     * Sets the header texts and caches the views the click handlers need, then starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);
        tv_edit = findViewById(R.id.tv_edit);
        tv_edit.setText("确定");
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText("任务选择");
        rl_sub_check = findViewById(R.id.rl_sub_check);
        ll_left = findViewById(R.id.ll_left);
        ll_right = findViewById(R.id.ll_right);
        // The request is asynchronous, so the catalogue appears only once the response arrives.
        getAllService();
    }

    /**
     * Dispatches by view id. Both confirm ids, tv_edit and iv_ensure, put the same seven extras
     * and finish with RESULT_OK, so a caller reads name, sname, id, sParent, sUnit, price and min
     * the same way either way.
     */
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            // If pressed before any choice, the result carries the empty strings and sParent 0.
            case R.id.tv_edit:
                Intent intent = new Intent();
                intent.putExtra("name",selectedName);
                intent.putExtra("sname",selectedSName);
                intent.putExtra("id",selectedId);
                intent.putExtra("sParent",selectedSParent);
                intent.putExtra("sUnit",selectedUnit);

                intent.putExtra("price",selectedPrice);
                intent.putExtra("min",selectedsMin);

                setResult(RESULT_OK,intent);
                finish();
                break;
            // Clears the whole selection, not only the picker's choice, so the child that opening
            // the panel preselected is discarded too.
            case R.id.iv_cancle:
                selectedId = "";
                selectedUnit = "";
                selectedName = "";
                selectedSName = "";
                selectedSParent = 0;
                selectedPrice = "";
                selectedsMin = "";
                rl_sub_check.setVisibility(View.GONE);
                isShown = false;
                break;
            // Listed with no action, so a tap on rl_show does nothing here.
            case R.id.rl_show:
                break;
            // A tap on the panel's root view cancels exactly like iv_cancle.
            case R.id.rl_sub_check:
                selectedId = "";
                selectedUnit = "";
                selectedName = "";
                selectedSName = "";
                selectedSParent = 0;
                selectedPrice = "";
                selectedsMin = "";
                rl_sub_check.setVisibility(View.GONE);
                isShown = false;
                break;
            // Confirms the picker choice with the same extras as the tv_edit path.
            case R.id.iv_ensure:
                Intent in = new Intent();
                in.putExtra("name",selectedName);
                in.putExtra("sname",selectedSName);
                in.putExtra("id",selectedId);
                in.putExtra("sParent",selectedSParent);
                in.putExtra("sUnit",selectedUnit);

                Log.i("myprice","myprice1="+selectedPrice);

                in.putExtra("price",selectedPrice);
                in.putExtra("min",selectedsMin);

                setResult(RESULT_OK,in);
                finish();
                break;
        }
    }
    /**
     * Fetches the catalogue for the current MyApplication.cLevel and builds the whole list inside
     * the callback. ll_services is never cleared, so each call appends another full set of groups.
     */
    void getAllService(){
        // Its return value is dropped; the request is made through the static MyRetrofit.url.
        MyRetrofit.getInstance();
        MyRetrofit.url.getAllService(MyApplication.cLevel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Reading the body and building the views share one try block. A null body, which
                // Retrofit gives for non-2xx replies, malformed JSON or a null view all end in the
                // failure toast, possibly after some groups were already added.
                try{
                    String result = response.body().string();
                    Log.i("getAllService",result);
                    JSONObject object = new JSONObject(result);
                    int status = object.optInt("status");
                    String msg = object.optString("msg");
                    // A status of 0 means success. data is then an array of top-level groups, each
                    // with a subService array of cells, and a cell may have its own subService
                    // array.
                    if(status==0){
                        JSONArray jsonArray = object.optJSONArray("data");
                        ArrayList<MyService> allData = new ArrayList<>();
                        LinearLayout ll_services = findViewById(R.id.ll_services);
                        // If data is absent, jsonArray is null and the length call throws into the
                        // catch block.
                        for (int i=0;i<jsonArray.length();i++){
                            JSONObject object1 = jsonArray.optJSONObject(i);
                            MyService serviceChild = new MyService(0,"","",0,false,0);
                            int sId = object1.optInt("sId");
                            String sName = object1.optString("sName");
                            serviceChild.setId(sId);
                            serviceChild.setName(sName);
                            allData.add(serviceChild);
                            View view = getLayoutInflater().inflate(R.layout.all_service_list_item,null);
                            TextView tv_type = view.findViewById(R.id.tv_type);
                            tv_type.setText(sName);
                            RelativeLayout rl = view.findViewById(R.id.rl_item_title);
                            // The header toggles its group open or closed. It looks up rl_service
                            // and iv_control through its parent, so the header must be a direct
                            // child of the item root that holds them. The arrow points down when
                            // the group is open and left when it is closed.
                            rl.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    View view1 = (View)v.getParent();
                                    RelativeLayout rl_service = view1.findViewById(R.id.rl_service);
                                    ImageView iv_control = view1.findViewById(R.id.iv_control);
                                    if(rl_service.getVisibility()==View.GONE){
                                        rl_service.setVisibility(View.VISIBLE);
                                        iv_control.setImageResource(R.mipmap.array_down_green_solid);
                                    }else{
                                        rl_service.setVisibility(View.GONE);
                                        iv_control.setImageResource(R.mipmap.array_left_green_solid);
                                    }
                                }
                            });
                            ArrayList<MyService> cells= new ArrayList<>();
                            FlowLayout fl_services = view.findViewById(R.id.fl_service);
                            JSONArray subArray = object1.optJSONArray("subService");
                            // A missing subService array gives null, which yields an empty group
                            // rather than an error.
                            for(int j=0;subArray!=null&&j<subArray.length();j++){
                                JSONObject object2 = subArray.optJSONObject(j);
                                JSONArray subArray1 = object2.optJSONArray("subService");
                                // A cell has children only when its own subService array exists
                                // and is non-empty. This flag decides whether a tap opens the
                                // picker or selects the cell directly.
                                boolean isHasSub = true;
                                if(subArray1==null||subArray1.length()==0){
                                    isHasSub = false;
                                }
                                int sCu = object2.optInt("sCu");
                                final int sC = object2.optInt("sC");
                                int sParent = object2.optInt("sParent");
                                String sUnit = object2.optString("sUnit");
                                // optDouble returns NaN when the key is absent, so a cell with no
                                // price carries NaN rather than 0.
                                double sPrice = object2.optDouble("sUnitPrice");
                                double sMin = object2.optDouble("sMin");
                                // sName here is still the top-level group name, passed in together
                                // with the cell's own sParent, unit, price and minimum.
                                MyService cell = new MyService(sParent,sName,sUnit,sPrice,isHasSub,sMin);
                                int sId2 = object2.optInt("sId");
                                String sName2 = object2.optString("sName");
                                cell.setId(sId2);
                                cell.setName(sName2);
                                cells.add(cell);
                                View view1 = getLayoutInflater().inflate(R.layout.service_cell,null);
                                // Built once at load time and captured by the click listener, so
                                // every later tap reuses these objects.
                                final ArrayList<MyService> children = new ArrayList<>();
                                if(isHasSub){
                                    for(int k=0;k<subArray1.length();k++){
                                        JSONObject object3 = subArray1.optJSONObject(k);
                                        int sId3 = object3.optInt("sId");
                                        String sName3 = object3.optString("sName");
                                        String sUnit3 = object3.optString("sUnit");
                                        double sPrice3 = object3.optDouble("sUnitPrice");
                                        double sMin3 = object3.optDouble("sMin");
                                        // Each third-level child gets the group's sId and sName,
                                        // not the cell's, plus its own unit, price and minimum.
                                        // Its display name joins the cell and child names with a
                                        // hyphen, so cell A with child B gives "A-B".
                                        MyService child3 = new MyService(sId,sName,sUnit3,sPrice3,false,sName3,sMin3);
                                        child3.setId(sId3);
                                        child3.setName(sName2+"-"+sName3);
                                        children.add(child3);
                                    }
                                }
                                // Copy of isHasSub for the listener, which can only capture
                                // effectively final locals.
                                final boolean finalIsHasSub = isHasSub;
                                view1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Any earlier leaf highlight is reset first, whether this
                                        // tap opens the picker or selects a leaf.
                                        if(selectedPre!=null){
                                            selectedPre.setBackgroundResource(R.drawable.edging_black_round_corner100);
                                            TextView tv_sn = selectedPre.findViewById(R.id.tv_service_name);
                                            tv_sn.setTextColor(getResources().getColor(R.color.text_black494949));
                                        }
                                        // A cell with children does not select itself. It hides
                                        // tv_edit, rebuilds both picker columns from scratch and
                                        // preselects the first child, so confirming at once
                                        // returns children[0]. children is non-empty here because
                                        // finalIsHasSub requires a non-empty array.
                                        if(finalIsHasSub){
                                            tv_edit.setVisibility(View.GONE);
                                            ll_left.removeAllViews();
                                            ll_right.removeAllViews();

                                            selectedName = children.get(0).getName();
                                            selectedSName = children.get(0).getsParentName();
                                            selectedSParent = children.get(0).getSParent();
                                            selectedId = ""+children.get(0).getId();
                                            selectedUnit = children.get(0).getUnit();

                                            selectedPrice = ""+children.get(0).getsPrice();
                                            selectedsMin = ""+children.get(0).getsMin();
                                            for(int i=0;i<children.size();i++){
                                                final MyService child = children.get(i);
                                                TextView textView = new TextView(SelectServiceActivity.this);
                                                // Each item is 148dp wide. applyDimension converts
                                                // dp to pixels and the cast truncates, so at density
                                                // 2.0 the width is 296px and the 6dp margins become
                                                // 12px.
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        148,
                                                        getResources().getDisplayMetrics()
                                                ), ViewGroup.LayoutParams.WRAP_CONTENT);
                                                params.setMargins(
                                                        0,
                                                        (int)TypedValue.applyDimension(
                                                                TypedValue.COMPLEX_UNIT_DIP,
                                                                6,
                                                                getResources().getDisplayMetrics()
                                                        ),
                                                        0,
                                                        (int)TypedValue.applyDimension(
                                                                TypedValue.COMPLEX_UNIT_DIP,
                                                                6,
                                                                getResources().getDisplayMetrics()
                                                        )
                                                );
                                                textView.setLayoutParams(params);
                                                textView.setText(child.getLastName());
                                                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                                                // Horizontal padding is 10 raw pixels, while the
                                                // vertical padding is 5dp converted to pixels.
                                                textView.setPadding(10, (int)TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        5,
                                                        getResources().getDisplayMetrics()
                                                ), 10, (int)TypedValue.applyDimension(
                                                        TypedValue.COMPLEX_UNIT_DIP,
                                                        5,
                                                        getResources().getDisplayMetrics()
                                                ));
                                                // A tap copies this child's fields into the
                                                // selection, then gives the previous item back its
                                                // clickable state and normal style, then marks this
                                                // item.
                                                textView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        selectedName = child.getName();
                                                        selectedSName = child.getsParentName();
                                                        selectedSParent = child.getSParent();
                                                        selectedId = ""+child.getId();
                                                        selectedUnit = child.getUnit();

                                                        selectedPrice = ""+child.getsPrice();
                                                        selectedsMin = ""+child.getsMin();
                                                        Log.i("mysmin",selectedName+":"+selectedsMin);
                                                        if(tv_select!=null){
                                                            tv_select.setClickable(true);
                                                            tv_select.setBackgroundResource(R.drawable.edging_black_round_corner100);
                                                            tv_select.setTextColor(getResources().getColor(R.color.text_black494949));
                                                        }
                                                        tv_select = (TextView)v;
                                                        v.setClickable(false);
                                                        v.setBackgroundResource(R.drawable.edging_main_round_corner100);
                                                        tv_select.setTextColor(getResources().getColor(R.color.main_green));
                                                    }
                                                });
                                                // The first child starts marked and unclickable,
                                                // matching the preset selection above, and becomes
                                                // the tv_select that the next item tap restores.
                                                if (i==0){
                                                    textView.setTextColor(getResources().getColor(R.color.main_green));
                                                    textView.setBackgroundResource(R.drawable.edging_main_round_corner100);
                                                    tv_select = textView;
                                                    tv_select.setClickable(false);
                                                }else{
                                                    textView.setTextColor(getResources().getColor(R.color.text_black494949));
                                                    textView.setBackgroundResource(R.drawable.edging_black_round_corner100);
                                                    textView.setClickable(true);
                                                }
                                                // Even indices go to the left column and odd ones to
                                                // the right, so five children put 0, 2 and 4 on the
                                                // left and 1 and 3 on the right.
                                                if(i%2==0)ll_left.addView(textView);
                                                else  ll_right.addView(textView);
                                            }
                                            rl_sub_check.setVisibility(View.VISIBLE);
                                            isShown = true;
                                        }else{
                                            // Leaf cell: the selection is read back from the
                                            // hidden TextViews filled when the cell was built, so
                                            // their text is what gets returned.
                                            if(tv_edit.getVisibility()!=View.VISIBLE) tv_edit.setVisibility(View.VISIBLE);
                                            v.setBackgroundResource(R.drawable.edging_main_round_corner100);
                                            TextView tv_servicename = (TextView)v.findViewById(R.id.tv_service_name);
                                            tv_servicename.setTextColor(getResources().getColor(R.color.main_green));
                                            selectedPre = v;
                                            selectedId = ((TextView)v.findViewById(R.id.tv_service_id)).getText().toString();
                                            selectedUnit = ((TextView)v.findViewById(R.id.tv_service_unit)).getText().toString();

                                            selectedName = ((TextView)v.findViewById(R.id.tv_service_name)).getText().toString();
                                            selectedSName = ((TextView)v.findViewById(R.id.tv_service_sname)).getText().toString();
                                            // This text was written from an int, so parseInt gets
                                            // back the same value.
                                            selectedSParent = Integer.parseInt(((TextView)v.findViewById(R.id.tv_sParent_id)).getText().toString());

                                            selectedPrice = ((TextView)v.findViewById(R.id.tv_service_price)).getText().toString();
                                            selectedsMin = ((TextView)v.findViewById(R.id.tv_service_min)).getText().toString();
                                        }
                                    }
                                });
                                // sC of 0 always disables the cell. Otherwise the cell is enabled
                                // when sCu is 1 or cLevel is non-zero, and disabled in every other
                                // case. For example, sC=1 and sCu=0 with cLevel 0 give a grey,
                                // unclickable cell. setClickable(false) must come after
                                // setOnClickListener, because setting a listener makes a view
                                // clickable again.
                                if(sC==0){
                                    view1.setBackgroundResource(R.drawable.edging_gray_round_corner100);
                                    view1.setClickable(false);
                                }else if(sCu==1||MyApplication.cLevel!=0){
                                    view1.setBackgroundResource(R.drawable.edging_black_round_corner100);
                                    TextView tv_servicename = (TextView)view1.findViewById(R.id.tv_service_name);
                                    tv_servicename.setTextColor(getResources().getColor(R.color.text_black494949));
                                    view1.setClickable(true);
                                }else{
                                    view1.setBackgroundResource(R.drawable.edging_gray_round_corner100);
                                    view1.setClickable(false);
                                }
                                // These TextViews carry the cell's data for the leaf click handler
                                // above. The values written here are what a direct selection
                                // returns.
                                TextView tv_servicename = (TextView)view1.findViewById(R.id.tv_service_name) ;
                                TextView tv_serviceid = (TextView)view1.findViewById(R.id.tv_service_id);
                                TextView tv_serviceparentid = (TextView)view1.findViewById(R.id.tv_sParent_id);
                                TextView tv_serviceunit = (TextView)view1.findViewById(R.id.tv_service_unit);
                                TextView tv_servicesname = (TextView)view1.findViewById(R.id.tv_service_sname);
                                TextView tv_serviceprice = (TextView)view1.findViewById(R.id.tv_service_price);
                                TextView tv_servicemin = (TextView)view1.findViewById(R.id.tv_service_min);
                                tv_servicename.setText(cell.getName());
                                tv_serviceid.setText(""+cell.getId());
                                tv_serviceunit.setText(""+cell.getUnit());
                                tv_servicesname.setText(cell.getSParentName());
                                tv_serviceparentid.setText(""+cell.getSParent());
                                tv_serviceprice.setText(""+cell.getsPrice());
                                tv_servicemin.setText(""+cell.getsMin());
                                fl_services.addView(view1);
                            }
                            ll_services.addView(view);
                        }
                    }else{
                        // When msg equals this fixed text, the code broadcasts the unregist
                        // action, blanks the saved phone and password in ph_pwd and opens
                        // LoginActivty. This activity keeps running. Any other non-zero status is
                        // dropped without a message.
                        if(msg.equals("未登录")){
                            Intent intent = new Intent();
                            intent.setAction("unregist");
                            sendBroadcast(intent);
                            SharedPreferences sharedPreferences=getSharedPreferences("ph_pwd", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("phone","");
                            editor.putString("password","");
                            editor.apply();
                            Intent inlogin = new Intent(SelectServiceActivity.this,LoginActivty.class);
                            startActivity(inlogin);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(SelectServiceActivity.this,"获取数据失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called only for transport-level failures; HTTP error replies go to onResponse
                // instead.
                Toast.makeText(SelectServiceActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open picker and clears the whole selection, consuming the key. Only
        // when no picker is shown does the key reach the default handling.
        if(isShown&&keyCode==KeyEvent.KEYCODE_BACK){
            selectedId = "";
            selectedUnit = "";
            selectedName = "";
            selectedSName = "";
            selectedSParent = 0;
            selectedPrice = "";
            selectedsMin = "";
            rl_sub_check.setVisibility(View.GONE);
            isShown = false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
