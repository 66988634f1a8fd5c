/*
 * Shared state for schedule and event records: a day index, breach level, work rule, work/rest
 * option and the DailyRecords the index refers to, with plain accessors that subclasses override
 * without changing behaviour.
 */
package com.belronix.barlinka.workrest.model;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.WorkRestInfo;
import com.belronix.barlinka.ewd.data.rules.WorkRule;

public abstract class RecordBase {
    /**
     * Used by WorkRestEntry as an index into the record's work/rest event list, so it must lie
     * within that list's bounds.
     */
    protected int dayIndex;
    protected BreachLevel breachLevel;
    protected WorkRule interval;
    protected WorkRestInfo.WorkRestOption workRestOption;
    /**
     * WorkRestEntry.fromDaySchedule reads its work/rest events, so it must be set before
     * conversion.
     */
    protected DailyRecords record;

    protected String note;
    protected boolean active;

    public BreachLevel getBreachLevel() {
        return breachLevel;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBreachLevel(BreachLevel breachLevel) {
        this.breachLevel = breachLevel;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRecord(DailyRecords record) {
        this.record = record;
    }

    public void setInterval(WorkRule interval) {
        this.interval = interval;
    }

    public void setDayIndex(int dayIndex) {
        this.dayIndex = dayIndex;
    }

    public WorkRule getInterval() {
        return interval;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public WorkRestInfo.WorkRestOption getWorkRestOption() {
        return workRestOption;
    }

    public DailyRecords getRecord() {
        return record;
    }

    public void setWorkRestOption(WorkRestInfo.WorkRestOption workRestOption) {
        this.workRestOption = workRestOption;
    }
}
