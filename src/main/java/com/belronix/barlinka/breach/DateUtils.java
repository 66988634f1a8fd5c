/*
 * Parses ISO-style timestamp text into Dates. It turns ParsedTime values into Calendars fixed at
 * their own offset, does minute and day arithmetic, and checks minute counts against TimeSpan
 * ranges. All members are static; the shared state is the four date formats and the state-to-zone
 * map. addMinutes shows the usual path: toCalendar, then a Calendar step, then
 * formatWithColonOffset, then a new ParsedTime. The range and limit checks first reduce each
 * TimeSpan to minutes with toMinutes.
 */
package com.belronix.barlinka.breach;

import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.rules.TimeRange;
import com.belronix.barlinka.ewd.data.rules.TimeSpan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Four patterns that parseDateTime tries in this order; the last two expect the text to have
     * no colons at all.
     */
    static final DateFormat isoSecondsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    static final DateFormat isoMinutesFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
    static final DateFormat isoCompactSecondsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ");
    static final DateFormat isoCompactMinutesFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmZ");
    private static Map<String, String> stateTimeZones = new HashMap<>();

    // state code to time zone id
    static {
        stateTimeZones.put("NSW", "Australia/NSW");
        stateTimeZones.put("QLD", "Australia/Queensland");
        stateTimeZones.put("ACT", "Australia/ACT");
        stateTimeZones.put("NT", "Australia/North");
        stateTimeZones.put("VIC", "Australia/Victoria");
        stateTimeZones.put("WA", "Australia/West");
        stateTimeZones.put("TAS", "Australia/Tasmania");
        stateTimeZones.put("SA", "Australia/South");
    }

    /**
     * Each ParseException falls through to the next pattern, and only the last pattern's failure
     * reaches the caller. DateFormat.parse reads from the start of the text and does not need to
     * consume all of it.
     */
    public static Date parseDateTime(String dateTime) throws ParseException {
        try {
            return isoSecondsFormat.parse(dateTime);
        } catch (ParseException e) {
            try {
                return isoMinutesFormat.parse(dateTime);
            } catch (ParseException e1) {
                // Every colon goes, the offset's included, so "2024-01-05T10:30+10:00" becomes
                // "2024-01-05T1030+1000".
                String compact = dateTime.replace(":", "");
                try {
                    return isoCompactSecondsFormat.parse(compact);
                } catch (ParseException e2) {
                    return isoCompactMinutesFormat.parse(compact);
                }
            }
        }
}

    /**
     * Counts day boundaries in either order: the difference in day of year, plus the length of
     * each year from the start's year up to the end's. Example: 30 Dec 2023 (day 364) to 2 Jan
     * 2024 (day 2) gives 2 - 364 + 365 = 3. Time of day is ignored, and each calendar's own zone
     * decides its day.
     */
    public static int daysBetween(Calendar startCal, Calendar endCal) {
        if (startCal.after(endCal)) {
            Calendar c = startCal;
            startCal = endCal;
            endCal = c;
        }
        int startDayOfYear = startCal.get(Calendar.DAY_OF_YEAR);
        int endDayOfYear = endCal.get(Calendar.DAY_OF_YEAR);
        int day = endDayOfYear - startDayOfYear;
        int startYear = startCal.get(Calendar.YEAR);
        int endYear = endCal.get(Calendar.YEAR);
        if (startYear != endYear) {
            // The clone keeps startCal from moving; getActualMaximum gives 365 or 366 for the year
            // x is in.
            Calendar x = (Calendar) startCal.clone();
            do {
                day += x.getActualMaximum(Calendar.DAY_OF_YEAR);
                x.add(Calendar.YEAR, 1);
            } while (x.get(Calendar.YEAR) != endYear);
        }
        return day;
    }

    /**
     * TimeZone.getTimeZone falls back to plain GMT for an id it cannot read, so an unreadable
     * suffix yields offset zero.
     */
    public static Calendar gmtCalendar(String formatted) {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT" + formatted));
    }

    /**
     * The instant comes from pt, but the fields are read in the zone built from pt's formatted
     * text.
     */
    public static Calendar toCalendar(ParsedTime pt) {
        Calendar cal = gmtCalendar(pt.getFormatted());
        cal.setTime(pt.getDate());
        return cal;
    }

    public static Date parseDate(String dateString) throws ParseException {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.parse(dateString);
    }

    public static Calendar toCalendarAtHour(ParsedTime pt, int hour) {
        Calendar cal = toCalendar(pt);
        cal.setTime(pt.getDate());
        // Sets the time to that hour exactly in pt's zone, with the smaller fields zeroed.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Changes the caller's calendar in place. Hour 0 means the midnight that starts the same day,
     * and a lenient calendar rolls 24 over to the next day.
     */
    public static void setHourOfDay(Calendar dayStart, int hour) {
        dayStart.set(Calendar.HOUR_OF_DAY, hour);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Inserts a colon before the offset's last two digits, e.g. "+1000" becomes "+10:00".
     */
    public static String formatWithColonOffset(Date date, TimeZone timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(timezone);
        String dateTimeString = sdf.format(date);
        String regex = "(\\d\\d)$";
        dateTimeString =  dateTimeString.replaceAll(regex, ":$1");
        return dateTimeString;
    }

    /**
     * Both calendars use the JVM default zone, whatever offset the dates came with.
     */
    public static int daysBetweenDates(Date start, Date end) {
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(start);
        endCal.setTime(end);
        return daysBetween(startCal, endCal);
    }

    /**
     * The round trip through text keeps the input's offset; a negative count moves backward in
     * time.
     */
    public static ParsedTime addMinutes(ParsedTime parsedTimeOne, int minutesToAdd) throws ParseException {
        Calendar cal = toCalendar(parsedTimeOne);
        cal.add(Calendar.MINUTE, minutesToAdd);
        String formatted = formatWithColonOffset(cal.getTime(), cal.getTimeZone());
        return new ParsedTime(formatted);
    }

    public static long minutesBetween(Date start, Date end) {
        // The division truncates toward zero: 90 s gives 1, and -90 s gives -1.
        return (end.getTime() - start.getTime()) / 60000;
    }

    // UTILS
    public static long toMinutes(TimeSpan timeSpan) {
        long days = timeSpan.getDays();
        long hours = timeSpan.getHours();
        long minutes = timeSpan.getMinutes();
        // Example: 1 day, 2 hours and 5 minutes give 1440 + 120 + 5 = 1565.
        return (days * 24 * 60) + (hours * 60) + minutes;
    }

    // TIME RANGE
    public static boolean isWithinRange( long minutes, TimeRange timeRange ) {
        TimeSpan fromTime = timeRange.getFrom();
        TimeSpan toTime = timeRange.getTo();
        long fromLimit = toMinutes(fromTime);
        long toLimit = toMinutes(toTime);

        // With both limits zero there is no range; a single zero limit leaves that side open.
        if ((fromLimit == 0) && (toLimit == 0)) {
            return false;
        }
        // ensure order of from and to in minutes is correct;
        // each limit is then checked against its own inclusive flag
        if (fromLimit > toLimit) {
            fromLimit = toMinutes(toTime);
            toLimit = toMinutes(fromTime);
        } else {
            TimeSpan tmp = fromTime;
            fromTime = toTime;
            toTime = tmp;
        }
        // Example: with limits 300 and 600, the values 301 to 599 match here, and 300 or 600 go on
        // to the inclusive checks.
        if (((minutes > fromLimit) || (fromLimit == 0)) && ((minutes < toLimit) || (toLimit == 0))){
            return true; // inside limits (first condition)
        }
        if ((minutes == fromLimit) && (toTime.getInclusive())) {
            return true; // at lower limit
        }
        if ((minutes == toLimit) && (fromTime.getInclusive())) {
            return true; // at upper limit
        }
        return false; // minutes is either outside the limits or
                      // equal to a limit but the limit is not inclusive
    }

    /**
     * Unlike the long overload, this one does not reorder the limits, so with from above a nonzero
     * to, only an exact hit on an inclusive limit matches.
     */
    public static boolean isWithinRange(Long minutes, TimeRange timeRange){
        TimeSpan fromTime = timeRange.getFrom();
        TimeSpan toTime = timeRange.getTo();
        Long fromLimit = toMinutes(fromTime);
        Long toLimit = toMinutes(toTime);

        if ((fromLimit == 0) && (toLimit == 0)) {
            return false;
        }

        // A zero limit leaves that side unbounded; a null minutes throws when unboxed.
        if (((minutes > fromLimit) || (fromLimit == 0)) && ((minutes < toLimit) || (toLimit == 0))){
            return true; // inside limits (first condition)
        }
        if ((minutes.longValue() == fromLimit.longValue()) && (timeRange.getFrom().getInclusive())) {
            return true; // at lower limit
        }
        if ((minutes.longValue() == toLimit.longValue()) && (timeRange.getTo().getInclusive())) {
            return true; // at upper limit
        }
        return false; // minutes is either outside the limits or
        // equal to a limit but the limit is not inclusive
    }

    public static boolean isBeforeTime(Long minutes, TimeSpan timeSpan) {
        Long limit = toMinutes(timeSpan);
        // The check is strict, so a value equal to the limit gives false.
        if (minutes.longValue() < limit.longValue()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEmptyTime(TimeSpan duration) {
        if (duration == null) {
            return true;
        }
        // A span whose parts sum to zero also counts as empty.
        return (toMinutes(duration) == 0L);
    }

    public static String lastSixChars(String str) {
        // Throws StringIndexOutOfBoundsException when str is shorter than six characters.
        return str.substring(str.length() - 6);
    }
}
