/*
 * Renders each PayHistory into a pay_history_item row through RowAdapter. fill sets every text in
 * the row, so a reused row carries nothing over from its previous bean.
 */
package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.bean.PayHistory;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of PayHistoryActivity: bill type, amount, time, status, payment method and the 飞豆 used.
 */
public class PayHistoryAdapter extends RowAdapter<PayHistory> {

    public PayHistoryAdapter(Context context, ArrayList<PayHistory> alphs) {
        super(context, alphs, R.layout.pay_history_item);
    }

    @Override
    void fill(View row, PayHistory ph) {
        // Always shows two fixed decimals: 3 prints "3.00" and 19.999 rounds to "20.00". When fd
        // is 0 or less, the 飞豆 line is set to empty rather than hidden, which also clears a reused
        // row.
        DecimalFormat format = new DecimalFormat("######0.00");
        ((TextView) row.findViewById(R.id.tv_type)).setText(ph.getType());
        ((TextView) row.findViewById(R.id.tv_paid_amount)).setText("￥ " + format.format(ph.getoPaidAmount()));
        ((TextView) row.findViewById(R.id.tv_paid_time)).setText(ph.getoPaidTime());
        ((TextView) row.findViewById(R.id.tv_status)).setText(ph.getStatus());
        ((TextView) row.findViewById(R.id.tv_paid_method)).setText("支付方式：" + ph.getPaidMethod());
        ((TextView) row.findViewById(R.id.tv_fd)).setText(ph.getFd() > 0 ? "飞豆抵扣：" + ph.getFd() : "");
    }
}
