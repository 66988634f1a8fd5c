/*
 * Reads a duration as separate days, hours and minutes plus an inclusive flag. The parts are kept
 * as given and never normalised, so {"hours": 30} stays 30 hours rather than becoming 1 day and 6
 * hours.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class TimeSpan
{
    /**
     * An absent or JSON-null key leaves 0 for each part and false for inclusive.
     */
    private long days = 0;
    private long hours = 0;
    private Boolean inclusive = false;
    private long minutes = 0;

    public TimeSpan(JSONObject obj)
    {
        if (!obj.isNull("days"))
            this.days = obj.optLong("days");
        if (!obj.isNull("hours"))
            this.hours = obj.optLong("hours");
        if (!obj.isNull("minutes"))
            this.minutes = obj.optLong("minutes");
        if (!obj.isNull("inclusive"))
            this.inclusive = obj.optBoolean("inclusive");
    }

    public long getDays() {
        return days;
    }

    public long getHours() {
        return hours;
    }

    public Boolean getInclusive() {
        return inclusive;
    }

    public long getMinutes() {
        return minutes;
    }
}
