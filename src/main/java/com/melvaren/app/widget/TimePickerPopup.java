/*
 * Drop-down that turns one of six choices into a date range for its listener. "All" sends four
 * empty strings. Today, this week and this month each work out a begin date, end at now, and go
 * through throwRange, which stamps 00:00 and 23:59. "By month" and "custom" only ask the listener
 * to open another picker; that picker's result has to come back through applyDate or
 * applyTimestamp, which then send the range and close this popup.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melvaren.app.catering.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 描述：单据的时间筛选: 全部、今天、本周、本月, 按月(KeywordPopup选月)或自定义(SearchPopup选起止日).
 * 选定后以 开始日期、结束日期(yyyy-MM-dd)、开始时刻、结束时刻(HH:mm) 交给监听者, 全部时四项为空
 */
public class TimePickerPopup extends PopupWindow implements View.OnClickListener {

    public interface OnTimeListener {

        void throwTimeRange(String beginDate, String endDate, String beginTime, String endTime);

        /**
         * 打开选月
         */
        void attachMonthPicker();

        /**
         * 打开自定义起止日
         */
        void attachDateRangePicker();
    }

    private final OnTimeListener listener;

    public TimePickerPopup(Context context, OnTimeListener listener) {
        super(context);
        this.listener = listener;
        View content = LayoutInflater.from(context).inflate(R.layout.popup_time_picker, null);
        // Every id here must exist in popup_time_picker, because findViewById is used without a
        // null check. Each click lands in onClick below.
        int[] ids = {R.id.time_picker_all_tv, R.id.time_picker_today_tv, R.id.time_picker_week_tv, R.id.time_picker_month_tv,
                R.id.time_picker_by_month_tv, R.id.time_picker_custom_tv};
        for (int id : ids) {
            content.findViewById(id).setOnClickListener(this);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A non-null background lets outside touches and the back key dismiss a focusable
        // PopupWindow on older platform versions.
        setBackgroundDrawable(new ColorDrawable());
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both begin and end start at now. Today has no branch of its own, so it falls through
        // with begin equal to end and yields today to today.
        Calendar begin = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        if (id == R.id.time_picker_all_tv) {
            listener.throwTimeRange("", "", "", "");
            dismiss();
            return;
        } else if (id == R.id.time_picker_week_tv) {
            // Setting the first weekday before the weekday makes Monday resolve within a
            // Monday-based week. If the result still lands after now, stepping back seven days
            // keeps the range from starting in the future.
            begin.setFirstDayOfWeek(Calendar.MONDAY);
            begin.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            if (begin.after(end)) {
                begin.add(Calendar.DATE, -7);
            }
        } else if (id == R.id.time_picker_month_tv) {
            // Only the day changes. The time of day is kept but dropped by format, so on the 20th
            // the range is the 1st to the 20th.
            begin.set(Calendar.DAY_OF_MONTH, 1);
        } else if (id == R.id.time_picker_by_month_tv) {
            // No range is sent and this popup stays open; the picked month comes back through
            // applyDate.
            listener.attachMonthPicker();
            return;
        } else if (id == R.id.time_picker_custom_tv) {
            listener.attachDateRangePicker();
            return;
        }
        throwRange(begin.getTime(), end.getTime());
    }

    /**
     * 选定的年月(月份从1起)的整月
     */
    public void applyDate(int year, int month) {
        // clear() resets every field, including the time, before the year, zero-based month and
        // day are set. For month 2 this sets field 1, and getActualMaximum then gives 28 or 29.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        Date begin = calendar.getTime();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        throwRange(begin, calendar.getTime());
    }

    /**
     * 起止时刻(秒)
     */
    public void applyTimestamp(long start, long end) {
        // start and end are in seconds, so they are multiplied by 1000 into milliseconds. Unlike
        // throwRange, the real times of day are sent.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.CHINA);
        Date begin = new Date(start * 1000);
        Date last = new Date(end * 1000);
        listener.throwTimeRange(format(begin), format(last), time.format(begin), time.format(last));
        dismiss();
    }

    private void throwRange(Date begin, Date end) {
        listener.throwTimeRange(format(begin), format(end), "00:00", "23:59");
        dismiss();
    }

    /**
     * A new formatter is made on every call, so no SimpleDateFormat instance is shared.
     */
    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
