/*
 * Static helpers that turn Unix timestamps given as int seconds into day starts, date strings and
 * durations. Seconds are widened to milliseconds with a long multiply before they reach Calendar
 * or Date. Formatting uses the device's default time zone and locale. The time-of-day formatter is
 * the exception: it does plain arithmetic.
 */
package com.melvaren.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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
        // Multiplying by 1000L keeps the product in long; an int multiply would overflow for any
        // current timestamp.
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Midnight is taken in the default time zone, so the same input can give different results
        // on devices set to different zones.
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * 按指定格式格式化时间
     *
     * @param seconds 时间戳(秒)
     * @param pattern 格式，如"MM月dd日"、"yyyy年MM月"
     */
    public static String format(int seconds, String pattern) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * 格式化一天中的时刻，不做时区换算
     *
     * @param secondsOfDay 距0点的秒数，如32400
     * @return "HH:mm"，如"09:00"
     */
    public static String format(int secondsOfDay) {
        int minutes = secondsOfDay / 60;
        // Hours wrap at 24. For example, 32400 gives 540 minutes, which is 9 h 0 min, "09:00".
        // 90000 gives 1500 minutes, 25 % 24 = 1, "01:00". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    /**
     * 格式化日期
     *
     * @return "yyyy-MM-dd"
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /**
     * 今天的日期
     *
     * @return "yyyy-MM-dd"
     */
    public static String today() {
        return formatDate(new Date());
    }

    /**
     * 格式化时间戳，精确到秒
     *
     * @param seconds 时间戳(秒)
     * @return "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatSeconds(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * 两个时间之间的时长
     *
     * @param beginSeconds 开始时间戳(秒)
     * @param endSeconds   结束时间戳(秒)
     * @return 如"45分钟"、"1小时5分钟"，结束早于开始时为"0分钟"
     */
    public static String formatDuration(int beginSeconds, int endSeconds) {
        // Negative spans clamp to 0 and partial minutes are dropped. For example, 3900 s gives 65
        // minutes, shown as 1 hour 5 minutes, and 3599 s gives 59 minutes.
        int minutes = Math.max(0, endSeconds - beginSeconds) / 60;
        if (minutes < 60) {
            return minutes + "分钟";
        }
        return (minutes / 60) + "小时" + (minutes % 60) + "分钟";
    }
}
