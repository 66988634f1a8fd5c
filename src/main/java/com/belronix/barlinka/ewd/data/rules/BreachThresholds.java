/*
 * Describes the bands of a breach: four severity levels, each given as a from/to TimeRange, plus a
 * single noBreach TimeSpan. A key that is absent or JSON null leaves its band null, so callers
 * must check each getter's result before use. WorkRule builds one of these from its
 * maximumWorkBreach key.
 */
package com.belronix.barlinka.ewd.data.rules;

import org.json.JSONObject;

public class BreachThresholds
{
    private TimeRange criticalBreach;
    private TimeRange minorBreach;
    /**
     * Unlike the four severity bands, noBreach is one TimeSpan rather than a range.
     */
    private TimeSpan noBreach;
    private TimeRange severeBreach;
    private TimeRange substantialBreach;

    public BreachThresholds(JSONObject obj)
    {
        if (!obj.isNull("criticalBreach"))
            this.criticalBreach = new TimeRange(obj.optJSONObject("criticalBreach"));
        if (!obj.isNull("minorBreach"))
            this.minorBreach = new TimeRange(obj.optJSONObject("minorBreach"));
        if (!obj.isNull("noBreach"))
            this.noBreach = new TimeSpan(obj.optJSONObject("noBreach"));
        if (!obj.isNull("severeBreach"))
            this.severeBreach = new TimeRange(obj.optJSONObject("severeBreach"));
        if (!obj.isNull("substantialBreach"))
            this.substantialBreach = new TimeRange(obj.optJSONObject("substantialBreach"));
    }

    public TimeRange getCriticalBreach() {
        return criticalBreach;
    }

    public TimeRange getMinorBreach() {
        return minorBreach;
    }

    public TimeSpan getNoBreach() {
        return noBreach;
    }

    public TimeRange getSevereBreach() {
        return severeBreach;
    }

    public TimeRange getSubstantialBreach() {
        return substantialBreach;
    }
}
