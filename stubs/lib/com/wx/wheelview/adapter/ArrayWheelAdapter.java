/* Stand-in for the wx WheelView library's ArrayWheelAdapter (library not available here): holds the
 * wheel's items, each shown as its toString(). */
package com.wx.wheelview.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ArrayWheelAdapter<T> extends ArrayAdapter<T> {
    public ArrayWheelAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
