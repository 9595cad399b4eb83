/* Stand-in for Chris Banes' Android-PullToRefresh PullToRefreshBase (library not available here): wraps a
 * scrolling view; pulling it down from its top (and, in Mode.BOTH, up from its bottom) past 60dp and letting
 * go shows "正在刷新..." / "正在加载..." and calls the listener, until onRefreshComplete. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode {
        /**
         * Only two modes exist in this stub, while the library's Mode also has DISABLED,
         * PULL_FROM_END and MANUAL_REFRESH_ONLY, so code built against this stub can name neither
         * those values nor a pull from the end alone.
         */
        PULL_FROM_START, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header, footer;
    private final int touchSlop, trigger;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int pull;

    PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = (int) (60 * getResources().getDisplayMetrics().density);
        header = label(context);
        refreshableView = createRefreshableView(context);
        footer = label(context);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        pull = 0;
        show(header, 0, "");
        show(footer, 0, "");
    }

    /** Views declared inside this one in a layout go into the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            // When the refreshable view is not a ViewGroup, this stub adds the child beside the
            // header and footer, while the library throws an UnsupportedOperationException
            // instead.
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return track(e) && pull != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!track(e)) {
            return false;
        }
        if (pull == 0) {
            return true;
        }
        TextView label = pull > 0 ? header : footer;
        int distance = (int) Math.abs(e.getY() - downY) / 2;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            show(label, Math.min(distance, 2 * trigger), distance < trigger ? (pull > 0 ? "下拉刷新" : "上拉加载更多")
                    : (pull > 0 ? "松开刷新" : "松开加载更多"));
        } else if (action == MotionEvent.ACTION_UP && distance >= trigger && listener != null) {
            refreshing = true;
            show(label, trigger, pull > 0 ? "正在刷新..." : "正在加载...");
            if (pull > 0) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            onRefreshComplete();
        }
        return true;
    }

    /** Follows a gesture; false while refreshing, when no pull may start. */
    private boolean track(MotionEvent e) {
        if (refreshing) {
            return false;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            pull = 0;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && pull == 0) {
            float dy = e.getY() - downY;
            if (dy > touchSlop && !refreshableView.canScrollVertically(-1)) {
                pull = 1;
            } else if (dy < -touchSlop && mode == Mode.BOTH && !refreshableView.canScrollVertically(1)) {
                pull = -1;
            }
        }
        return true;
    }

    private TextView label(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(GONE);
        return tv;
    }

    private void show(TextView label, int height, String text) {
        label.setText(text);
        label.getLayoutParams().height = height;
        label.setVisibility(height > 0 ? VISIBLE : GONE);
        label.requestLayout();
    }
}
