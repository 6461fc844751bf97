/*
 * Stand-in for the AndroidPicker library's DatePicker (not served here): the platform's
 * DatePickerDialog within the range, answering zero-padded year, month and day.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;

public class DatePicker {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    private final Activity activity;
    private boolean canceledOnTouchOutside;
    private final int[] start = {1970, 1, 1};
    private final int[] end = {2100, 12, 31};
    private final int[] selected = {1970, 1, 1};
    private OnYearMonthDayPickListener listener;

    public DatePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCanceledOnTouchOutside(boolean canceled) {
        canceledOnTouchOutside = canceled;
    }

    /** The platform picker lays itself out. */
    public void setUseWeight(boolean useWeight) {
    }

    /** The platform picker keeps the day while the month or year changes. */
    public void setResetWhileWheel(boolean reset) {
    }

    public void setRangeStart(int year, int month, int day) {
        set(start, year, month, day);
    }

    public void setRangeEnd(int year, int month, int day) {
        set(end, year, month, day);
    }

    public void setSelectedItem(int year, int month, int day) {
        set(selected, year, month, day);
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the platform's DatePickerDialog, whose look is set by the theme, in place of the
     * AndroidPicker library's popup of year, month and day wheels.
     */
    public void show() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                if (listener != null) {
                    listener.onDatePicked(String.format("%04d", year), String.format("%02d", month + 1), String.format("%02d", day));
                }
            }
        }, selected[0], selected[1] - 1, selected[2]);
        dialog.getDatePicker().setMinDate(millis(start));
        dialog.getDatePicker().setMaxDate(millis(end));
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
    }

    private static void set(int[] date, int year, int month, int day) {
        date[0] = year;
        date[1] = month;
        date[2] = day;
    }

    private static long millis(int[] date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date[0], date[1] - 1, date[2]);
        return calendar.getTimeInMillis();
    }
}
