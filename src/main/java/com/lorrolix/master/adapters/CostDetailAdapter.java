/*
 * Renders each CostDetail into a cost_detail_item row through RowAdapter, which inflates or reuses
 * the row and then calls fill.
 */
package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorrolix.master.R;
import com.lorrolix.master.bean.CostDetail;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of cost_detail_item, filled the same way CostDetailActivity fills its own.
 */
public class CostDetailAdapter extends RowAdapter<CostDetail> {

    public CostDetailAdapter(Context context, ArrayList<CostDetail> alcd) {
        super(context, alcd, R.layout.cost_detail_item);
    }

    @Override
    void fill(View row, CostDetail cd) {
        ((TextView) row.findViewById(R.id.tv_name)).setText(cd.getName());
        ((TextView) row.findViewById(R.id.tv_type)).setText(cd.getType());
        ((TextView) row.findViewById(R.id.tv_time)).setText("服务时间：" + cd.getTime());
        // Always prints two decimals and at least one integer digit, rounding half-even. For
        // example, 12.5 prints "12.50" and 0.456 prints "0.46".
        DecimalFormat format = new DecimalFormat("######0.00");
        ((TextView) row.findViewById(R.id.tv_cost)).setText("￥ " + format.format(cd.getCost()));
    }
}
