/*
 * Models one work or rest period from JSON: its type, start time, record timestamp, location,
 * odometer, work/rest option and a historic flag. Fields whose keys are absent or null keep their
 * defaults, unknown type labels are swallowed to null, and only a bad time string aborts
 * construction with ParseException. DailyRecords orders these events by startTime, and the setters
 * let callers build or adjust events after parsing.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorkRestEvent {
    private WorkRestEventType eventType;
    private Location2 location;

    /**
     * Never read from JSON; only setEdited changes it.
     */
    private boolean edited;
    private boolean historic = false;
    private WorkRestInfo.WorkRestOption workRestOption;
    /**
     * Primitive, so a missing odometer reads as 0, not null.
     */
    private long odometer;
    private ParsedTime startTime;//editabilno
    private ParsedTime timestamp;

    /**
     * Leaves every object field null and historic false; a start time must be set before the event
     * goes through DailyRecords.insertWorkRestEvent.
     */
    public WorkRestEvent() {

    }

    public WorkRestEvent(JSONObject json) throws ParseException {
        if (!json.isNull("eventType")) {
            String eventTypeString = json.optString("eventType");
            try {
                this.eventType = WorkRestEventType.fromLabel(eventTypeString);
            } catch (IllegalArgumentException ignore) {
            }
        }
        if (!json.isNull("historicData")) {
            this.historic = json.optBoolean("historicData");
        }
        if (!json.isNull("location")) {
            this.location = new Location2(json.optJSONObject("location"));
        }
        if (!json.isNull("odometer")) {
            this.odometer = json.optLong("odometer");
        }
        if (!json.isNull("startTime")) {
            this.startTime = new ParsedTime(json.optString("startTime"));
        }
        if (!json.isNull("timestamp")) {
            this.timestamp = new ParsedTime(json.optString("timestamp"));
        }
        // An unknown workRestOption label leaves workRestOption null, as WorkRestInfo does.
        if (!json.isNull("workRestOption")) {
            try {
                this.workRestOption = WorkRestInfo.WorkRestOption.fromLabel(json.optString("workRestOption"));
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    public WorkRestEventType getEventType() {
        return eventType;
    }

    /**
     * Changing the start of an event already held in a DailyRecords list does not move it, so the
     * list can fall out of order.
     */
    public void setStartTime(ParsedTime time) {
        this.startTime = time;
    }

    public void setEventType(WorkRestEventType eventType) {
        this.eventType = eventType;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public ParsedTime getStartTime() {
        return startTime;
    }

    public WorkRestInfo.WorkRestOption getWorkRestOption() {
        return workRestOption;
    }

    public enum WorkRestEventType {
        WORK("Work"),
        REST("Rest");

        private static final Map<String, WorkRestEventType> byLabel = new HashMap<>();

        static {
            for (WorkRestEventType e : WorkRestEventType.values()) {
                byLabel.put(e.label, e);
            }
        }

        private final String label;

        WorkRestEventType(String label) {
            this.label = label;
        }

        /**
         * Exact match on the capitalised labels: "Work" gives WORK, while "work" throws
         * IllegalArgumentException.
         */
        public static WorkRestEventType fromLabel(String label) {
            WorkRestEventType e = byLabel.get(label);
            if (e == null) {
                throw new IllegalArgumentException(label);
            }
            return e;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
