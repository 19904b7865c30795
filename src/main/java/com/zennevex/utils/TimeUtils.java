package com.zennevex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions between dates, date text and timestamps in milliseconds, in the phone's time zone.
 */
public class TimeUtils {

    // 0 when the text does not match the pattern.
    public static long DateStrToTimestamp(String str, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(str).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long DateToTimestamp(Date date) {
        return date.getTime();
    }

    public static String TimestampToDateStr(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(timestamp));
    }

    public static Date TimestampToDate(long timestamp) {
        return new Date(timestamp);
    }
}
