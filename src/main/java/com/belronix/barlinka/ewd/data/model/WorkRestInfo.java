/*
 * Reads a work/rest record from a JSON object: an optional timestamp parsed into ParsedTime, a
 * work/rest option matched by its text label, and an accreditation number kept as a string. The
 * nested enum pairs each constant with the label used in the JSON. A static table built once when
 * the class loads lets the constructor turn a label back into a constant.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkRestInfo
{
    public enum WorkRestOption {
        STANDARD("Standard"),
        STANDARD_BUS("StandardBus"),
        BFM("BFM"),
        AFM("AFM"),
        EXEMPTION("Exemption");

        private final String label;

        WorkRestOption(String label)
        {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * The static block fills this from values(), so every constant is reachable by its label;
         * the five labels are distinct, so no entry overwrites another.
         */
        private static final Map<String, WorkRestOption> labelLookup = new HashMap<String, WorkRestOption>();

        static {
            for (WorkRestOption t : WorkRestOption.values()) {
                labelLookup.put(t.label, t);
            }
        }

        /**
         * The match is exact and case-sensitive: "Standard" gives STANDARD, while "standard"
         * throws IllegalArgumentException carrying the unmatched label.
         */
        public static WorkRestOption fromLabel(String label) {
            WorkRestOption result = labelLookup.get(label);
            if (result == null) {
                throw new IllegalArgumentException(label);
            }

            return result;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private ParsedTime timestamp;
    private WorkRestOption workRestOption;
    private String afmAccreditationNumber;

    /**
     * A key that is absent or JSON null leaves its field null; the ParseException can come only
     * from building the ParsedTime.
     */
    public WorkRestInfo(JSONObject obj) throws ParseException
    {
        if (!obj.isNull("afmAccreditationNumber")) {
            this.afmAccreditationNumber = obj.optString("afmAccreditationNumber");
        }

        if (!obj.isNull("timestamp")) {
            this.timestamp = new ParsedTime(obj.optString("timestamp"));
        }

        if (!obj.isNull("workRestOption")) {
            String workOptionLabel = obj.optString("workRestOption");
            // An unrecognised label is caught here, so workRestOption stays null just as if the
            // key were missing, and getWorkRestOption callers must handle null.
            try {
                this.workRestOption = WorkRestOption.fromLabel(workOptionLabel);
            } catch (IllegalArgumentException iae) {}
        }
    }

    public ParsedTime getTimestamp() {
        return timestamp;
    }

    public WorkRestOption getWorkRestOption() {
        return workRestOption;
    }
}
