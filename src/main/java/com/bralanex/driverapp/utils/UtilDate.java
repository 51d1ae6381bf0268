package com.bralanex.driverapp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for request fields.
 */
public class UtilDate {

    /**
     * The current time in UTC as "yyyy-MM-dd HH:mm:ss", for example "2024-03-05 17:04:09".
     */
    public static String getCurrentUTCTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
