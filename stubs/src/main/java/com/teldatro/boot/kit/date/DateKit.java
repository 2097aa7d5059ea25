package com.teldatro.boot.kit.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's date kit: only the members this project calls.
 */
public class DateKit {

    public static String getTimeFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String DateTime2Str(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }
}
