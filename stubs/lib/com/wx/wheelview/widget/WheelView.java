/* Stand-in for the wx WheelView library's WheelView (library not available here): a NumberPicker wheel
 * over the items of its adapter, showing their toString(). As in the library, the listener hears of the
 * item the wheel settles on: the first one once the wheel is shown, then each one it is turned to. */
package com.wx.wheelview.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

public class WheelView<T> extends NumberPicker {
    public enum Skin {
        /** No selection lines. */
        None
    }

    public static class WheelViewStyle {
        public int textColor = -1;
        public int selectedTextColor = -1;
        public float textSize = -1;
        public float selectedTextSize = -1;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private ArrayWheelAdapter<T> adapter;
    private List<T> data;
    private OnWheelItemSelectedListener<T> listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                notifySelected();
            }
        });
    }

    /** NumberPicker paints all rows alike (API 29+), so the selected row's colour and size are used. */
    public void setStyle(WheelViewStyle style) {
        if (Build.VERSION.SDK_INT >= 29) {
            if (style.selectedTextColor != -1) {
                setTextColor(style.selectedTextColor);
            }
            if (style.selectedTextSize > 0) {
                setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.selectedTextSize, getResources().getDisplayMetrics()));
            }
        }
    }

    public void setSkin(Skin skin) {
        if (skin == Skin.None && Build.VERSION.SDK_INT >= 29) {
            setSelectionDividerHeight(0);
        }
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        this.adapter = adapter;
        refresh();
    }

    public void setWheelData(List<T> list) {
        data = list;
        refresh();
        post(new Runnable() {
            @Override
            public void run() {
                notifySelected();
            }
        });
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    /** Turns the wheel to the item at position, as a user would. */
    public void setSelection(int position) {
        setValue(position);
        notifySelected();
    }

    public int getCurrentPosition() {
        return data == null || data.isEmpty() ? -1 : getValue();
    }

    public T getSelectionItem() {
        return data == null || data.isEmpty() ? null : data.get(getValue());
    }

    private void refresh() {
        if (adapter == null || data == null || data.isEmpty()) {
            return;
        }
        adapter.clear();
        adapter.addAll(data);
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(adapter.getItem(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(names.length - 1);
        setDisplayedValues(names);
        setWrapSelectorWheel(false);
    }

    private void notifySelected() {
        if (listener != null && getSelectionItem() != null) {
            listener.onItemSelected(getValue(), getSelectionItem());
        }
    }
}
