/*
 * Carries one entry on a work/rest timeline: the times of its work and rest phases, the
 * night-break rule it was checked against, a breach level, a timestamp and optional child entries.
 * sortIndex ties the entry back to a position in a DailyRecords work/rest event list, and the
 * nested comparator ranks entries by breach level and then recency.
 */
package com.belronix.barlinka.workrest.model;

import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.rules.NightBreakRule;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TimelineEntry {
    ParsedTime workStart;
    ParsedTime workEnd;
    private ParsedTime restStart;
    private ParsedTime majorRestEnd;
    ParsedTime startTime;
    ParsedTime endTime;
    ParsedTime restEnd;
    NightBreakRule rule;
    boolean flagged;
    /**
     * Compared by TimelineComparator as the recency key; within one breach level, larger values
     * sort first.
     */
    private long timestamp;
    private Date date;
    private BreachLevel breachLevel;
    private List<TimelineEntry> children;
    private boolean done;

    /**
     * -1 marks an entry not yet tied to an event; WorkRestEntry passes it to List.get, which
     * throws IndexOutOfBoundsException on -1, so it must be set first.
     */
    private int sortIndex = -1;

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBreachLevel(BreachLevel breachLevel) {
        this.breachLevel = breachLevel;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setChildren(List<TimelineEntry> children) {
        this.children = children;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setRule(NightBreakRule rule) {
        this.rule = rule;
    }

    public void setEndTime(ParsedTime endTime) {
        this.endTime = endTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setStartTime(ParsedTime startTime) {
        this.startTime = startTime;
    }

    public NightBreakRule getRule() {
        return rule;
    }

    public void setRestStart(ParsedTime restStart) {
        this.restStart = restStart;
    }

    public BreachLevel getBreachLevel() {
        return breachLevel;
    }

    public void setMajorRestEnd(ParsedTime majorRestEnd) {
        this.majorRestEnd = majorRestEnd;
    }

    public Date getDate() {
        return date;
    }

    public void setWorkStart(ParsedTime workStart) {
        this.workStart = workStart;
    }

    public List<TimelineEntry> getChildren() {
        return children;
    }

    public void setWorkEnd(ParsedTime workEnd) {
        this.workEnd = workEnd;
    }

    public ParsedTime getEndTime() {
        return endTime;
    }

    public void setRestEnd(ParsedTime restEnd) {
        this.restEnd = restEnd;
    }

    public ParsedTime getWorkStart() {
        return workStart;
    }

    public ParsedTime getWorkEnd() {
        return workEnd;
    }

    public ParsedTime getRestEnd() {
        return restEnd;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Orders by breach level, then by timestamp with the newest first.
     */
    public static class TimelineComparator implements Comparator {
        /**
         * Both entries need a breach level, since ordinal() is called on each; the method returns
         * only -1, 0 or 1.
         */
        public int compareEntries(TimelineEntry item1, TimelineEntry item2) {
            int ret = 0;
            int breachResult = 0;
            // Lower severity sorts first: minorBreach (1) against severeBreach (3) compares below
            // 0, so breachResult is -1.
            int breachCompare = Integer.valueOf(item1.getBreachLevel().ordinal()).compareTo(item2.getBreachLevel().ordinal());
            if (breachCompare > 0) {
                breachResult = 1;
            } else if (breachCompare == 0) {
                breachResult = 0;
            } else {
                breachResult = -1;
            }

            // Within a level the timestamp order is flipped: timestamps 100 and 200 give ret -1,
            // negated to 1, so the entry stamped 200 comes first; equal timestamps stay 0.
            if (breachResult == 0) {
                long timestamp1 = item1.getTimestamp();
                long timestamp2 = item2.getTimestamp();
                ret = 0;
                if (timestamp1 > timestamp2) {
                    ret = 1;
                } else if (timestamp1 != timestamp2) {
                    ret = -1;
                }
                ret *= -1;
            } else {
                ret = breachResult;
            }
            return ret;
        }

        /**
         * The raw Comparator takes Objects and casts them, so sorting a list that holds anything
         * but TimelineEntry throws ClassCastException.
         */
        @Override
        public int compare(Object item1, Object item2) {
            return compareEntries((TimelineEntry)item1, (TimelineEntry)item2);
        }
    }
}
