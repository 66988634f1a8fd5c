/*
 * Groups breach settings into four severity lists (critical, minor, severe, substantial), each
 * read from a JSON array whose elements become BreachSettings one by one. The JSON constructor
 * always creates all four lists, so a missing or JSON-null key yields an empty list. The
 * no-argument constructor leaves all four null, so getter callers depend on which constructor
 * built the instance.
 */
package com.belronix.barlinka.ewd.data.rules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BreachList
{
    /**
     * These four lists stay null only when the no-argument constructor is used.
     */
    private List<BreachSettings> criticalBreach = null;
    private List<BreachSettings> minorBreach = null;
    private List<BreachSettings> severeBreach = null;
    private List<BreachSettings> substantialBreach = null;

    public BreachList()
    {
    }

    public BreachList(JSONObject obj)
    {
        this.minorBreach = new ArrayList<>();
        this.severeBreach = new ArrayList<>();
        this.substantialBreach = new ArrayList<>();
        this.criticalBreach = new ArrayList<>();

        if (!obj.isNull("criticalBreach"))
        {
            // optJSONArray is looked up again on each pass and for each element; a value that is
            // not an array makes it return null, which fails with NullPointerException on
            // length(), and an element that is not an object reaches BreachSettings as null.
            for (int i = 0; i < obj.optJSONArray("criticalBreach").length(); i++)
            {
                this.criticalBreach.add(new BreachSettings(obj.optJSONArray("criticalBreach").optJSONObject(i)));
            }
        }

        if (!obj.isNull("minorBreach"))
        {
            for (int i = 0; i < obj.optJSONArray("minorBreach").length(); i++)
            {
                this.minorBreach.add(new BreachSettings(obj.optJSONArray("minorBreach").optJSONObject(i)));
            }
        }

        if (!obj.isNull("severeBreach"))
        {
            for (int i = 0; i < obj.optJSONArray("severeBreach").length(); i++)
            {
                this.severeBreach.add(new BreachSettings(obj.optJSONArray("severeBreach").optJSONObject(i)));
            }
        }

        if (!obj.isNull("substantialBreach"))
        {
            for (int i = 0; i < obj.optJSONArray("substantialBreach").length(); i++)
            {
                this.substantialBreach.add(new BreachSettings(obj.optJSONArray("substantialBreach").optJSONObject(i)));
            }
        }

    }

    /**
     * The getters return the internal list itself, so changes made by a caller show up in this
     * object.
     */
    public List<BreachSettings> getCriticalBreach() {
        return criticalBreach;
    }

    public List<BreachSettings> getMinorBreach() {
        return minorBreach;
    }

    public List<BreachSettings> getSevereBreach() {
        return severeBreach;
    }

    public List<BreachSettings> getSubstantialBreach() {
        return substantialBreach;
    }
}
