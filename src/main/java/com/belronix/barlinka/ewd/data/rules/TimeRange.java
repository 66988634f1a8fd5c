/*
 * Holds a from/to pair of TimeSpans read from JSON; either end is null when its key is absent or
 * JSON null, so callers must check each end.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class TimeRange
{
    private TimeSpan from;
    private TimeSpan to;

    public TimeRange(JSONObject obj)
    {
        if (!obj.isNull("from"))
            this.from = new TimeSpan(obj.optJSONObject("from"));
        if (!obj.isNull("to"))
            this.to = new TimeSpan(obj.optJSONObject("to"));
    }

    public TimeSpan getFrom() {
        return from;
    }

    public TimeSpan getTo() {
        return to;
    }
}
