/*
 * Turns a timestamp into a short relative Chinese label (seconds, minutes or hours ago) for recent
 * times, or a full yyyy-MM-dd HH:mm:ss string for anything a day old or older. Both format
 * overloads funnel into the Date version, which measures against the current clock.
 */
package com.mellevex.e2wplay.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间转换工具类
 */
public class TimeUtils {


    private static final String ONE_SECOND_AGO = "秒前";
    private static final String ONE_MINUTE_AGO = "分钟前";
    private static final String ONE_HOUR_AGO = "小时前";
    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_HOUR = 60*60*1000;

    /**
     * 获取多少秒前，多少分钟前，多少小时前，或格式化时间
     */
    public static String format(long timeStamp) {
        return format(new Date(timeStamp));
    }

    /**
     * 日期格式化显示
     */
    public static String format(Date date){
        String strDate ;
        Date nowDate = new Date();
        long delTime =nowDate.getTime() - date.getTime();
        // A time in the future gives a negative difference and lands here, where the clamp shows
        // it as 1 second ago.
        if(delTime < ONE_MINUTE){
            long seconds= toSeconds(delTime);
            strDate=(seconds<=0?1:seconds)+ONE_SECOND_AGO;
        }else if (delTime < ONE_HOUR * 3/4){
            long minutes=toMinutes(delTime);
            strDate=(minutes<=0?1:minutes)+ONE_MINUTE_AGO;
        }else if(delTime<ONE_HOUR * 24){
            long hours=toHours(delTime);
            strDate=(hours<=0?1:hours)+ONE_HOUR_AGO;
        }else {
            // Uses the device's default time zone and a new formatter on each call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strDate = format.format(date);
        }
        return strDate;
    }

    /**
     * Each step truncates, so 119,999 ms gives 119 s and then 1 minute.
     */
    private static  long toSeconds(long date){
        return date/1000L;
    }
    private static  long toMinutes(long date){
        return toSeconds(date)/60L;
    }
    private static  long toHours(long date){
        return toMinutes(date)/60L;
    }
}
