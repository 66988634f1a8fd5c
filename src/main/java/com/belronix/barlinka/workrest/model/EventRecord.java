/*
 * A RecordBase for a single event that also carries a shift window; its overrides behave as the
 * inherited accessors do.
 */
package com.belronix.barlinka.workrest.model;

import com.belronix.barlinka.ewd.data.model.WorkRestInfo;
import com.belronix.barlinka.ewd.data.rules.WorkRule;

public class EventRecord extends RecordBase {
    private ShiftWindow shiftWindow;

    /**
     * Starts every record at minorBreach with a fresh ShiftWindow. WorkRestEntry.fromEventRecord
     * uses the day index to pick a work/rest event and calls toString on the option, so both must
     * be set before converting.
     */
    public EventRecord() {
        shiftWindow = new ShiftWindow();
        breachLevel = BreachLevel.minorBreach;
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

    public void setShiftWindow(ShiftWindow shiftWindow) {
        this.shiftWindow = shiftWindow;
    }

    @Override
    public void setWorkRestOption(WorkRestInfo.WorkRestOption workRestOption) {
        this.workRestOption = workRestOption;
    }

    @Override
    public void setInterval(WorkRule interval) {
        this.interval = interval;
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
