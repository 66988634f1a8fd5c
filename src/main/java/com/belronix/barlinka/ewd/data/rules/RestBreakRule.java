/*
 * Reads the requirements of a rest break from JSON: a continuous-break TimeSpan and a count of
 * such breaks, a minimumTime TimeSpan, and flags for stationarity and sleeperBerthWhileMoving.
 * NightBreakRule holds one of these under its restBreak key.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class RestBreakRule
{
    private TimeSpan continuousBreak;
    private Boolean continuousBreaksMustBeStationary;
    /**
     * Only this flag defaults to false; the other three boxed flags stay null when their key is
     * absent.
     */
    private Boolean descriptionContainsAtLeast = false;
    private TimeSpan minimumTime;
    private Boolean minimumTimeMustBeStationary;
    /**
     * As a primitive, the count falls back to 0 when the key is absent.
     */
    private long numberOfContinuousBreaks;
    private Boolean sleeperBerthWhileMoving;

    public RestBreakRule(JSONObject obj)
    {
        if (!obj.isNull("continuousBreak"))
            this.continuousBreak = new TimeSpan(obj.optJSONObject("continuousBreak"));
        if (!obj.isNull("continuousBreaksMustBeStationary"))
            this.continuousBreaksMustBeStationary = obj.optBoolean("continuousBreaksMustBeStationary");
        if (!obj.isNull("descriptionContainsAtLeast"))
            this.descriptionContainsAtLeast = obj.optBoolean("descriptionContainsAtLeast");
        if (!obj.isNull("minimumTime"))
            this.minimumTime = new TimeSpan(obj.optJSONObject("minimumTime"));
        if (!obj.isNull("minimumTimeMustBeStationary"))
            this.minimumTimeMustBeStationary = obj.optBoolean("minimumTimeMustBeStationary");
        if (!obj.isNull("numberOfContinuousBreaks"))
            this.numberOfContinuousBreaks = obj.optLong("numberOfContinuousBreaks");
        if (!obj.isNull("sleeperBerthWhileMoving"))
            this.sleeperBerthWhileMoving = obj.optBoolean("sleeperBerthWhileMoving");
    }

    public TimeSpan getContinuousBreak() {
        return continuousBreak;
    }

    public TimeSpan getMinimumTime() {
        return minimumTime;
    }

    public long getNumberOfContinuousBreaks() {
        return numberOfContinuousBreaks;
    }
}
