package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorrolix.master.R;
import com.lorrolix.master.bean.Butler;

import java.util.ArrayList;

/**
 * Butler choices of SelectButlerActivity: photo, name and a check mark for the chosen one.
 * The first entry ("智能分配管家") has no picture and shows the launcher icon.
 */
public class ButlerAdapter extends RowAdapter<Butler> {

    public ButlerAdapter(Context context, ArrayList<Butler> butlers) {
        super(context, butlers, R.layout.butler_item);
    }

    @Override
    void fill(View row, Butler butler) {
        ImageView iv_photo = (ImageView) row.findViewById(R.id.iv_photo);
        Glide.with(context).load(butler.getuProfilePic()).placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher).into(iv_photo);
        ((TextView) row.findViewById(R.id.tv_name)).setText(butler.getuName());
        ((ImageView) row.findViewById(R.id.iv_check))
                .setImageResource(butler.isChecked() ? R.mipmap.checked : R.mipmap.unchecked);
    }
}
