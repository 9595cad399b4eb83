package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.bean.PayHistory;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of PayHistoryActivity: bill type, amount, time, status, payment method and the 飞豆 used.
 */
public class PayHistoryAdapter extends BaseAdapter {
    Context context;
    ArrayList<PayHistory> alphs;

    public PayHistoryAdapter(Context context, ArrayList<PayHistory> alphs) {
        this.context = context;
        this.alphs = alphs;
    }

    @Override
    public int getCount() {
        return alphs.size();
    }

    @Override
    public Object getItem(int position) {
        return alphs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pay_history_item, parent, false);
        }
        PayHistory ph = alphs.get(position);
        DecimalFormat format = new DecimalFormat("######0.00");
        ((TextView) convertView.findViewById(R.id.tv_type)).setText(ph.getType());
        ((TextView) convertView.findViewById(R.id.tv_paid_amount)).setText("￥ " + format.format(ph.getoPaidAmount()));
        ((TextView) convertView.findViewById(R.id.tv_paid_time)).setText(ph.getoPaidTime());
        ((TextView) convertView.findViewById(R.id.tv_status)).setText(ph.getStatus());
        ((TextView) convertView.findViewById(R.id.tv_paid_method)).setText("支付方式：" + ph.getPaidMethod());
        ((TextView) convertView.findViewById(R.id.tv_fd)).setText(ph.getFd() > 0 ? "飞豆抵扣：" + ph.getFd() : "");
        return convertView;
    }
}
