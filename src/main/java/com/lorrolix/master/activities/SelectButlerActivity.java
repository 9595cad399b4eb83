/*
 * Lets the user pick a butler from a list parsed out of the "data" extra, and submits the choice
 * with checkButler. A fixed smart-assignment entry with uId 0 is always first in the list. Tapping
 * a row makes it the only checked row and stores its uId in selected. Submit sends that id, while
 * the back icon and the back key both send 0. The server reply decides the next screen:
 * MainActivity on success, and the login screen when logged out or on an error.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrolix.master.MyRetrofit;
import com.lorrolix.master.R;
import com.lorrolix.master.adapters.ButlerAdapter;
import com.lorrolix.master.bean.Butler;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectButlerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The "result" extra, passed on unchanged to MainActivity after a successful submission.
     */
    String toMain;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_butler);

        //智能分配
        Butler butler0=new Butler(0,"","智能分配管家",true);
        // The default entry is added first and pre-checked, which matches selected's initial value
        // of 0.
        butlers.add(butler0);

        String data=getIntent().getStringExtra("data");
        toMain=getIntent().getStringExtra("result");

        // Expects an object whose "data" array holds uId, uProfilePic and uName for each butler.
        // Any exception, such as one from a missing extra or array, is caught, and entries added
        // before it stay in the list.
        try{
            JSONObject json=new JSONObject(data);
            JSONArray array=json.optJSONArray("data");

            for(int i=0; i<array.length(); i++){
                JSONObject j=array.optJSONObject(i);
                int uId=j.optInt("uId");
                String profilePic=j.optString("uProfilePic");
                String name=j.optString("uName");
                Butler mbutler=new Butler(uId,profilePic,name,false);
                butlers.add(mbutler);
            }
            ba.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }


        // The adapter wraps the same butlers list, so the rows added above appear once setAdapter
        // runs.
        lv_list=(ListView)findViewById(R.id.lv_list);
        ba=new ButlerAdapter(this,butlers);

        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks only the tapped row and unchecks all others. For example, tapping
                // position 2 sets selected to the uId of butlers.get(2) and leaves row 2 as the
                // only checked row. selected is reassigned on each pass, always with the same
                // value.
                for(int i=0; i<butlers.size(); i++){
                    Butler mb= butlers.get(i);
                    selected=butlers.get(position).getuId();  //获取点中管家的id
                    if(position ==i){
                        mb.setChecked(true);
                    }else{
                        mb.setChecked(false);
                    }
                }
                ba.notifyDataSetChanged();
            }
        });

        lv_list.setAdapter(ba);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                checkButler(0);
                break;
            case R.id.tv_submit:
                checkButler(selected);
                break;
        }
    }

    /**
     * Filled in onCreate: index 0 is the smart-assignment entry, and later indexes follow the
     * order of the JSON array.
     */
    ArrayList<Butler> butlers= new ArrayList<>();
    ListView lv_list;
    ButlerAdapter ba;
    int selected=0;  //默认是智能分配


    /**
     * Submits uid as the chosen butler and acts on the reply. status 0 opens MainActivity and
     * finishes. A "未登录" msg broadcasts "unregist", blanks the saved phone and password and opens
     * login. Any other status leaves the user here with no message.
     */
    void checkButler(final int uid ){

        MyRetrofit.getInstance();
        Call<ResponseBody> call=  MyRetrofit.url.checkButler(uid);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    String s=response.body().string();
                    Log.i("hasButler",s);

                    JSONObject json=new JSONObject(s);
                    int status=json.optInt("status");
                    String msg=json.optString("msg");
                    if(status ==0){
                        Intent intent=new Intent(SelectButlerActivity.this,MainActivity.class);
                        intent.putExtra("result",toMain);
                        startActivity(intent);
                        finish();
                    }else if(msg.equals("未登录")){
                        Intent it=new Intent();
                        it.setAction("unregist");
                        sendBroadcast(it);

                        SharedPreferences.Editor editor = getSharedPreferences("ph_pwd", MODE_PRIVATE).edit();
                        editor.putString("phone", "");
                        editor.putString("password", "");
                        editor.apply();
                        Intent i=new Intent(SelectButlerActivity.this, LoginActivty.class);
                        startActivity(i);
                    }
                }catch (Exception e){
                    // A body that cannot be read or parsed sends the user to the login screen
                    // without clearing the saved credentials.
                    e.printStackTrace();
                    Intent intent=new Intent(SelectButlerActivity.this,LoginActivty.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure also leads to the login screen, after a toast.
                Toast.makeText(SelectButlerActivity.this,"网络请求失败,请检查网络",Toast.LENGTH_SHORT).show();
                Intent intent=new Intent(SelectButlerActivity.this,LoginActivty.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键：按智能分配提交
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Returning true stops the default back handling, so this screen closes only through
            // one of checkButler's reply paths.
            checkButler(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
