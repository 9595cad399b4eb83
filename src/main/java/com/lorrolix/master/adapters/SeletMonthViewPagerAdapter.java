package com.lorrolix.master.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The month-tab pages of OrderHistoryActivity. The activity chooses the start page itself from
 * the month, so month is not kept here.
 */
public class SeletMonthViewPagerAdapter extends PagerAdapter {
    List<View> viewList;

    public SeletMonthViewPagerAdapter(List<View> viewList, int month) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewList.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
