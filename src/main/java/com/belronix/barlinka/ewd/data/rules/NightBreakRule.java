/*
 * Reads a break rule held inside a WorkRule: its BreachList, counts of night breaks and
 * consecutive night breaks, a time limit and a nested RestBreakRule. Each nested object is built
 * by its own class from the matching sub-object.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class NightBreakRule
{
    private BreachList breachList;
    /**
     * The counts are primitive longs, so an absent key reads as 0 and can't be told apart from an
     * explicit 0.
     */
    private long consecutiveNightBreaks;
    private long nightBreaks;
    private RestBreakRule restBreak;
    private TimeSpan timeLimit;

    public NightBreakRule (JSONObject obj)
    {
        // The BreachList is built through its JSON constructor, so when present its four lists are
        // non-null; when the key is absent, breachList itself is null.
        if (!obj.isNull("breachList"))
            this.breachList = new BreachList(obj.optJSONObject("breachList"));
        if (!obj.isNull("consecutiveNightBreaks"))
            this.consecutiveNightBreaks = obj.optLong("consecutiveNightBreaks");
        if (!obj.isNull("nightBreaks"))
            this.nightBreaks = obj.optLong("nightBreaks");
        if (!obj.isNull("timeLimit"))
            this.timeLimit = new TimeSpan(obj.optJSONObject("timeLimit"));
        if (!obj.isNull("restBreak"))
            this.restBreak = new RestBreakRule(obj.optJSONObject("restBreak"));
    }

    public BreachList getBreachList() {
        return breachList;
    }

    public long getConsecutiveNightBreaks() {
        return consecutiveNightBreaks;
    }

    public long getNightBreaks() {
        return nightBreaks;
    }

    public RestBreakRule getRestBreak() {
        return restBreak;
    }

    public TimeSpan getTimeLimit() {
        return timeLimit;
    }
}
