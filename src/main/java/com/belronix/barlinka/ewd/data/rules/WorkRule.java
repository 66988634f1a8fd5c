/*
 * Reads one work rule from JSON: maximumWork, period and startingPoint TimeSpans, BreachThresholds
 * for maximumWork, a list of break rules and a long-night-work flag. Ruleset constructs each
 * WorkRule and then calls setRuleset, so the back-reference is null until that call.
 */
package com.belronix.barlinka.ewd.data.rules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkRule
{
    private List<NightBreakRule> breaks = null;
    private Boolean longNightWork = false;
    private TimeSpan maximumWork;
    private BreachThresholds maximumWorkBreach;
    private TimeSpan period;
    private Ruleset ruleset;
    private TimeSpan startingPoint;

    public WorkRule(JSONObject obj)
    {
        this.breaks = new ArrayList<>();

        // The JSON key is "break" while the field is breaks; each array element becomes a
        // NightBreakRule, and a missing key leaves the list empty rather than null.
        if (!obj.isNull("break"))
        {
            for (int i = 0; i < obj.optJSONArray("break").length(); i++)
            {
                breaks.add(new NightBreakRule(obj.optJSONArray("break").optJSONObject(i)));
            }
        }

        // The value is read from the key "isLongNightWork" and stays false when that key is
        // absent.
        if (!obj.isNull("isLongNightWork"))
             this.longNightWork = obj.optBoolean("isLongNightWork");
        if (!obj.isNull("maximumWork"))
            this.maximumWork = new TimeSpan(obj.optJSONObject("maximumWork"));
        if (!obj.isNull("maximumWorkBreach"))
            this.maximumWorkBreach = new BreachThresholds(obj.optJSONObject("maximumWorkBreach"));
        if (!obj.isNull("period"))
            this.period = new TimeSpan(obj.optJSONObject("period"));
        if (!obj.isNull("startingPoint"))
            this.startingPoint = new TimeSpan(obj.optJSONObject("startingPoint"));
    }

    public List<NightBreakRule> getBreaks() {
        return breaks;
    }

    /**
     * Ruleset calls this right after constructing the rule; until then ruleset is null.
     */
    public void setRuleset(Ruleset ruleset) {
        this.ruleset = ruleset;
    }

    public Boolean getLongNightWork() {
        return longNightWork;
    }

    public TimeSpan getMaximumWork() {
        return maximumWork;
    }

    public BreachThresholds getMaximumWorkBreach() {
        return maximumWorkBreach;
    }

    public TimeSpan getPeriod() {
        return period;
    }
}
