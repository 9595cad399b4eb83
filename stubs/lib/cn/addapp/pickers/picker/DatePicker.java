/* Stand-in for the addapp pickers' DatePicker (library not available here): the DateTimePicker dialog with
 * year, month and day wheels, or with the year wheel alone in mode 5. */
package cn.addapp.pickers.picker;

import android.app.Activity;

public class DatePicker extends DateTimePicker {
    public interface OnYearMonthDayPickListener extends OnDateTimePickListener {
        void onDatePicked(String year, String month, String day);
    }

    private OnYearMonthDayPickListener dateListener;

    public DatePicker(Activity activity) {
        this(activity, 0);
    }

    /** Mode 0: year, month and day; mode 5: year only. */
    public DatePicker(Activity activity, int mode) {
        super(activity, mode);
        fields = mode == 5 ? 1 : 3;
    }

    public void setRangeStart(int year, int month, int day) {
        setDateRangeStart(year, month, day);
    }

    public void setRangeEnd(int year, int month, int day) {
        setDateRangeEnd(year, month, day);
    }

    public void setRangeStart(int year) {
        start[0] = year;
    }

    public void setRangeEnd(int year) {
        end[0] = year;
    }

    public void setSelectedItem(int year, int month, int day) {
        set(selected, 0, year, month, day);
    }

    public void setSelectedItem(int year) {
        selected[0] = year;
    }

    public void setLabel(String yearLabel, String monthLabel, String dayLabel) {
        labels[0] = yearLabel;
        labels[1] = monthLabel;
        labels[2] = dayLabel;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        dateListener = listener;
    }

    @Override
    void picked(String[] v) {
        if (dateListener != null && v.length == 3) {
            dateListener.onDatePicked(v[0], v[1], v[2]);
        }
        super.picked(v);
    }
}
