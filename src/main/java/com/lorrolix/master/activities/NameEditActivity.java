/*
 * Collects a name from the user and hands it back to the calling activity. A text watcher added
 * through ValidCharacterListener shows the confirm text and the clear icon only while the field
 * has text. Tapping confirm returns the trimmed input under the "name" extra with RESULT_OK, the
 * clear icon empties the field, and back closes without setting a result.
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

public class NameEditActivity extends BaseActivity implements View.OnClickListener{

    TextView tv_edit;
    EditText et_name;
    ImageView iv_delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_edit);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("姓名填写");

        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setText("确定");

        iv_delete = (ImageView)findViewById(R.id.iv_delete);

        et_name = (EditText) findViewById(R.id.et_name);
        ValidCharacterListener vcl = new ValidCharacterListener();
        vcl.setEditText(et_name);
        // Only afterTextChanged does any work; it runs after every edit, including the
        // programmatic clear in onClick.
        vcl.addListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text hides both confirm and clear, so an empty field cannot be confirmed;
                // a field holding only spaces still counts as non-empty here.
                if(TextUtils.isEmpty(editable.toString())){
                    tv_edit.setVisibility(View.GONE);
                    iv_delete.setVisibility(View.GONE);
                }else{
                    tv_edit.setVisibility(View.VISIBLE);
                    iv_delete.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_edit:
                // Trimming happens only on confirm: "  Li " is returned as "Li", and a field of
                // only spaces is returned as an empty string.
                String name = et_name.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("name",name);
                setResult(RESULT_OK,intent);
                finish();
                break;
            case R.id.iv_delete:
                // Clearing the text fires afterTextChanged, which hides the confirm and clear
                // controls again.
                et_name.setText("");
                break;
        }
    }
}
