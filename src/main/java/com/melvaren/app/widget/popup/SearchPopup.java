/*
 * Popup with begin and end date fields. Confirm parses both; on success it sends epoch seconds to
 * the listener and closes, otherwise it shows a toast and stays open.
 */
package com.melvaren.app.widget.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melvaren.app.catering.R;
import com.melvaren.lib.common.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 描述：自定义起止日期(yyyy-MM-dd), 以开始日0点到结束日23:59(秒)交给监听者
 */
public class SearchPopup extends PopupWindow {

    public interface OnSearchListener {

        void throwTimestampRange(long start, long end);
    }

    public SearchPopup(final Context context, final OnSearchListener listener) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.popup_date_range, null);
        final EditText beginEt = content.findViewById(R.id.date_range_begin_et);
        final EditText endEt = content.findViewById(R.id.date_range_end_et);
        content.findViewById(R.id.date_range_confirm_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                // Strict parsing rejects out-of-range parts such as month 13 instead of rolling
                // them into the next year.
                format.setLenient(false);
                try {
                    // Dividing milliseconds by 1000 gives seconds, the unit that
                    // TimePickerPopup.applyTimestamp multiplies back.
                    long start = format.parse(beginEt.getText().toString().trim()).getTime() / 1000;
                    // The end day's midnight plus 86400 − 60 = 86340 seconds is 23:59:00 of that
                    // day, in the device time zone. The two dates are passed on in the order
                    // entered.
                    long end = format.parse(endEt.getText().toString().trim()).getTime() / 1000 + 24 * 3600 - 60;
                    listener.throwTimestampRange(start, end);
                    dismiss();
                } catch (ParseException e) {
                    ToastUtils.show(context, "请输入日期, 如2024-01-31");
                }
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }
}
