package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.bean.CostDetail;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of cost_detail_item, filled the same way CostDetailActivity fills its own.
 */
public class CostDetailAdapter extends BaseAdapter {
    Context context;
    ArrayList<CostDetail> alcd;

    public CostDetailAdapter(Context context, ArrayList<CostDetail> alcd) {
        this.context = context;
        this.alcd = alcd;
    }

    @Override
    public int getCount() {
        return alcd.size();
    }

    @Override
    public Object getItem(int position) {
        return alcd.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cost_detail_item, parent, false);
        }
        CostDetail cd = alcd.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(cd.getName());
        ((TextView) convertView.findViewById(R.id.tv_type)).setText(cd.getType());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText("服务时间：" + cd.getTime());
        DecimalFormat format = new DecimalFormat("######0.00");
        ((TextView) convertView.findViewById(R.id.tv_cost)).setText("￥ " + format.format(cd.getCost()));
        return convertView;
    }
}
