package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
public class ButlerAdapter extends BaseAdapter {
    Context context;
    ArrayList<Butler> butlers;

    public ButlerAdapter(Context context, ArrayList<Butler> butlers) {
        this.context = context;
        this.butlers = butlers;
    }

    @Override
    public int getCount() {
        return butlers.size();
    }

    @Override
    public Object getItem(int position) {
        return butlers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.butler_item, parent, false);
        }
        Butler butler = butlers.get(position);
        ImageView iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
        Glide.with(context).load(butler.getuProfilePic()).placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher).into(iv_photo);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(butler.getuName());
        ((ImageView) convertView.findViewById(R.id.iv_check))
                .setImageResource(butler.isChecked() ? R.mipmap.checked : R.mipmap.unchecked);
        return convertView;
    }
}
