/*
 * Turns records into rows for JSON output: fromEventRecord makes one WORK row from an EventRecord,
 * and fromDaySchedule makes one REST row per timeline entry of a DaySchedule. Each row takes its
 * time from a work/rest event's raw start string and its period from DurationFormatter.
 */
package com.belronix.barlinka.workrest.model;

import com.belronix.barlinka.breach.DurationFormatter;
import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.model.WorkRestEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkRestEntry {
    /**
     * String fields start as empty strings, so a row built directly still writes them in toJson.
     */
    String time = "";
    String workRestOption = "";
    String periodOfTime = "";
    WorkRestEvent.WorkRestEventType eventType;
    BreachLevel breachLevel;

    ParsedTime endRest;

    TimelineEntry timelineEntry;

    EventRecord eventRecord;

    public static WorkRestEntry fromEventRecord(EventRecord event, DailyRecords records) {
        WorkRestEntry entry = new WorkRestEntry();
        // The record's day index selects the event whose raw start string becomes the row time;
        // the index must be in range and the option non-null.
        entry.time = records.getWorkRestEvents().get(event.getDayIndex()).getStartTime().getRaw();
        entry.workRestOption = event.getWorkRestOption().toString();
        entry.periodOfTime = DurationFormatter.formatDuration(event.getInterval());
        entry.eventType = WorkRestEvent.WorkRestEventType.WORK;
        entry.breachLevel = event.getBreachLevel();
        entry.eventRecord =event;
        return entry;
    }

    public static List<WorkRestEntry> fromDaySchedule(DaySchedule schedule, DailyRecords dailyRecords) {

        // Events are read from the schedule's own record, not from the dailyRecords argument.
        DailyRecords records = schedule.getRecord();
        List<TimelineEntry> timelineEntries = schedule.getTimelineEntries();

        List<WorkRestEntry> results = new ArrayList<>();

        int dayIndex = schedule.getDayIndex();
        // The event at the schedule's day index supplies one start time that every row shares as
        // endRest.
        ParsedTime startOfShift = records.getWorkRestEvents().get(dayIndex).getStartTime();

        for (TimelineEntry timelineEntry : timelineEntries) {
            // Each entry's sortIndex picks its event, so an entry still holding the default -1
            // throws here.
            WorkRestEvent event = records.getWorkRestEvents().get(timelineEntry.getSortIndex());
            WorkRestEntry entry = new WorkRestEntry();
            entry.time = event.getStartTime().getRaw();
            entry.workRestOption = schedule.getWorkRestOption().toString();
            entry.periodOfTime = DurationFormatter.formatDuration(schedule.getInterval());
            entry.eventType = WorkRestEvent.WorkRestEventType.REST;
            entry.breachLevel = timelineEntry.getBreachLevel();
            entry.endRest = startOfShift;
            entry.timelineEntry = timelineEntry;
            results.add(entry);
        }

        return results;

    }

    public JSONObject toJson() throws JSONException {
        JSONObject myObject = new JSONObject();
        myObject.put("time", getTime());
        myObject.put("workRestOption", getWorkRestOption());
        myObject.put("periodOfTime", getPeriodOfTime());
        myObject.put("eventType", getEventType());
        myObject.put("breachLevel", getBreachLevel());
        // extra is always written; endOfRelevantMajorRest appears in it only when endRest is set,
        // which fromDaySchedule does and fromEventRecord does not.
        JSONObject extra = new JSONObject();
        if (getEndRest() != null) {
            extra.put("endOfRelevantMajorRest", getEndRest().getRaw());
        }
        myObject.put("extra", extra);
        return myObject;
    }

    public String getTime() {
        return time;
    }

    public String getWorkRestOption() {
        return workRestOption;
    }

    public String getPeriodOfTime() {
        return periodOfTime;
    }

    public WorkRestEvent.WorkRestEventType getEventType() {
        return eventType;
    }

    public BreachLevel getBreachLevel() {
        return breachLevel;
    }

    public ParsedTime getEndRest() {
        return endRest;
    }
}
