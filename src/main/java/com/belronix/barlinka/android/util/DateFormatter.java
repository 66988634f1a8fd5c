package com.belronix.barlinka.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date pattern shared between threads: SimpleDateFormat is not thread-safe, so each call holds
 * the lock.
 */
public class DateFormatter {
    private final SimpleDateFormat format;

    public DateFormatter(String pattern) {
        format = new SimpleDateFormat(pattern, Locale.US);
    }

    /** A null date, such as the login time before login, gives "". */
    public synchronized String format(Date date) {
        return date == null ? "" : format.format(date);
    }

    public synchronized Date parse(String text) throws ParseException {
        return format.parse(text);
    }
}
