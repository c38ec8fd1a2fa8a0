package com.melvaren.app.util;

import java.util.Calendar;

/**
 * 描述：日期格式化工具
 */
public class DateFormats {

    /**
     * 获取一天的开始时间
     *
     * @param seconds 时间戳(秒)
     * @return 当天0点的时间戳(秒)
     */
    public static int toDayStart(int seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }
}
