package com.lorrolix.master.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.bean.FDDetail;

import java.util.ArrayList;

/**
 * Rows of MyFDActivity's 飞豆 flow: item, signed amount, order number (if any), kind and time.
 */
public class FDAdapter extends BaseAdapter {
    Context context;
    ArrayList<FDDetail> alfdds;

    public FDAdapter(Context context, ArrayList<FDDetail> alfdds) {
        this.context = context;
        this.alfdds = alfdds;
    }

    @Override
    public int getCount() {
        return alfdds.size();
    }

    @Override
    public Object getItem(int position) {
        return alfdds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fd_item, parent, false);
        }
        FDDetail fdd = alfdds.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(fdd.getTitle());
        // The amount comes signed (a deduction is negative); a gain gets its "+".
        int account = fdd.getAccount();
        ((TextView) convertView.findViewById(R.id.tv_account)).setText((account > 0 ? "+" : "") + account);
        String number = fdd.getNumber();
        ((TextView) convertView.findViewById(R.id.tv_number)).setText(TextUtils.isEmpty(number) ? "" : "订单号：" + number);
        ((TextView) convertView.findViewById(R.id.tv_type)).setText(fdd.getType());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(fdd.getTime());
        return convertView;
    }
}
