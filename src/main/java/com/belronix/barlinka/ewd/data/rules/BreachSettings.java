/*
 * Reads one breach entry: an optional continuous-break TimeRange, an optional RestBreakBreach, a
 * perBlock flag and two stationary flags. Each key that is absent or JSON null leaves its field at
 * its initial value.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class BreachSettings
{
    private TimeRange continuousBreakBreach;
    private Boolean continuousBreakIsStationary;
    /**
     * perBlock defaults to false, while the two stationary flags are boxed and stay null when
     * absent, so they carry a third, unset state.
     */
    private Boolean perBlock = false;
    private RestBreakBreach restBreakBreach;
    private Boolean restBreakIsStationary;

    public BreachSettings(JSONObject obj)
    {
        if (!obj.isNull("continuousBreakBreach"))
            this.continuousBreakBreach = new TimeRange(obj.optJSONObject("continuousBreakBreach"));

        // optBoolean accepts a boolean or the string "true"/"false"; any other value reads as
        // false rather than null.
        if (!obj.isNull("continuousBreakIsStationary"))
            this.continuousBreakIsStationary = obj.optBoolean("continuousBreakIsStationary");

        if (!obj.isNull("perBlock"))
            this.perBlock = obj.optBoolean("perBlock");

        if (!obj.isNull("restBreakBreach"))
            this.restBreakBreach = new RestBreakBreach(obj.optJSONObject("restBreakBreach"));

        if (!obj.isNull("restBreakIsStationary"))
            this.restBreakIsStationary = obj.optBoolean("restBreakIsStationary");
    }

    public TimeRange getContinuousBreakBreach() {
        return continuousBreakBreach;
    }

    public Boolean getPerBlock() {
        return perBlock;
    }

    public RestBreakBreach getRestBreakBreach() {
        return restBreakBreach;
    }
}
