package com.belronix.barlinka.breach;

import com.belronix.barlinka.exception.InvalidEventTypeException;
import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.model.WorkRestEvent;
import com.belronix.barlinka.workrest.model.ShiftWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShiftCalculator {

    /**
     * Count minutes falling not in 6am-midnight time range within the range defined by two given dates.
     * @param start - range start (inclusive)
     * @param end - range end (not inclusive)
     * @return the result
     */
    static long countMinutesInWindow(ParsedTime start, ParsedTime end) {
        // Day boundaries are taken in the calendar zone built from start, not in the JVM default
        // zone.
        Calendar cal = DateUtils.toCalendar(start);
        Date startDate = cal.getTime();
        long windowMinutes = 0;
        // Each pass counts the midnight to 6am part of one day, then moves cal to the next
        // midnight. For example, 04:00 to 10:00 on the same day gives 120.
        while (startDate.getTime() < end.getDate().getTime()) {
            DateUtils.setHourOfDay(cal, 6);
            Date windowStart = cal.getTime();
            DateUtils.setHourOfDay(cal, 0);
            Date windowEnd = cal.getTime();
            // A start after 6am has no window minutes left that day, so nothing is added on this
            // pass.
            if (startDate.after(windowStart)) {
                startDate = null;
            } else if (!startDate.after(windowEnd)) {
                startDate = windowEnd;
            }

            // Clamping to end keeps a window that is cut short from counting past the range. For
            // example, 23:00 to 03:00 the next day gives 180.
            if (windowStart.after(end.getDate())) {
                windowStart = end.getDate();
            }

            if (startDate != null) {
                windowMinutes += DateUtils.minutesBetween(startDate, windowStart);
            }

            DateUtils.setHourOfDay(cal, 0);
            cal.add(Calendar.DATE, 1);
            startDate = cal.getTime();
        }
        return windowMinutes;
    }

    /**
     * Calculate work and rest events of a single work shift
     * @param start - start of the shift
     * @param end - end of the shift
     * @param dailyRecords - daily record
     * @return - shift window
     */
    public static ShiftWindow calculateRecord(ParsedTime start, ParsedTime end, DailyRecords dailyRecords) throws Exception {
            ShiftWindow segmentCalculation = calculateSegmentRecord(start, end, dailyRecords);
            ShiftWindow breakCalculation =calculateBreakRecord(start, end, dailyRecords);
            segmentCalculation.setBreakMinutes(breakCalculation.getBreakMinutes());
            return segmentCalculation;
    }

    /**
     * Evaluate the work/rest record starting from the given event and going on for given time frame.
     * @param start - the event ending a major rest break
     * @param end - parsed time at which we need to evaluate
     * @param dailyRecords - entire daily record under evaluation
     * @return shiftWindow with calculated durations
     * @throws Exception
     */
    static ShiftWindow calculateRecordFromRest(WorkRestEvent start, ParsedTime end, DailyRecords dailyRecords) throws Exception {
        ParsedTime startTime = start.getStartTime();
        // 86400000 ms is 24 hours; longer ranges are rejected outright.
        if ((end.getDate().getTime() - startTime.getDate().getTime()) > 86400000L) {
           throw new Exception("the date range should not be more than 24 hours");
        }

        ShiftWindow shiftWindow = new ShiftWindow();

        // Events must be sorted by start time; both indices are inclusive, and endIndex is -1 when
        // only one event is in range.
        int[] indices = findEventRange(startTime.getDate(), end.getDate(), dailyRecords);
        int startIndex = indices[0];
        int endIndex = indices[1];
        if (startIndex == -1) {
            throw new Exception("The given end of relevant major rest break may not be in the given Ewd");
        }
        WorkRestEvent firstMajorEvent = dailyRecords.getWorkRestEvents().get(startIndex);
        WorkRestEvent endEvent = endIndex != -1 ? dailyRecords.getWorkRestEvents().get(endIndex) : firstMajorEvent;
        if (endEvent == null && start.getEventType() != WorkRestEvent.WorkRestEventType.WORK) {
            throw new InvalidEventTypeException("An end of relevant major has to be a work event");
        }

        long elapsedMinutes = 0;
        long windowMinutes = 0;
        boolean pastTwelveHours = false;
        ParsedTime twelveHourMark = null;
        // The gap before a leading rest event is counted as work.
        if (firstMajorEvent.getEventType() == WorkRestEvent.WorkRestEventType.REST) {
            elapsedMinutes += DateUtils.minutesBetween(startTime.getDate(), firstMajorEvent.getStartTime().getDate());
            // 720 minutes is 12 hours; once exceeded, the minutes past that mark are evaluated
            // separately.
            if (elapsedMinutes > 720L) {
                pastTwelveHours = true;
            }
            windowMinutes += countMinutesInWindow(startTime, firstMajorEvent.getStartTime());
            if (pastTwelveHours) {
                // The 12-hour mark lies 720 minutes before the rest event starts.
                twelveHourMark = DateUtils.addMinutes(firstMajorEvent.getStartTime(), -720);
            }
        }

        // Stops before endIndex because each pass reads event i+1; a work event is credited up to
        // the next event's start.
        for (int i = startIndex; i < endIndex; i++) {
            WorkRestEvent event = dailyRecords.getWorkRestEvents().get(i);
            Date prevDate = event.getStartTime().getDate();
            WorkRestEvent nextEvent = dailyRecords.getWorkRestEvents().get(i+1);
            Date nextDate = nextEvent.getStartTime().getDate();
            if (event.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                elapsedMinutes += DateUtils.minutesBetween(prevDate, nextDate);
                if (elapsedMinutes > 720L) {
                    pastTwelveHours = true;
                }
                windowMinutes += countMinutesInWindow(event.getStartTime(), nextEvent.getStartTime());
                if (pastTwelveHours) {
                    // Only the first crossing of 12 hours fixes the mark. If elapsed reaches 750
                    // at a next event at 20:00, the mark is 19:30.
                    if (twelveHourMark == null) {
                        twelveHourMark = DateUtils.addMinutes(nextEvent.getStartTime(), (int) -(elapsedMinutes - 720L));
                    }
                }
            }
        }

        // add the last date
        if (endEvent != null && endEvent.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
            // The final work event runs on to end; with a single event in range, endEvent is that
            // first event.
            elapsedMinutes += DateUtils.minutesBetween(endEvent.getStartTime().getDate(), end.getDate());
            if (elapsedMinutes > 720L) {
                pastTwelveHours = true;
            }
            windowMinutes += countMinutesInWindow(endEvent.getStartTime(), end);
            if (pastTwelveHours) {
                if (twelveHourMark == null) {
                    twelveHourMark = DateUtils.addMinutes(end, (int) -(elapsedMinutes - 720L));
                }
            }
        }
        shiftWindow.setElapsedMinutes(elapsedMinutes);
        shiftWindow.setWindowMinutes(windowMinutes);
        // Break minutes are the work minutes after the 12-hour mark that fall outside midnight to
        // 6am: segment elapsed minus its window minutes.
        if (pastTwelveHours) {
            ShiftWindow segmentWindow = calculateSegmentRecord(twelveHourMark, end, dailyRecords);
            long segmentNight = segmentWindow.getWindowMinutes();
            long segmentDay = segmentWindow.getElapsedMinutes() - segmentNight;
            shiftWindow.setBreakMinutes(segmentDay);
        } else {
            shiftWindow.setBreakMinutes(0);
        }
        return shiftWindow;
    }

    /**
     * Given a shift starting and ending dates and a daily record,
     * - find indices of those WorkRestEvents in daily record that go within the given time interval.
     * - starting from the first event, select those that follow rests lasting 7 hours or more
     * @param start - shift starting date
     * @param end - shift ending date
     * @param dailyRecords - daily record
     * @return - list of indices of relevant WorkRestEvents
     */
    static List<Integer> findBreakIndices(ParsedTime start, ParsedTime end, DailyRecords dailyRecords, boolean stopAtHalfWay) {
        List<Integer> ret = new ArrayList<>();
        // With no event in range, startIndex is -1 and no index is returned.
        int[] indices = findEventRange(start.getDate(), end.getDate(), dailyRecords);
        int startIndex = indices[0];
        int endIndex = indices[1];

        List<WorkRestEvent> events = dailyRecords.getWorkRestEvents();
        for (int i=startIndex; i<endIndex; i++) {
            WorkRestEvent event = events.get(i);
            if (event.getEventType() == WorkRestEvent.WorkRestEventType.REST) {
                WorkRestEvent nextEvent = events.get(i+1);
                long restMinutes = DateUtils.minutesBetween(event.getStartTime().getDate(), nextEvent.getStartTime().getDate());
                // 420 minutes is 7 hours; the event after such a rest starts a new evaluation
                // period.
                if (restMinutes >= 420) {
                    ret.add(i + 1);
                }
            }
        }
        // A range opening on work also counts as a period start, and is kept first in the list.
        if (startIndex != -1 && !ret.contains(startIndex)) {
            if (events.get(startIndex).getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                ret.add(0, startIndex);
            }
        }
        return ret;
    }

    /**
     * Find indices of events in the daily record falling into the target range
     * @param start - start date
     * @param end - end date
     * @param dailyRecords - daily record to find in
     * @return - array containing two integers - start index and end index of WorkRestEvents in the daily record
     */
    static int[] findEventRange(Date start, Date end, DailyRecords dailyRecords) {
        int[] indices = new int[2];
        long startTime = start.getTime();
        long endTime = end.getTime();
        int startIndex = -1;
        int endIndex = -1;
        // The loop stops at the first event after end, so the list must be in time order.
        for (int i=0; i<dailyRecords.getWorkRestEvents().size(); i++) {
            WorkRestEvent event = dailyRecords.getWorkRestEvents().get(i);
            long eventTime = event.getStartTime().getDate().getTime();
            // Both bounds are inclusive; an event exactly at end belongs to the range.
            if (eventTime >= startTime && eventTime <= endTime) {
                if (startIndex == -1) {
                    startIndex = i;
                } else {
                    endIndex = i;
                }
            } else if (eventTime > endTime) {
                break;
            }
        }
        indices[0] = startIndex;
        indices[1] = endIndex;
        return indices;
    }

    /**
     * Calculate relevant break minutes in the given daily record
     * @param start - date for which the break is relevant for
     * @param end - end of the relevant period
     * @param dailyRecords - the daily record
     * @return - ShiftWindow with only breaks count filled
     */
    static ShiftWindow calculateBreakRecord(ParsedTime start, ParsedTime end, DailyRecords dailyRecords) throws Exception {
        ShiftWindow shiftWindow = new ShiftWindow();
        List<Integer> indices = findBreakIndices(start, end, dailyRecords, true);
        long breakMinutes = 0L;
        List<WorkRestEvent> events = dailyRecords.getWorkRestEvents();
        for (int i=0; i<indices.size(); i++) {
            int index = indices.get(i); // index of an event following a major rest break
            WorkRestEvent firstBreakEvent = events.get(index);

            // evaluate up to 24h after the event, or up to the given end if that comes earlier
            ParsedTime endLimit = DateUtils.addMinutes(firstBreakEvent.getStartTime(), 1440);
            if (endLimit.getDate().after(end.getDate())) {
                endLimit = end;
            }
            ShiftWindow rs = calculateRecordFromRest(firstBreakEvent, endLimit, dailyRecords);
            breakMinutes += rs.getBreakMinutes();
        }
        // -1 marks elapsed and window as not computed here; only break minutes are meaningful.
        shiftWindow.setElapsedMinutes(-1);
        shiftWindow.setWindowMinutes(-1);
        shiftWindow.setBreakMinutes(breakMinutes);
        return shiftWindow;
    }

    /**
     * Evaluate the work/rest record within the given date range.
     * The range may contain more than 24h time gap, but no chain breaks.
     * @param start - parsed time at which we need to start evaluation
     * @param end - parsed time at which we need to evaluate
     * @param dailyRecords - entire daily record under evaluation
     * @return shiftWindow with elapsed work minutes and work minutes between midnight and 6am
     */
    static ShiftWindow calculateSegmentRecord(ParsedTime start, ParsedTime end, DailyRecords dailyRecords) {
        long elapsedMinutes = 0;
        long windowMinutes = 0;
        List<WorkRestEvent> events = dailyRecords.getWorkRestEvents();
        int[] indices = findEventRange(start.getDate(), end.getDate(), dailyRecords);
        int startIndex = indices[0];
        int endIndex = indices[1];
        // With one event in range, it is treated as the last event and runs on to end.
        if (endIndex == -1) {
            endIndex = startIndex;
        }

        // start lies inside work. With no event in range, both indices stay -1, the loop is
        // skipped and that work runs on to end.
        if (startIndex != -1) {
            WorkRestEvent startEvent = events.get(startIndex);
            // Time from start up to the first event in range is counted as work.
            elapsedMinutes = DateUtils.minutesBetween(start.getDate(), startEvent.getStartTime().getDate());
            windowMinutes = countMinutesInWindow(start, startEvent.getStartTime());
        } else {
            elapsedMinutes = DateUtils.minutesBetween(start.getDate(), end.getDate());
            windowMinutes = countMinutesInWindow(start, end);
        }

        for (int i = startIndex; i<endIndex; i++) {
            WorkRestEvent event = events.get(i);
            // Only work events add time, measured up to the next event's start.
            if (event.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                WorkRestEvent nextEvent = events.get(i + 1);
                elapsedMinutes += DateUtils.minutesBetween(event.getStartTime().getDate(), nextEvent.getStartTime().getDate());
                windowMinutes += countMinutesInWindow(event.getStartTime(), nextEvent.getStartTime());
            }
        }

        // add the last date
        if (endIndex != -1) {
            WorkRestEvent lastEvent = events.get(endIndex);
            if (lastEvent.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                elapsedMinutes += DateUtils.minutesBetween(lastEvent.getStartTime().getDate(), end.getDate());
                windowMinutes += countMinutesInWindow(lastEvent.getStartTime(), end);
            }
        }

        ShiftWindow shiftWindow = new ShiftWindow();
        shiftWindow.setElapsedMinutes(elapsedMinutes);
        shiftWindow.setWindowMinutes(windowMinutes);
        return shiftWindow;
    }
}
