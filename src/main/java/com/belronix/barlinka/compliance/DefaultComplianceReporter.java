/*
 * Builds JSON compliance summaries from daily work/rest records. Both getSummary methods first
 * collapse runs of same-type events with removeDuplicateEvents. They then have BreakPlanner check
 * the roster period up to the end date and turn its event and day results into WorkRestEntry
 * objects. The four-argument form returns only the entries above minorBreach as a data array. The
 * five-argument form reports the current status, the highest breach level, a work-time
 * recommendation taken from the rules, and the last 24 hours of work and rest totals. Caught
 * failures come back as a defaultResult map with resultCode -1 instead of as thrown exceptions.
 */
package com.belronix.barlinka.compliance;

import com.belronix.barlinka.breach.BreakPlanner;
import com.belronix.barlinka.breach.DateUtils;
import com.belronix.barlinka.breach.NightBreachCalculator;
import com.belronix.barlinka.exception.InvalidStateException;
import com.belronix.barlinka.exception.ParseFailureException;
import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.model.WorkRestEvent;
import com.belronix.barlinka.ewd.data.model.WorkRestInfo;
import com.belronix.barlinka.ewd.data.rules.Ruleset;
import com.belronix.barlinka.ewd.data.rules.TimeSpan;
import com.belronix.barlinka.ewd.data.rules.WorkRule;
import com.belronix.barlinka.workrest.model.BreachLevel;
import com.belronix.barlinka.workrest.model.DaySchedule;
import com.belronix.barlinka.workrest.model.EventRecord;
import com.belronix.barlinka.workrest.model.WorkRestEntry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultComplianceReporter implements ComplianceReporter {

    /**
     * Keys and default texts used by defaultResult. Every error response starts from these values
     * and then overwrites only the developer message.
     */
    String resultMessageKey = "resultMessage";
    String defaultResultMessage = "Cannot complete the task";
    String developerMessageKey = "developerMessage";
    String defaultDeveloperMessage = "";

    /**
     * Merges event-level and day-level breach entries, checked up to endDate: a period not yet
     * over has its work measured up to then, and its rest checked once it is over. Every
     * exception is wrapped in RuntimeException, so callers need to catch only that. An empty event
     * list returns an empty list without calling the planner.
     */
    private List<WorkRestEntry> computeBreaches(DailyRecords ewd, List<Ruleset> rulesets, Date startDate, Date endDate, TimeZone timeZone) {
        if (ewd.getWorkRestEvents().isEmpty()) {
            return Collections.emptyList();
        }
        ParsedTime todaysLimit;
        List<EventRecord> records;
        try {
            // endDate is formatted in the caller's time zone and parsed back, so the limit passed
            // to both planner calls reflects that zone rather than the JVM default.
            todaysLimit = new ParsedTime(DateUtils.formatWithColonOffset(endDate, timeZone));
            records = BreakPlanner.checkRosterPeriod(ewd, rulesets, startDate, endDate, todaysLimit, true);
        } catch (ParseException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<DaySchedule> dayRecords;
        try {
            // The same limit and the same flag are passed to the day-level check, so event and day
            // results cover the same span.
            dayRecords = BreakPlanner.checkRosterPeriodResults(ewd, rulesets, startDate, endDate, todaysLimit, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Event records give one entry each, while a day schedule may expand to several entries,
        // hence add versus addAll.
        List<WorkRestEntry> breachEntries = new ArrayList<>();
        for (EventRecord record : records) {
            breachEntries.add(WorkRestEntry.fromEventRecord(record, ewd));
        }
        for (DaySchedule daySchedule : dayRecords) {
            breachEntries.addAll(WorkRestEntry.fromDaySchedule(daySchedule, ewd));
        }
        return breachEntries;
    }

    /**
     * Sums work and rest time over the 24 hours before now by walking events in list order and
     * expecting WORK and REST to alternate. A start event whose type is not the one expected next
     * is ignored, so repeated same-type starts do not reset the clock. Example with now at 08:00:
     * WORK at 06:00 the previous day (before the window), REST at 10:00, WORK at 12:00. Work from
     * 08:00 to 10:00 gives 2h, rest from 10:00 to 12:00 gives 2h, and the open work from 12:00 to
     * now gives 20h, for totals of 22h work and 2h rest.
     */
    private Map<String, Integer> computeWorkRestTotals(DailyRecords ewd) {
        Map<String, Integer> result = new HashMap<>();
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -24);
        Date startDate = cal.getTime();
        List<WorkRestEvent> events = ewd.getWorkRestEvents();
        // With no recorded events, the single extra event stands in so that the state before the
        // window can still be counted.
        if (events == null || events.isEmpty()) {
            events = new ArrayList<>();
            events.add(ewd.getExtraWorkRestEvent());
        }
        final int count = events.size();
        long restHourTotal = 0;
        long previousRestTime = -1;
        long workHourTotal = 0;
        long previousWorkTime = -1;
        // the event type expected next
        WorkRestEvent.WorkRestEventType lastType = null;
        // latest event before the 24 hour window, it decides the state at the window start
        WorkRestEvent previousEntry = null;
        // first and firstRest stay true until a work or rest start has been seen. Until then no
        // closing interval can be added.
        boolean first = true;
        boolean firstRest = true;
        for (int i = 0; i < count; ++i) {
            WorkRestEvent event = events.get(i);
            if (event.getStartTime().getDate().before(startDate)) {
                previousEntry = event;
                continue;
            }
            // The first event inside the window closes the state carried in from before it. An
            // open WORK is counted as starting at the window start, and REST likewise, so time
            // before the window is never included.
            if (previousEntry != null) {
                lastType = previousEntry.getEventType();
                if (previousEntry.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                    previousWorkTime = startDate.getTime();
                    lastType = WorkRestEvent.WorkRestEventType.REST;
                    first = false;
                }
                if (previousEntry.getEventType() == WorkRestEvent.WorkRestEventType.REST) {
                    lastType = WorkRestEvent.WorkRestEventType.WORK;
                    previousRestTime = startDate.getTime();
                    firstRest = false;
                }
                previousEntry = null;
            }
            // With nothing carried in and nothing seen yet, the first event sets the expected
            // type, which makes it always accepted.
            if (first && firstRest) {
                lastType = event.getEventType();
            }
            if (event.getEventType() == WorkRestEvent.WorkRestEventType.WORK && lastType == WorkRestEvent.WorkRestEventType.WORK) {
                if (first) {
                    first = false;
                }
                previousWorkTime = event.getStartTime().getDate().getTime();
                if (!firstRest) {
                    restHourTotal += previousWorkTime - previousRestTime;
                }
                lastType = WorkRestEvent.WorkRestEventType.REST;
            } else if (event.getEventType() == WorkRestEvent.WorkRestEventType.REST && lastType == WorkRestEvent.WorkRestEventType.REST) {
                if (firstRest) {
                    firstRest = false;
                }
                lastType = WorkRestEvent.WorkRestEventType.WORK;
                previousRestTime = event.getStartTime().getDate().getTime();
                if (!first) {
                    workHourTotal += previousRestTime - previousWorkTime;
                }
            }
        }
        // Reached when the last events, or all of them, lie before the window. The window start
        // then becomes the start of that ongoing state. For example, a lone REST from two days ago
        // yields 24h rest and 0h work.
        if (previousEntry != null) {
            lastType = previousEntry.getEventType();
            if (previousEntry.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                previousWorkTime = startDate.getTime();
                lastType = WorkRestEvent.WorkRestEventType.REST;
            }
            if (previousEntry.getEventType() == WorkRestEvent.WorkRestEventType.REST) {
                lastType = WorkRestEvent.WorkRestEventType.WORK;
                previousRestTime = startDate.getTime();
            }
        }
        // The still-open period is counted up to the current time. The > 0 checks skip this when
        // no start time was ever set, since -1 marks that.
        if (lastType == WorkRestEvent.WorkRestEventType.REST && previousWorkTime > 0) {
            workHourTotal += Calendar.getInstance().getTimeInMillis() - previousWorkTime;
        }
        if (lastType == WorkRestEvent.WorkRestEventType.WORK && previousRestTime > 0) {
            restHourTotal += Calendar.getInstance().getTimeInMillis() - previousRestTime;
        }
        // Milliseconds become whole seconds, then hours and the leftover minutes. For example,
        // 81,045 s gives 22 hours and 1,845 / 60 = 30 minutes, and the seconds are dropped.
        workHourTotal /= 1000l;
        int hourPart = (int) (workHourTotal / 3600);
        int minutePart = (int) (workHourTotal % 3600) / 60;
        result.put("workHours", hourPart);
        result.put("workMinutes", minutePart);

        restHourTotal /= 1000l;
        hourPart = (int) (restHourTotal / 3600);
        minutePart = (int) (restHourTotal % 3600) / 60;
        result.put("restHours", hourPart);
        result.put("restMinutes", minutePart);
        return result;
    }

    /**
     * Returns the last event in list order, falling back to the extra event when the list is null
     * or empty. It throws only when neither exists.
     */
    public WorkRestEvent getLastEvent(DailyRecords ewd) throws InvalidStateException {
        List<WorkRestEvent> events = ewd.getWorkRestEvents();
        if (events == null || events.isEmpty()) {
            WorkRestEvent extraEvent = ewd.getExtraWorkRestEvent();
            if (extraEvent == null) {
                throw new InvalidStateException("No work rest events found in the EWD. Not enough information to check the current statuss");
            }
            return extraEvent;
        }
        return events.get(events.size() - 1);
    }

    /**
     * resultCode -1 marks failure. Callers fill in developerMessage before returning this map as
     * JSON.
     */
    Map<String, Object> defaultResult() {
        Map<String, Object> result = new HashMap<>();
        result.put("resultCode", -1);
        result.put(resultMessageKey, defaultResultMessage);
        result.put(developerMessageKey, defaultDeveloperMessage);
        return result;
    }

    @Override
    public JSONObject getSummary(DailyRecords data, List<Ruleset> rulesets, Date startDate, Date endDate) {
        Map<String, Object> result = defaultResult();
        DailyRecords ewd;
        try {
            // On a JSON error the full stack trace text is returned as the developer message.
            ewd = removeDuplicateEvents(data);
        } catch (JSONException e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            e.printStackTrace();
            String exceptionMessage = new String(baos.toByteArray());
            result.put(developerMessageKey, exceptionMessage);
            return new JSONObject(result);
        }
        // Deduplicated records without events give a completely empty object, with no resultCode.
        if (ewd.getWorkRestEvents().isEmpty()) {
            return new JSONObject();
        }
        JSONObject json = new JSONObject();
        // Periods are checked up to endDate, as in the status.
        ParsedTime todaysLimit;
        List<EventRecord> records;
        try {
            // Unlike the five-argument form, the limit here uses the JVM default time zone.
            todaysLimit = new ParsedTime(DateUtils.formatWithColonOffset(endDate, TimeZone.getDefault()));
            records = BreakPlanner.checkRosterPeriod(ewd, rulesets, startDate, endDate, todaysLimit, true);
        } catch (Exception e) {
            // Planner failures return only the exception message, not the stack trace.
            result.put(developerMessageKey, e.getMessage());
            return new JSONObject(result);
        }
        List<DaySchedule> dayRecords;
        try {
            dayRecords = BreakPlanner.checkRosterPeriodResults(ewd, rulesets, startDate, endDate, todaysLimit, true);
        } catch (Exception e) {
            result.put(developerMessageKey, e.getMessage());
            return new JSONObject(result);
        }
        List<WorkRestEntry> breachEntries = new ArrayList<>();
        for (EventRecord record : records) {
            breachEntries.add(WorkRestEntry.fromEventRecord(record, ewd));
        }
        for (DaySchedule daySchedule : dayRecords) {
            breachEntries.addAll(WorkRestEntry.fromDaySchedule(daySchedule, ewd));
        }

        JSONArray dataArray = new JSONArray();
        for (WorkRestEntry breachEntry : breachEntries) {
            // Entries whose level is ordered at or below minorBreach are left out, so only more
            // severe breaches reach the data array. An entry that fails to serialise is logged and
            // dropped while the rest are still returned.
            if (breachEntry.getBreachLevel().ordinal() <= BreachLevel.minorBreach.ordinal()){
                continue;
            }
            try {
                dataArray.put(breachEntry.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            json.put("resultCode", 0);
            json.put("data", dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;

    }

    @Override
    public JSONObject getSummary(final DailyRecords data, List<Ruleset> rulesets, Date beginDate, Date endDate, TimeZone timeZone) {
        // Missing dates default to the window ending now and starting 30 calendar days earlier.
        // For example, a null begin date on the 31st gives a start on the 1st of the same month at
        // the same time of day.
        final Date finalEndDate = (endDate == null) ? Calendar.getInstance().getTime() : endDate;
        final Date finalStartDate;
        if (beginDate == null) {
            final Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -30);
            finalStartDate = cal.getTime();
        } else {
            finalStartDate = beginDate;
        }
        Map<String, Object> result = defaultResult();
        DailyRecords ewd;
        try {
            ewd = removeDuplicateEvents(data);
        } catch (JSONException e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            e.printStackTrace();
            String exceptionMessage = new String(baos.toByteArray());
            result.put(developerMessageKey, exceptionMessage);
            return new JSONObject(result);
        }
        try {
            WorkRestEvent lastEvent = null;
            // With no events and no extra event there is nothing to report on, so the exception is
            // swallowed and the idle branch below answers.
            try {
                lastEvent = getLastEvent(ewd);
            } catch (InvalidStateException e) {
                // ignore
            }
            // first determine break level day summary
            JSONObject jsonObjectResult = new JSONObject();
            // No known event: reports REST and noBreach with an empty activity summary and no
            // totals.
            if (lastEvent == null) {
                jsonObjectResult.put("resultCode", 0);
                jsonObjectResult.put("activitySummary", new JSONArray());
                jsonObjectResult.put("lastEntry", WorkRestEvent.WorkRestEventType.REST);
                jsonObjectResult.put("currentStatus", WorkRestEvent.WorkRestEventType.REST.toString());
                jsonObjectResult.put("breachLevel", BreachLevel.noBreach.name());
                return jsonObjectResult;
            }
            JSONArray activitySummary = new JSONArray();
            // The array is attached before it is filled. Later puts to activitySummary therefore
            // appear in the result.
            jsonObjectResult.put("activitySummary", activitySummary);

            jsonObjectResult.put("lastEntry", lastEvent.getEventType());
            jsonObjectResult.put("currentStatus", lastEvent.getEventType().toString());
            WorkRestInfo.WorkRestOption workRestOption = lastEvent.getWorkRestOption();
            // Breach level, recommendation and elapsed work time are computed only for these four
            // options. Other options skip straight to the 24-hour totals.
            if (workRestOption == WorkRestInfo.WorkRestOption.BFM || workRestOption == WorkRestInfo.WorkRestOption.STANDARD ||
                    workRestOption == WorkRestInfo.WorkRestOption.STANDARD_BUS ||
                    workRestOption == WorkRestInfo.WorkRestOption.AFM) {
                BreachLevel breachLevel = BreachLevel.noBreach;
                List<WorkRestEntry> breaches;
                try {
                    breaches = computeBreaches(ewd, rulesets, finalStartDate, finalEndDate, timeZone);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    breaches = Collections.emptyList();
                }
                for (WorkRestEntry breachEntry : breaches) {
                    // Keeps the highest level by enum declaration order across all entries,
                    // including the minor ones that the four-argument form filters out.
                    if (breachLevel.compareTo(breachEntry.getBreachLevel()) < 0) {
                        breachLevel = breachEntry.getBreachLevel();
                    }
                }
                jsonObjectResult.put("breachLevel", breachLevel.name());
                try {
                    // The ruleset is looked up for the index of the last event, so the
                    // recommendation reflects the rules in force at the current event.
                    List<WorkRule> workRules = NightBreachCalculator.findRuleset(ewd.getWorkRestEvents().size() - 1, ewd, rulesets).getRules();
                    // Placeholder only. It is overwritten by the first rule's maximum before it is
                    // used, and with no rules no recommendation key is written.
                    TimeSpan allowedTime = new TimeSpan(new JSONObject("{}"));
                    Comparator<TimeSpan> comparator = new Comparator() {
                        public int compareAllowedTime(TimeSpan span1, TimeSpan span2) {
                            // Whole spans are compared in minutes, so 1 day ranks above 900
                            // minutes and 5 hours 15 minutes below 7 hours 30 minutes.
                            return Long.compare(DateUtils.toMinutes(span1), DateUtils.toMinutes(span2));
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareAllowedTime((TimeSpan) o1, (TimeSpan) o2);
                        }
                    };
                    // the smallest maximum work time of the rules is the one allowed
                    boolean first = true;
                    for (WorkRule workRule : workRules) {
                        TimeSpan tempAllowedTime = workRule.getMaximumWork();
                        if (first) {
                            allowedTime = tempAllowedTime;
                            first = false;
                        } else if (comparator.compare(tempAllowedTime, allowedTime) < 0) {
                            allowedTime = tempAllowedTime;
                        }
                        // Written on every pass, so after the loop it holds the smallest maximum
                        // seen. The span's hour and minute fields are printed as they are.
                        jsonObjectResult.put("recommendation", String.format("The currently allowed working time is: %d hours %d minutes", allowedTime.getHours(), allowedTime.getMinutes()));
                    }
                } catch (ParseFailureException e) {
                    // A ruleset that fails to parse gives the fixed marker NO_RULES in place of a
                    // time.
                    jsonObjectResult.put("recommendation", "NO_RULES");
                }
                if (lastEvent.getEventType() == WorkRestEvent.WorkRestEventType.WORK) {
                    // time since the current work period started
                    long workMillis = Calendar.getInstance().getTimeInMillis() - lastEvent.getStartTime().getDate().getTime();
                    int hour = (int) (workMillis / 1000 / 3600);
                    int minute = (int) (workMillis / 1000 % 3600) / 60;
                    activitySummary.put(String.format("You have been working for %d hours, %d minutes", hour, minute));
                }
            }

            // next, find out work/rest allocation in the last 24 hours
            Map<String, Integer> totals = computeWorkRestTotals(ewd);
            activitySummary.put(String.format("Total working in the last 24 hours: %d hours,%d minutes", totals.get("workHours"), totals.get("workMinutes")));
            activitySummary.put(String.format("Total rest hours in the last 24 hours: %d hours %d minutes", totals.get("restHours"), totals.get("restMinutes")));
            jsonObjectResult.put("resultCode", 0);
            jsonObjectResult.put("resultMessage", "");
            jsonObjectResult.put("developerMessage", "");
            return jsonObjectResult;
        } catch (Exception e) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            e.printStackTrace();
            String exceptionMessage = new String(baos.toByteArray());
            result.put(developerMessageKey, exceptionMessage);
            return new JSONObject(result);
        }
    }

    /**
     * Lists of zero or one event are returned as they are. Otherwise it works on a parsed copy of
     * the raw JSON: within a run of consecutive events of the same eventType, only the first is
     * kept, and the later ones are tagged "duplicated" and skipped. Records built from the cleaned
     * copy are returned.
     */
    DailyRecords removeDuplicateEvents(DailyRecords data) throws JSONException {
        if (data.getWorkRestEvents().size() <= 1) {
            return data;
        }
        // Working on a parsed copy of the raw JSON keeps the caller's records untouched while
        // events in the copy are retagged.
        JSONObject json = new JSONObject(data.getRawJson().toString());
        JSONArray events = json.optJSONArray("workRestEvents");
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < events.length(); ++i) {
            JSONObject event = events.optJSONObject(i);
            String type = event.optString("eventType");
            if (type.equals("duplicated")) {
                continue;
            }
            newArray.put(event);
            // Marks each following event of the same type until the first different one. When the
            // outer loop reaches a marked event, it skips it. For example, WORK, WORK, REST, REST,
            // WORK becomes WORK, REST, WORK.
            for (int j = i + 1; j < events.length(); j++) {
                JSONObject nextEvent = events.optJSONObject(j);
                if (!type.equals(nextEvent.optString("eventType"))) {
                    break;
                }
                nextEvent.put("eventType", "duplicated");
            }
        }
        json.put("workRestEvents", newArray);
        // New records are built from the cleaned JSON, so any state the input held apart from its
        // raw JSON is not carried over.
        return new DailyRecords(json);
    }

}
