/*
 * Bottom popup in one of two modes, chosen by the constructor: four hour and minute wheels for a
 * daily time span, or year and month wheels for a whole month. Each mode builds its content and
 * wires a confirm button that reports to its listener and dismisses. Both share init for the
 * window setup. Only the constructed mode's layout is inflated.
 */
package com.melvaren.app.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.melvaren.app.catering.R;

import java.util.Calendar;

/**
 * 描述：选一个月(年、月), 以该月第一天到最后一天交给监听者, 月份从1起;
 * 或选营业时间(开始、结束的时和分), 以距0点的毫秒数交给监听者
 */
public class KeywordPopup extends PopupWindow {

    public interface OnKeywordListener {

        void throwDate(int firstYear, int firstMonth, int firstDayOfMonth, int lastYear, int lastMonth, int lastDayOfMonth);
    }

    public interface OnTimeSelectListener {

        void onTimeSelected(int startMillis, int endMillis, int startHour, int startMinute, int endHour, int endMinute);
    }

    public KeywordPopup(Context context, final OnTimeSelectListener listener) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.popup_time_range, null);
        // The order matters: even indexes are hours and odd ones are minutes. The max values, the
        // defaults and the confirm handler all rely on it.
        final NumberPicker[] pickers = {content.findViewById(R.id.time_range_start_hour_np),
                content.findViewById(R.id.time_range_start_minute_np), content.findViewById(R.id.time_range_end_hour_np),
                content.findViewById(R.id.time_range_end_minute_np)};
        // The default span is 9:00 to 21:00.
        int[] defaults = {9, 0, 21, 0};
        for (int i = 0; i < pickers.length; i++) {
            pickers[i].setMinValue(0);
            // Hours run 0–23 and minutes 0–59.
            pickers[i].setMaxValue(i % 2 == 0 ? 23 : 59);
            pickers[i].setValue(defaults[i]);
        }
        content.findViewById(R.id.time_range_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sh = pickers[0].getValue();
                int sm = pickers[1].getValue();
                int eh = pickers[2].getValue();
                int em = pickers[3].getValue();
                // Millisecond offsets from midnight: 9:00 gives 540 × 60000 = 32,400,000. The
                // largest, 23:59, gives 86,340,000, which fits an int. An end before the start is
                // passed on as picked.
                listener.onTimeSelected((sh * 60 + sm) * 60000, (eh * 60 + em) * 60000, sh, sm, eh, em);
                dismiss();
            }
        });
        init(content);
    }

    public KeywordPopup(Context context, final OnKeywordListener listener) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.popup_month_picker, null);
        final NumberPicker yearPicker = content.findViewById(R.id.month_picker_year_np);
        final NumberPicker monthPicker = content.findViewById(R.id.month_picker_month_np);
        Calendar now = Calendar.getInstance();
        // Years run from ten years back up to the current year, starting on the current one.
        yearPicker.setMinValue(now.get(Calendar.YEAR) - 10);
        yearPicker.setMaxValue(now.get(Calendar.YEAR));
        yearPicker.setValue(now.get(Calendar.YEAR));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar months are zero-based, so +1 shows 1–12.
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        content.findViewById(R.id.month_picker_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = yearPicker.getValue();
                int month = monthPicker.getValue();
                Calendar calendar = Calendar.getInstance();
                // clear() drops the current time fields, so only the year, the month and day 1 are
                // set. month − 1 converts back to Calendar's zero-based month, and
                // getActualMaximum then gives 28–31, for example 30 for month 4.
                calendar.clear();
                calendar.set(year, month - 1, 1);
                listener.throwDate(year, month, 1, year, month, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                dismiss();
            }
        });
        init(content);
    }

    private void init(View content) {
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    public void show(View anchor) {
        // Unlike the other popups, this one is pinned to the bottom of the anchor's window rather
        // than dropped below the anchor.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
