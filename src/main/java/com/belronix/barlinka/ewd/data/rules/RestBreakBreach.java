/*
 * Pairs a continuous-break TimeSpan with a rest-break interval TimeRange read from JSON.
 * BreachSettings builds one from its restBreakBreach key, and an absent key here leaves the
 * matching field null.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class RestBreakBreach
{
    private TimeSpan continuousBreak;
    private TimeRange restBreakInterval;

    public RestBreakBreach(JSONObject obj)
    {
        if (!obj.isNull("continuousBreak"))
            this.continuousBreak = new TimeSpan(obj.optJSONObject("continuousBreak"));
        if (!obj.isNull("restBreakInterval"))
            this.restBreakInterval = new TimeRange(obj.optJSONObject("restBreakInterval"));
    }

    public TimeSpan getContinuousBreak() {
        return continuousBreak;
    }

    public TimeRange getRestBreakInterval() {
        return restBreakInterval;
    }
}
