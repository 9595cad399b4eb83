/* Stand-in for the addapp pickers' DateTimePicker (library not available here): a bottom dialog with one
 * NumberPicker wheel per field (year, month, day, hour, minute), kept within the range from the date and
 * time start to the date and time end, calling the listener with the picked values on "确定". */
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

import cn.addapp.pickers.common.LineConfig;

public class DateTimePicker {
    public interface OnDateTimePickListener {
    }

    public interface OnYearMonthDayTimePickListener extends OnDateTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }

    public interface OnYearPickListener extends OnDateTimePickListener {
        void onDateTimePicked(String year);
    }

    protected final Activity activity;
    /** How many of year, month, day, hour, minute are shown. */
    protected int fields = 5;
    final String[] labels = {"年", "月", "日", "时", "分"};
    final int[] start = {1900, 1, 1, 0, 0};
    final int[] end = {2100, 12, 31, 23, 59};
    final int[] selected = new int[5];
    private OnDateTimePickListener listener;
    private int textSize = 16, selectedTextColor = Color.BLACK, lineColor = Color.LTGRAY, gravity = Gravity.BOTTOM;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT, topPadding;
    private boolean canLoop = true, weightEnable = true, topLineVisible = true, applying;
    private LineConfig lineConfig = new LineConfig();

    /** Mode 0: year, month, day, hour and minute (24 h). */
    public DateTimePicker(Activity activity, int mode) {
        this.activity = activity;
        Calendar now = Calendar.getInstance();
        setSelectedItem(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public void setDateRangeStart(int year, int month, int day) {
        set(start, 0, year, month, day);
    }

    public void setDateRangeEnd(int year, int month, int day) {
        set(end, 0, year, month, day);
    }

    public void setTimeRangeStart(int hour, int minute) {
        set(start, 3, hour, minute);
    }

    public void setTimeRangeEnd(int hour, int minute) {
        set(end, 3, hour, minute);
    }

    public void setSelectedItem(int year, int month, int day, int hour, int minute) {
        set(selected, 0, year, month, day, hour, minute);
    }

    public void setOnDateTimePickListener(OnDateTimePickListener listener) {
        this.listener = listener;
    }

    public void setTextSize(int sp) {
        textSize = sp;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    /** The library's 3D wheel look; NumberPicker has only its own flat one. */
    public void setWheelModeEnable(boolean enable) {
    }

    /** Height of the wheels in px. */
    public void setHeight(int height) {
        this.height = height;
    }

    /** Space above the wheels in dp. */
    public void setTopPadding(int dp) {
        topPadding = dp;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    /** true: the wheels share the width equally. */
    public void setWeightEnable(boolean enable) {
        weightEnable = enable;
    }

    /** The line under the 取消 / 确定 bar. */
    public void setTopLineVisible(boolean visible) {
        topLineVisible = visible;
    }

    public void setLineConfig(LineConfig config) {
        lineConfig = config;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(activity);
        TextView cancel = button("取消", Color.GRAY);
        View gap = new View(activity);
        TextView ok = button("确定", selectedTextColor);
        bar.addView(cancel);
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(ok);
        root.addView(bar);
        View line = new View(activity);
        line.setBackgroundColor(lineColor);
        line.setVisibility(topLineVisible ? View.VISIBLE : View.GONE);
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) lineConfig.getThick())));

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER);
        wheels.setPadding(0, dp(topPadding), 0, 0);
        final NumberPicker[] pickers = new NumberPicker[fields];
        normalize(selected);
        for (int i = 0; i < fields; i++) {
            final int index = i;
            NumberPicker p = new NumberPicker(activity) {
                @Override
                public void setValue(int value) {
                    super.setValue(value);
                    if (!applying) {
                        turned(pickers, index);
                    }
                }
            };
            p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (Build.VERSION.SDK_INT >= 29) {
                p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, activity.getResources().getDisplayMetrics()));
                p.setTextColor(selectedTextColor);
                p.setSelectionDividerHeight(Math.max(1, (int) lineConfig.getThick()));
            }
            p.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    turned(pickers, index);
                }
            });
            pickers[i] = p;
            wheels.addView(p, weightEnable ? new LinearLayout.LayoutParams(0, height, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }
        apply(pickers, selected, 0);
        root.addView(wheels);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] values = read(pickers);
                normalize(values);
                System.arraycopy(values, 0, selected, 0, fields);
                dialog.dismiss();
                String[] picked = new String[fields];
                for (int i = 0; i < fields; i++) {
                    picked[i] = i == 0 ? String.valueOf(values[i]) : pad(values[i]);
                }
                picked(picked);
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setGravity(gravity);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /** Hands the picked values (month and later two digits, "03") to the listener. */
    void picked(String[] v) {
        if (listener instanceof OnYearMonthDayTimePickListener && v.length == 5) {
            ((OnYearMonthDayTimePickListener) listener).onDateTimePicked(v[0], v[1], v[2], v[3], v[4]);
        } else if (listener instanceof OnYearPickListener) {
            ((OnYearPickListener) listener).onDateTimePicked(v[0]);
        }
    }

    /** A wheel was turned (by hand or by setValue): the wheels after it follow. */
    private void turned(NumberPicker[] pickers, int index) {
        int[] values = read(pickers);
        normalize(values);
        apply(pickers, values, index + 1);
    }

    /** Moves each field, first to last, into the range that the fields before it allow. */
    private void normalize(int[] values) {
        for (int i = 0; i < fields; i++) {
            int[] range = range(values, i);
            values[i] = Math.max(range[0], Math.min(range[1], values[i]));
        }
    }

    /** The lowest and highest value of field i, given the fields before it. */
    private int[] range(int[] values, int i) {
        boolean atStart = true, atEnd = true;
        for (int k = 0; k < i; k++) {
            atStart &= values[k] == start[k];
            atEnd &= values[k] == end[k];
        }
        int[] min = {0, 1, 1, 0, 0};
        int[] max = {Integer.MAX_VALUE, 12, 31, 23, 59};
        if (i == 2) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(values[0], values[1] - 1, 1);
            max[2] = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        int low = atStart ? Math.max(start[i], min[i]) : min[i];
        int high = atEnd ? Math.min(end[i], max[i]) : max[i];
        return new int[]{low, Math.max(low, high)};
    }

    /** Sets the wheels from field "from" on to their ranges and to the given values. */
    private void apply(NumberPicker[] pickers, int[] values, int from) {
        applying = true;
        for (int i = from; i < fields; i++) {
            int[] range = range(values, i);
            NumberPicker p = pickers[i];
            String[] names = new String[range[1] - range[0] + 1];
            for (int k = 0; k < names.length; k++) {
                names[k] = (i == 0 ? String.valueOf(range[0] + k) : pad(range[0] + k)) + labels[i];
            }
            p.setDisplayedValues(null);
            p.setMinValue(0);
            p.setMaxValue(range[1]);
            p.setMinValue(range[0]);
            p.setDisplayedValues(names);
            p.setValue(values[i]);
            p.setWrapSelectorWheel(canLoop);
        }
        applying = false;
    }

    private int[] read(NumberPicker[] pickers) {
        int[] values = selected.clone();
        for (int i = 0; i < fields; i++) {
            values[i] = pickers[i].getValue();
        }
        return values;
    }

    private TextView button(String text, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setPadding(dp(15), dp(10), dp(15), dp(10));
        return tv;
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    private static String pad(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    static void set(int[] target, int from, int... values) {
        System.arraycopy(values, 0, target, from, values.length);
    }
}
