/*
 * Record of one day's schedule: the RecordBase fields plus a list of timeline entries and a
 * night-break rule. Its overrides only read and write the inherited fields, and unlike EventRecord
 * its constructor sets no default, so breachLevel stays null until set.
 * WorkRestEntry.fromDaySchedule reads the record, day index, option, interval and timeline
 * entries, so all must be set first.
 */
package com.belronix.barlinka.workrest.model;

import com.belronix.barlinka.ewd.data.model.WorkRestInfo;
import com.belronix.barlinka.ewd.data.rules.NightBreakRule;
import com.belronix.barlinka.ewd.data.rules.WorkRule;

import java.util.List;

public class DaySchedule extends RecordBase {
    private List<TimelineEntry> timelineEntries;
    private NightBreakRule regulation;

    public DaySchedule() {

    }

    @Override
    public BreachLevel getBreachLevel() {
        return breachLevel;
    }

    @Override
    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    @Override
    public void setBreachLevel(BreachLevel breachLevel) {
        this.breachLevel = breachLevel;
    }

    @Override
    public void setWorkRestOption(WorkRestInfo.WorkRestOption workRestOption) {
        this.workRestOption = workRestOption;
    }

    public void setRegulation(NightBreakRule regulation) {
        this.regulation = regulation;
    }

    @Override
    public void setInterval(WorkRule interval) {
        this.interval = interval;
    }

    /**
     * Each entry's sort index must point into the record's work/rest event list for WorkRestEntry
     * to resolve it.
     */
    public void setTimelineEntries(List<TimelineEntry> timelineEntries) {
        this.timelineEntries = timelineEntries;
    }

    public List<TimelineEntry> getTimelineEntries() {
        return timelineEntries;
    }

    @Override
    public WorkRule getInterval() {
        return interval;
    }

    @Override
    public int getDayIndex() {
        return dayIndex;
    }

    @Override
    public WorkRestInfo.WorkRestOption getWorkRestOption() {
        return workRestOption;
    }
}
