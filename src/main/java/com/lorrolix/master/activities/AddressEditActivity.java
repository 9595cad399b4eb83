/*
 * Lets the user type a home address of at most 20 characters and returns it to the calling
 * activity. The confirm text and clear icon are visible only while the field holds text.
 * Confirming sends the trimmed address back as the "address" extra with RESULT_OK, and the back
 * button finishes without setting a result.
 */
package com.lorrolix.master.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.listener.ValidCharacterListener;

public class AddressEditActivity extends BaseActivity implements View.OnClickListener{
    EditText et_address;
    TextView tv_edit;
    ImageView iv_delete;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_edit);
        ((TextView) findViewById(R.id.tv_title)).setText("家庭地址");
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setText("确定");
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        et_address = (EditText) findViewById(R.id.et_address);
        // The text watcher is handed to ValidCharacterListener together with the field rather than
        // being added to the EditText directly.
        ValidCharacterListener validCharacterListener = new ValidCharacterListener();
        validCharacterListener.setEditText(et_address);
        validCharacterListener.addListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = s.toString();
                // Cuts longer input back to its first 20 characters; for example, a 23-character
                // paste keeps characters 0 to 19.
                if (currentText.length() > 20){
                    et_address.setText(currentText.subSequence(0 ,20));
                }
                // Hiding confirm while the field is empty means an empty address cannot be
                // confirmed, since a GONE view receives no clicks.
                if (TextUtils.isEmpty(s.toString())){//还没输入
                    tv_edit.setVisibility(View.GONE);
                    iv_delete.setVisibility(View.GONE);
                }else {
                    tv_edit.setVisibility(View.VISIBLE);
                    iv_delete.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_edit:
                // Trimmed, so surrounding spaces are not returned; an entry of only spaces returns
                // an empty string.
                String address = et_address.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("address", address);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.iv_delete:
                et_address.setText("");
                break;
        }
    }
}
