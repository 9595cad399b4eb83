/*
 * Shares the list, context and row layout id among the concrete adapters. getView inflates the
 * layout only when no row is offered for reuse, then always calls the subclass's fill, so fill
 * must set every view it touches.
 */
package com.lorrolix.master.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of beans shown one row layout each; subclasses fill a row from its bean.
 */
abstract class RowAdapter<T> extends BaseAdapter {
    Context context;
    ArrayList<T> items;
    int rowLayout;

    RowAdapter(Context context, ArrayList<T> items, int rowLayout) {
        this.context = context;
        // The list is kept by reference, and getCount reads its current size on each call.
        this.items = items;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the row; the list view adds the row itself.
            convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        fill(convertView, items.get(position));
        return convertView;
    }

    abstract void fill(View row, T item);
}
