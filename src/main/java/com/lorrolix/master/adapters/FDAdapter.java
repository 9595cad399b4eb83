package com.lorrolix.master.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.bean.FDDetail;

import java.util.ArrayList;

/**
 * Rows of MyFDActivity's 飞豆 flow: item, signed amount, order number (if any), kind and time.
 */
public class FDAdapter extends RowAdapter<FDDetail> {

    public FDAdapter(Context context, ArrayList<FDDetail> alfdds) {
        super(context, alfdds, R.layout.fd_item);
    }

    @Override
    void fill(View row, FDDetail fdd) {
        ((TextView) row.findViewById(R.id.tv_title)).setText(fdd.getTitle());
        // The amount comes signed (a deduction is negative); a gain gets its "+".
        int account = fdd.getAccount();
        ((TextView) row.findViewById(R.id.tv_account)).setText((account > 0 ? "+" : "") + account);
        String number = fdd.getNumber();
        ((TextView) row.findViewById(R.id.tv_number)).setText(TextUtils.isEmpty(number) ? "" : "订单号：" + number);
        ((TextView) row.findViewById(R.id.tv_type)).setText(fdd.getType());
        ((TextView) row.findViewById(R.id.tv_time)).setText(fdd.getTime());
    }
}
