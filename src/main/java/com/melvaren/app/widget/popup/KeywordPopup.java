package com.melvaren.app.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.melvaren.app.catering.R;

import java.util.Calendar;

/**
 * 描述：选一个月(年、月), 以该月第一天到最后一天交给监听者, 月份从1起
 */
public class KeywordPopup extends PopupWindow {

    public interface OnKeywordListener {

        void throwDate(int firstYear, int firstMonth, int firstDayOfMonth, int lastYear, int lastMonth, int lastDayOfMonth);
    }

    public KeywordPopup(Context context, final OnKeywordListener listener) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.popup_month_picker, null);
        final NumberPicker yearPicker = content.findViewById(R.id.month_picker_year_np);
        final NumberPicker monthPicker = content.findViewById(R.id.month_picker_month_np);
        Calendar now = Calendar.getInstance();
        yearPicker.setMinValue(now.get(Calendar.YEAR) - 10);
        yearPicker.setMaxValue(now.get(Calendar.YEAR));
        yearPicker.setValue(now.get(Calendar.YEAR));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);
        content.findViewById(R.id.month_picker_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = yearPicker.getValue();
                int month = monthPicker.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(year, month - 1, 1);
                listener.throwDate(year, month, 1, year, month, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                dismiss();
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }
}
