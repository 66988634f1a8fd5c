/*
 * Keeps a timestamp three ways: the raw string, a Date from DateUtils.parseDateTime, and whatever
 * DateUtils.lastSixChars returns as the formatted form. A ParseException from parsing propagates
 * out of the constructor, so no object is built.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;
import java.util.Date;

import com.belronix.barlinka.breach.DateUtils;

public class ParsedTime {
    private String raw;
    private Date date;
    private String formatted;

    public ParsedTime(String timeStamp) throws ParseException {
        this.raw = timeStamp;
        this.date = DateUtils.parseDateTime(timeStamp);
        this.formatted = DateUtils.lastSixChars(timeStamp);
    }

    public String getRaw() {
        return raw;
    }

    public Date getDate() {
        return date;
    }

    public String getFormatted() {
        return formatted;
    }
}
