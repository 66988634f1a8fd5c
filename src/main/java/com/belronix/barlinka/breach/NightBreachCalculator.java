/*
 * Measures each rest event in a day's list of work and rest events against night-break rules and
 * returns TimelineEntry objects that carry a breach level, a rest length in minutes and,
 * optionally, a flag with end or threshold times. createNightEntry clips one rest to two windows:
 * before 08:00 of its start day, and from 22:00 to 08:00 of the next day. collectNightBreaks calls
 * it over a range of events and chains the results into consecutive calendar-day nights, then
 * aggregates them. createStrictEntry, createRestEntry and createRestEntryFromNext measure the
 * whole unclipped rest instead, classify it with the per-block or non-per-block thresholds, and
 * hand no-breach results to applyBreaches for flag and threshold times. The remaining helpers
 * check which parts of a rule are configured and determine the work/rest option and solo or two-up
 * mode that apply to an event.
 */
package com.belronix.barlinka.breach;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.model.TwoUpEvent;
import com.belronix.barlinka.ewd.data.model.WorkRestEvent;
import com.belronix.barlinka.ewd.data.model.WorkRestInfo;
import com.belronix.barlinka.ewd.data.rules.BreachList;
import com.belronix.barlinka.ewd.data.rules.BreachSettings;
import com.belronix.barlinka.ewd.data.rules.NightBreakRule;
import com.belronix.barlinka.ewd.data.rules.Ruleset;
import com.belronix.barlinka.ewd.data.rules.TimeSpan;
import com.belronix.barlinka.ewd.data.rules.WorkRule;
import com.belronix.barlinka.exception.EmptyRecordException;
import com.belronix.barlinka.exception.IllegalShiftException;
import com.belronix.barlinka.exception.LimitExceededException;
import com.belronix.barlinka.exception.MissingDataException;
import com.belronix.barlinka.exception.OverlapException;
import com.belronix.barlinka.exception.ParseFailureException;
import com.belronix.barlinka.exception.SchedulingException;
import com.belronix.barlinka.exception.TimeRangeException;
import com.belronix.barlinka.workrest.model.BreachLevel;
import com.belronix.barlinka.workrest.model.TimelineEntry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * NightBreachCalculator
 * <p>
 * Computes night rest breaches from compiled WorkRest records.
 * <p>
 * Key APIs:
 * - createNightEntry(index, checkingEntry, rule, records): detail entry for a rest segment.
 * - collectNightBreaks(checkingIndex, checkingEntryIndex, checkingEntry, rule, records): aggregated
 *   timeline entry across the consecutive nights required by the rule.
 */
public class NightBreachCalculator {

    /** Rest length (hours) after which a night rest entry is flagged. Default: 7. */
    public static int breakHours = 7;

    /** Minutes of the span that fall before 08:00, or between 22:00 and 08:00 of the next day. */
    public static long calcNightOverlap(ParsedTime prevTime, ParsedTime nextTime, DailyRecords dayRecords) {

        // Three anchors are taken from the span's start day: 08:00 that day, 22:00 that day, and
        // 08:00 on the following day.
        Date evStart = DateUtils.toCalendarAtHour(prevTime, 8).getTime();
        Date evEnd = DateUtils.toCalendarAtHour(prevTime, 22).getTime();
        Calendar nextDay = DateUtils.toCalendarAtHour(prevTime, 8);
        nextDay.add(Calendar.DATE, 1);
        Date odStart = nextDay.getTime();
        Long evOverlap = 0L;
        Long odOverlap = 0L;

        // A span that starts before 08:00 counts only up to the earlier of its own end and 08:00.
        // For example, 05:00 to 09:00 gives 180 minutes.
        if (prevTime.getDate().before(evStart)) {
            if (nextTime.getDate().before(evStart)) {
                evOverlap = DateUtils.minutesBetween(prevTime.getDate(), nextTime.getDate());
            } else {
                evOverlap = DateUtils.minutesBetween(prevTime.getDate(), evStart);
            }
        } else if (!(prevTime.getDate().before(evEnd) && nextTime.getDate().before(evEnd))) {
            // This branch runs when the start is at or after 08:00 and the two ends are not both
            // before 22:00. It counts from the later of the start and 22:00 to the earlier of the
            // end and next-day 08:00. For example, 20:00 to 06:00 next day gives 480 minutes,
            // while 09:00 to 21:00 skips both branches and yields 0.
            Date dStart = prevTime.getDate();
            if (prevTime.getDate().before(evEnd)) {
                dStart = evEnd;
            }
            Date dEnd = nextTime.getDate();
            if (nextTime.getDate().after(odStart)) {
                dEnd = odStart;
            }
            odOverlap = DateUtils.minutesBetween(dStart, dEnd);
        }
        // At most one branch runs, so at most one of the two totals is non-zero; max returns
        // whichever was set.
        return Math.max(evOverlap, odOverlap);
    }

    /**
     * Classify the severity of a night rest break based on the length of rest and breach rules.
     *
     * @param breakLength The length of the rest break in minutes
     * @param eNightBreakRule The night break rule containing breach thresholds
     * @return The BreachLevel indicating severity, or noBreach if no threshold applies
     */
    public static BreachLevel classifyBreachAt(long breakLength, NightBreakRule eNightBreakRule) {
        // The tiers are tried from critical down to minor, and only non-per-block settings that
        // have a continuous-break range take part. The first range containing breakLength decides
        // the result, so when ranges overlap the most severe matching tier wins.
        BreachLevel breachLevel = BreachLevel.noBreach;
        BreachList breachList = eNightBreakRule.getBreachList();
        // critical
        for (BreachSettings breach : breachList.getCriticalBreach()) {
            if (!breach.getPerBlock()
                    && breach.getContinuousBreakBreach() != null
                    && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.criticalBreach;
                return breachLevel;
            }
        }
        // severe
        for (BreachSettings breach : breachList.getSevereBreach()) {
            if (!breach.getPerBlock()
                    && breach.getContinuousBreakBreach() != null
                    && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.severeBreach;
                return breachLevel;
            }
        }
        // substantial
        for (BreachSettings breach : breachList.getSubstantialBreach()) {
            if (!breach.getPerBlock()
                    && breach.getContinuousBreakBreach() != null
                    && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.substantialBreach;
                return breachLevel;
            }
        }
        // minor breach
        for (BreachSettings breach : breachList.getMinorBreach()) {
            if (!breach.getPerBlock()
                    && breach.getContinuousBreakBreach() != null
                    && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.minorBreach;
                return breachLevel;
            }
        }
        // simple minimum rest breach rule
        if (breakLength < DateUtils.toMinutes(eNightBreakRule.getRestBreak().getContinuousBreak())) {
            breachLevel = BreachLevel.minorBreach;
            return breachLevel;

        }
        return breachLevel;
    }

    /**
     * Collect and aggregate night rest breaks according to the rule and build a timeline entry.
     * <p>
     * Performs a forward sweep to discover candidate main night rests (by calendar day),
     * then backfills earlier days if more nights are required. Aggregates breaches
     * (critical/severe/substantial/minor or no breach) and sums valid rest minutes.
     * <p>
     * If fewer than consecutiveNightBreaks nights are found, marks a critical breach.
     *
     * @param checkingIndex      index of the checking event
     * @param checkingEntryIndex event index at which the search for night breaks starts
     * @param checkingEntry      time up to which rest events are considered
     * @param rule               night-break rule (includes consecutiveNightBreaks + breach thresholds)
     * @param records            daily records
     * @return updated timeline entry with aggregated breach level, duration, and children
     * @throws Exception if the checking event is not found among the night breaks
     */
    public static TimelineEntry collectNightBreaks(int checkingIndex,
                                                   int checkingEntryIndex,
                                                   ParsedTime checkingEntry,
                                                   NightBreakRule rule,
                                                   DailyRecords records) throws Exception {
        // This is the entry for the checking event itself, and it becomes the returned parent. Any
        // MissingDataException or LimitExceededException from it propagates, unlike the ones
        // caught in the candidate scan below.
        TimelineEntry entry = createNightEntry(checkingIndex, checkingEntry, rule, records);
        // A timestamp of 0 means the rest covered no minute of either night window.
        if (entry.getTimestamp() == 0) {
            throw new IllegalShiftException("The checking event is not a strict night rest, which doesn't cover a single minute in the rest night time period");
        }

        // This is the number of consecutive calendar nights the rule requires, and it is the
        // target count for the result list.
        long nEntryCount = rule.getConsecutiveNightBreaks(); // number of days
        List<TimelineEntry> lstNightBreaks = new ArrayList<>();
        // The forward scan stops at the first event that starts after checkingEntry. Only rest
        // events with non-zero night minutes become candidates. Work events, which throw
        // LimitExceededException, are skipped silently, and ParseException is not caught.
        for (int ev = checkingEntryIndex; ev < records.getWorkRestEvents().size(); ev++) {
            try {
                WorkRestEvent wre = records.getWorkRestEvents().get(ev);
                if (wre.getStartTime().getDate().after(checkingEntry.getDate())) {
                    break;
                }
                TimelineEntry e = createNightEntry(ev, checkingEntry, rule, records);
                if (e.getTimestamp() > 0) {
                    lstNightBreaks.add(e);
                }
            } catch (MissingDataException | LimitExceededException ex) { }
        }
        // Candidates keep their event index as sort index, so the checking event is found by
        // matching checkingIndex. It is only present if checkingIndex is at or after
        // checkingEntryIndex and it yielded night minutes.
        int checkingEntryIndex2 = -1;
        for (int i = 0; i < lstNightBreaks.size(); i++) {
            if (lstNightBreaks.get(i).getSortIndex() == checkingIndex) {
                checkingEntryIndex2 = i;
                break;
            }
        }
        if (checkingEntryIndex2 == -1) {
            throw new Exception("Couldn't the checking event (checkingEntryIndex) in the list of night breaks (lstNightBreaks)");

        }
        // From here checkingEntryIndex is a position within lstNightBreaks, not an event index.
        checkingEntryIndex = checkingEntryIndex2;
        int checkingEntryIndexFrom = checkingEntryIndex2;
        int checkingEntryIndexTo = lstNightBreaks.size();
        List<TimelineEntry> lstNightBreaksRes = new ArrayList<>();
        // The checking night always counts as the first of the required nights.
        lstNightBreaksRes.add(lstNightBreaks.get(checkingEntryIndex));
        long nDays = 1;

        // search forward, then backfill with night breaks earlier than the current one
        for (int i = checkingEntryIndexFrom; i < checkingEntryIndexTo - 1 && nDays < nEntryCount; i++) {
            // workingEntry is the last night taken. Candidates on the same day (daysDiff 0) are
            // skipped to reach the first candidate on a different day. If the list runs out,
            // daysDiff stays 0.
            TimelineEntry workingEntry = lstNightBreaks.get(i);
            TimelineEntry comparisonEntry = lstNightBreaks.get(i + 1);
            int daysDiff = DateUtils.daysBetweenDates(workingEntry.getDate(), comparisonEntry.getDate());
            int j = i + 1;
            while (daysDiff == 0) {
                j++;
                if (j >= lstNightBreaks.size()) {
                    break;
                }
                comparisonEntry = lstNightBreaks.get(j);
                daysDiff = DateUtils.daysBetweenDates(workingEntry.getDate(), comparisonEntry.getDate());
            }
            // A gap other than exactly one day, including running out of candidates, ends the
            // forward chain.
            if (daysDiff != 1) {
                break;
            }
            if (daysDiff == 1) {
                // Among further candidates that are still one day after workingEntry, the one with
                // the lowest breach ordinal is kept. The search stops as soon as the current pick
                // has noBreach or the day moves on.
                while (true) {
                    if (daysDiff != 1) {
                        break;
                    }
                    if (comparisonEntry.getBreachLevel() == BreachLevel.noBreach) {
                        break;
                    }
                    j++;
                    if (j >= lstNightBreaks.size()) {
                        break;
                    }
                    TimelineEntry x = lstNightBreaks.get(j);
                    daysDiff = DateUtils.daysBetweenDates(workingEntry.getDate(), x.getDate());
                    if (daysDiff > 1) {
                        break;
                    }
                    if (x.getBreachLevel().ordinal() < comparisonEntry.getBreachLevel().ordinal()) {
                        comparisonEntry = x;
                    }
                }
            }
            // The chosen night is counted and appended. indexOf then resets i so that, after the
            // loop's i++, the next pass starts from that night. For example, a pick at position 4
            // sets i to 3, and the next pass uses i = 4.
            nDays++;
            lstNightBreaksRes.add(comparisonEntry);
            // The next pass goes on from the night just taken.
            i = lstNightBreaks.indexOf(comparisonEntry) - 1;
            if (nDays == nEntryCount)
                break;
        }
        // Backfill runs only when the forward chain fell short. It walks backward from the
        // checking night's position, so only candidates between checkingEntryIndex and the
        // checking event are available.
        if (nDays < nEntryCount) {
            int setEntryIndexFrom = checkingEntryIndex;
            for (int i = setEntryIndexFrom; i > 0; i--) {
                // This mirrors the forward search with j decreasing: same-day candidates are
                // skipped, and an exact one-day difference from the working night is required.
                TimelineEntry workingEntry = lstNightBreaks.get(i);
                int j = i - 1;
                TimelineEntry comparisonEntry = lstNightBreaks.get(j);
                int daysDiff = DateUtils.daysBetweenDates(workingEntry.getDate(), comparisonEntry.getDate());
                while (daysDiff == 0) {
                    j--;
                    if (j < 0) {
                        break;
                    }
                    comparisonEntry = lstNightBreaks.get(j);
                    daysDiff = DateUtils.daysBetweenDates(workingEntry.getDate(), comparisonEntry.getDate());
                }

                if (daysDiff != 1) {
                    break;
                }
                if (daysDiff == 1) {
                    // As in the forward pass, the lowest-ordinal candidate for that night is
                    // preferred, and the search ends at a noBreach pick or a change of day.
                    while (true) {
                        if (daysDiff != 1) {
                            break;
                        }
                        if (comparisonEntry.getBreachLevel() == BreachLevel.noBreach) {
                            break;
                        }
                        j--;
                        if (j < 0) {
                            break;
                        }
                        TimelineEntry x = lstNightBreaks.get(j);
                        daysDiff = DateUtils.daysBetweenDates(workingEntry.getDate(), x.getDate());
                        if (daysDiff > 1) {
                            break;
                        }
                        if (x.getBreachLevel().ordinal() < comparisonEntry.getBreachLevel().ordinal()) {
                            comparisonEntry = lstNightBreaks.get(j);
                        }
                    }
                }
                // enough days?
                nDays++;
                lstNightBreaksRes.add(comparisonEntry);
                // Setting i to the pick's position plus one, followed by the loop's i--, makes the
                // next backward pass start at the night just taken.
                i = lstNightBreaks.indexOf(comparisonEntry) + 1;
                if (nDays == nEntryCount)
                    break;
            }
        }

        // Children are stored in pick order: the checking night, then forward nights, then
        // backfilled ones.
        entry.setChildren(lstNightBreaksRes);
        // A shortfall makes the whole entry critical and leaves its timestamp as the checking
        // night's window minutes.
        if (lstNightBreaksRes.size() < nEntryCount)
            entry.setBreachLevel(BreachLevel.criticalBreach);
        else {
            // Otherwise the parent takes the highest breach ordinal among the children and the sum
            // of their night minutes. For example, nights of 480 minutes with noBreach and 420
            // minutes with minorBreach give minorBreach and 900.
            BreachLevel highestBreached = BreachLevel.noBreach;
            int totalTimeInMinutes = 0;
            for (TimelineEntry e : lstNightBreaksRes) {
                if (e.getBreachLevel().ordinal() > highestBreached.ordinal())
                    highestBreached = e.getBreachLevel();
                totalTimeInMinutes += e.getTimestamp();
            }
            entry.setBreachLevel(highestBreached);
            entry.setTimestamp(totalTimeInMinutes);
        }
        return entry;
    }

    /**
     * Create a detailed night-rest entry with breach classification and optional flagging.
     * <p>
     * Compares the rest segment to the two night windows:
     * - Morning: before 08:00 of the rest start day
     * - Evening: 22:00 of the rest start day to 08:00 of the next day
     * <p>
     * If the rest in a window is long enough, the entry is flagged and endTime is set:
     * - Morning window: endTime = rest start + breakHours*60
     * - Evening window: endTime = later of rest start and 22:00 + breakHours*60
     *
     * @param index     current event index
     * @param checkingEntry end of the checking period
     * @param rule      night-break rule
     * @param records   daily records
     * @return detail timeline entry with breachLevel
     * @throws MissingDataException     if no night breaks are configured
     * @throws LimitExceededException   if the event is a work event
     * @throws ParseException           on time parsing errors
     */
    public static TimelineEntry createNightEntry(int index,
                                                 ParsedTime checkingEntry,
                                                 NightBreakRule rule,
                                                 DailyRecords records) throws MissingDataException, LimitExceededException, ParseException {

        // The sort index is set to the event index so collectNightBreaks can locate this entry
        // among candidates.
        TimelineEntry entry = new TimelineEntry();
        entry.setSortIndex(index);
        entry.setRule(rule);
        WorkRestEvent ev = records.getWorkRestEvents().get(index);
        entry.setRestStart(ev.getStartTime());
        // Work events are rejected first. A rule with neither nightBreaks nor
        // consecutiveNightBreaks then gives MissingDataException.
        if (ev.getEventType() == WorkRestEvent.WorkRestEventType.WORK)
            throw new LimitExceededException();
        if (!hasAnyRest(rule))
            throw new MissingDataException();

        // The rest runs from the event start to the next event's start, unless checkingEntry comes
        // first, and the last event always ends at checkingEntry. majorRestEnd records the end
        // that was chosen. For example, a rest at 21:00, a next event at 07:00 and checkingEntry
        // at 05:00 end the rest at 05:00.
        ParsedTime dateFrom = ev.getStartTime();
        ParsedTime dateTo = checkingEntry;
        if (index < records.getWorkRestEvents().size() - 1) {
            WorkRestEvent nextEvent = records.getWorkRestEvents().get(index + 1);
            if (checkingEntry.getDate().before(nextEvent.getStartTime().getDate()))
                entry.setMajorRestEnd(checkingEntry);
            else {
                dateTo = nextEvent.getStartTime();
                entry.setMajorRestEnd(nextEvent.getStartTime());
            }
        } else
            entry.setMajorRestEnd(checkingEntry);

        // All windows derive from the rest start's day: sameDay8, sameDay22 and nextDay8.
        Calendar day0 = DateUtils.toCalendarAtHour(dateFrom, 8);
        Date sameDay8 = day0.getTime();
        Date sameDay22 = DateUtils.toCalendarAtHour(dateFrom, 22).getTime();
        Calendar c2 = DateUtils.toCalendarAtHour(dateFrom, 8);
        c2.add(Calendar.DATE, 1);
        Date nextDay8 = c2.getTime();

        Long odRestTime = 0L;
        Long evRestTime = 0L;
        // Morning window: a rest starting before 08:00 is clipped to end no later than 08:00. If
        // that clipped time alone passes the per-block classification, the entry returns
        // immediately.
        if (dateFrom.getDate().before(sameDay8)) {
            // classify after midnight - morning
            if (dateTo.getDate().before(sameDay8)) {
                odRestTime = DateUtils.minutesBetween(dateFrom.getDate(), dateTo.getDate());
            } else {
                odRestTime = DateUtils.minutesBetween(dateFrom.getDate(), sameDay8);
            }
            BreachLevel breach = classifyStrictBreach(odRestTime, rule);
            if (breach == BreachLevel.noBreach) {
                entry.setBreachLevel(BreachLevel.noBreach);
                entry.setTimestamp(odRestTime);
                // 24 * 3600000 ms is one day, so the entry is dated 22:00 of the previous day,
                // which files a morning rest under the night that began the evening before.
                entry.setDate(new Date(sameDay22.getTime() - 24 * 3600000L));
                // The morning window flags at breakHours*60 or more minutes (420 by default) and
                // sets endTime to rest start plus that amount.
                if (entry.getTimestamp() >= breakHours * 60) {
                    ParsedTime x = DateUtils.addMinutes(dateFrom, breakHours * 60);
                    entry.setFlagged(true);
                    entry.setEndTime(x);
                }
                return entry;
            }
        }
        // Evening window: reached when the morning check did not return a noBreach result and the
        // rest ends after 22:00. The rest is clipped to the span from 22:00 to next-day 08:00. For
        // example, 20:30 to 06:30 next day gives 510 minutes.
        if (dateTo.getDate().after(sameDay22)) {
            // classify after 10pm - evening
            Date dStart = dateFrom.getDate();
            if (dateFrom.getDate().before(sameDay22))
                dStart = sameDay22;
            Date dEnd = dateTo.getDate();
            if (dateTo.getDate().after(nextDay8))
                dEnd = nextDay8;
            evRestTime = DateUtils.minutesBetween(dStart, dEnd);
            BreachLevel breach = classifyStrictBreach(evRestTime, rule);
            if (breach == BreachLevel.noBreach) {
                entry.setBreachLevel(BreachLevel.noBreach);
                entry.setTimestamp(evRestTime);
                // A noBreach evening rest is dated 08:00 of its start day, unlike the fallback
                // below, which uses 22:00.
                entry.setDate(day0.getTime());
                // Here the test is strictly greater than, so exactly 420 minutes is not flagged.
                // The end time is computed from the clipped start by formatting it in the
                // calendar's time zone and adding breakHours*60. For example, 22:00 plus 420
                // minutes gives 05:00.
                if (entry.getTimestamp() > breakHours * 60) {
                    String tt = DateUtils.formatWithColonOffset(dStart, day0.getTimeZone());
                    ParsedTime x = DateUtils.addMinutes(new ParsedTime(tt), breakHours * 60);
                    entry.setFlagged(true);
                    entry.setEndTime(x);
                }
                return entry;
            }
        }
        // update timestamp to highest value
        if (odRestTime > evRestTime) {
            entry.setDate(new Date(sameDay22.getTime() - 24 * 3600000L));
            evRestTime = odRestTime;
        } else
            entry.setDate(sameDay22);
        entry.setTimestamp(evRestTime);

        long restLength = 0;
        long restHours = 0;
        entry.setBreachLevel(BreachLevel.noBreach);

        // The larger window total is classified again with the per-block thresholds and becomes
        // the final level unless the 24-hour rule below clears it.
        entry.setBreachLevel(classifyStrictBreach(evRestTime, rule));
        entry.setTimestamp(evRestTime);

        // For a breached entry, the unclipped rest length is checked in whole hours. Any rest of
        // 24 hours or more clears the breach and stores the hours times 60. For example, 1530
        // minutes gives 25 hours and a timestamp of 1500, and the entry is flagged with endTime at
        // start plus 1440. Between 1440 and 1499 minutes the breach is cleared but not flagged.
        if (entry.getBreachLevel() != BreachLevel.noBreach) {
            restLength = DateUtils.minutesBetween(dateFrom.getDate(), dateTo.getDate());
            restHours = restLength / 60;
            if (restHours >= 24) {
                entry.setBreachLevel(BreachLevel.noBreach);
                entry.setTimestamp(restHours * 60);
                if (restHours > 24) {
                    entry.setFlagged(true);
                    entry.setEndTime(DateUtils.addMinutes(dateFrom, 1440));
                }
            }
        }
        return entry;
    }

    /**
     * True when the rule asks for a positive number of night breaks.
     */
    public static boolean hasRestWindow(NightBreakRule r) {
        return r.getNightBreaks() > 0;
    }

    /**
     * True when the rule asks for a positive number of consecutive night breaks.
     * collectNightBreaks uses this count as its target.
     */
    public static boolean hasRestSpan(NightBreakRule r) {
        return r.getConsecutiveNightBreaks() > 0;
    }

    /**
     * This is the gate createNightEntry uses; either count being positive is enough.
     */
    public static boolean hasAnyRest(NightBreakRule r) {
        return hasRestWindow(r) || hasRestSpan(r);
    }

    /**
     * True when the rule's time limit converts to a positive number of minutes. createRestEntry
     * and findBreakEnd require this.
     */
    public static boolean hasNightRest(NightBreakRule r) {
        return DateUtils.toMinutes(r.getTimeLimit()) > 0L;
    }

    /**
     * Both the minimum time and the continuous break must be positive. The non-short-circuit &
     * evaluates both conversions in every case.
     */
    public static boolean hasRestPeriods(NightBreakRule r) {
        return DateUtils.toMinutes(r.getRestBreak().getMinimumTime()) > 0L & DateUtils.toMinutes(r.getRestBreak().getContinuousBreak()) > 0L;
    }

    /**
     * Like classifyBreachAt, only non-per-block settings are used, but here the settings come from
     * the rest-break breach. Only the critical tier also treats a length before a non-empty
     * continuous break as critical. Every tier tests the rest-break interval range, and the
     * minimum-rest fallback is the same.
     */
    public static BreachLevel classifyCheckBreach(long breakLength, NightBreakRule eNightBreakRule) {
        BreachLevel breachLevel = BreachLevel.noBreach;
        BreachList breachList = eNightBreakRule.getBreachList();
        // critical
        for (BreachSettings breach : breachList.getCriticalBreach()) {
            if (!breach.getPerBlock() && breach.getRestBreakBreach() != null) {
                if (!DateUtils.isEmptyTime(breach.getRestBreakBreach().getContinuousBreak()) && DateUtils.isBeforeTime(breakLength, breach.getRestBreakBreach().getContinuousBreak())) {
                    breachLevel = BreachLevel.criticalBreach;
                    return breachLevel;
                } else if (DateUtils.isWithinRange(breakLength, breach.getRestBreakBreach().getRestBreakInterval())) {
                    breachLevel = BreachLevel.criticalBreach;
                    return breachLevel;
                }
            }
        }
        // severe
        for (BreachSettings breach : breachList.getSevereBreach()) {
            if (!breach.getPerBlock() && breach.getRestBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getRestBreakBreach().getRestBreakInterval())) {
                breachLevel = BreachLevel.severeBreach;
                return breachLevel;
            }
        }
        // substantial
        for (BreachSettings breach : breachList.getSubstantialBreach()) {
            if (!breach.getPerBlock() && breach.getRestBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getRestBreakBreach().getRestBreakInterval())) {
                breachLevel = BreachLevel.substantialBreach;
                return breachLevel;
            }
        }
        // minor breach
        for (BreachSettings breach : breachList.getMinorBreach()) {
            if (!breach.getPerBlock() && breach.getRestBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getRestBreakBreach().getRestBreakInterval())) {
                breachLevel = BreachLevel.minorBreach;
                return breachLevel;
            }
        }
        // simple minimum rest breach rule
        if (breakLength < DateUtils.toMinutes(eNightBreakRule.getRestBreak().getContinuousBreak())) {
            breachLevel = BreachLevel.minorBreach;
            return breachLevel;

        }
        return breachLevel;
    }

    /**
     * Create a strict night-rest entry from a rest segment and classify breach.
     * <p>
     * Computes the rest duration between the rest start and the end of the rest. Classifies using
     * critical/severe/substantial/minor lists and minimum-rest fallback. When no breach,
     * applies flagging and the breach times via applyBreaches.
     *
     * @param index     current event index
     * @param checkingEntry end of the checking period
     * @param rule      night-break rule
     * @param records   daily records
     * @return strict timeline entry with breachLevel
     * @throws OverlapException         if rest periods are not configured
     * @throws LimitExceededException   if the event is a work event
     * @throws ParseException           on time parsing errors
     */
    public static TimelineEntry createStrictEntry(int index,
                                                  ParsedTime checkingEntry,
                                                  NightBreakRule rule,
                                                  DailyRecords records) throws OverlapException, LimitExceededException, ParseException {

        // Work events give LimitExceededException. A rule without both minimum time and continuous
        // break gives OverlapException.
        TimelineEntry entry = new TimelineEntry();
        entry.setRule(rule);
        entry.setSortIndex(index);
        WorkRestEvent ev = records.getWorkRestEvents().get(index);
        entry.setRestStart(ev.getStartTime());
        if (ev.getEventType() == WorkRestEvent.WorkRestEventType.WORK)
            throw new LimitExceededException();
        if (!hasRestPeriods(rule))
            throw new OverlapException();

        // The length runs from the rest start to the rest end with no night window clipping.
        Date restStart = ev.getStartTime().getDate();
        // The end of the rest is chosen exactly as in createNightEntry: the next event's start,
        // capped at checkingEntry, or checkingEntry for the last event.
        Date dateTo = checkingEntry.getDate();
        if (index < records.getWorkRestEvents().size() - 1) {
            WorkRestEvent nextEvent = records.getWorkRestEvents().get(index + 1);
            if (checkingEntry.getDate().before(nextEvent.getStartTime().getDate()))
                entry.setMajorRestEnd(checkingEntry);
            else {
                dateTo = nextEvent.getStartTime().getDate();
                entry.setMajorRestEnd(nextEvent.getStartTime());
            }
        } else
            entry.setMajorRestEnd(checkingEntry);
        long restLength = DateUtils.minutesBetween(restStart, dateTo);

        // critical
        for (BreachSettings breach : rule.getBreachList().getCriticalBreach()) {
            // Only per-block settings are tested, from critical down to minor. Every return stores
            // the full unclipped length as the timestamp.
            if (breach.getPerBlock() && DateUtils.isWithinRange(restLength, breach.getContinuousBreakBreach())) {
                entry.setBreachLevel(BreachLevel.criticalBreach);
                entry.setTimestamp(restLength);
                return entry;
            }
        }
        // severe
        for (BreachSettings breach : rule.getBreachList().getSevereBreach()) {
            if (breach.getPerBlock() && DateUtils.isWithinRange(restLength, breach.getContinuousBreakBreach())) {
                entry.setBreachLevel(BreachLevel.severeBreach);
                entry.setTimestamp(restLength);
                return entry;
            }
        }
        // substantial
        for (BreachSettings breach : rule.getBreachList().getSubstantialBreach()) {
            if (breach.getPerBlock() && DateUtils.isWithinRange(restLength, breach.getContinuousBreakBreach())) {
                entry.setBreachLevel(BreachLevel.substantialBreach);
                entry.setTimestamp(restLength);
                return entry;
            }
        }
        // minor
        for (BreachSettings breach : rule.getBreachList().getMinorBreach()) {
            if (breach.getPerBlock() && DateUtils.isWithinRange(restLength, breach.getContinuousBreakBreach())) {
                entry.setBreachLevel(BreachLevel.minorBreach);
                entry.setTimestamp(restLength);
                return entry;
            }
        }
        // simple minimum rest breach rule
        if (restLength < DateUtils.toMinutes(rule.getRestBreak().getContinuousBreak())) {
            entry.setBreachLevel(BreachLevel.minorBreach);
            entry.setTimestamp(restLength);
            return entry;
        }
        entry.setBreachLevel(BreachLevel.noBreach);
        entry.setTimestamp(restLength);
        applyBreaches(entry, rule, ev.getStartTime());
        return entry;
    }

    /**
     * This holds only for a rule with no time limit and no full rest-period setting but a positive
     * continuous break. For example, a time limit of 0, a minimum time of 0 and a continuous break
     * of 7 hours give true.
     */
    public static boolean isNightRestRelevant(NightBreakRule rule) {
        if (hasNightRest(rule))
            return false;
        if (hasRestPeriods(rule))
            return false;
        return DateUtils.toMinutes(rule.getRestBreak().getContinuousBreak()) > 0;
    }

    /**
     * This is the per-block counterpart of classifyBreachAt: the same tier order, first match
     * wins, and the same minimum-rest fallback.
     */
    public static BreachLevel classifyStrictBreach(long breakLength, NightBreakRule eNightBreakRule) {
        BreachLevel breachLevel = BreachLevel.noBreach;

        // critical
        for (BreachSettings breach : eNightBreakRule.getBreachList().getCriticalBreach()) {
            if (breach.getPerBlock() && breach.getContinuousBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.criticalBreach;
                return breachLevel;
            }
        }
        // severe
        for (BreachSettings breach : eNightBreakRule.getBreachList().getSevereBreach()) {
            if (breach.getPerBlock() && breach.getContinuousBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.severeBreach;
                return breachLevel;
            }
        }
        // substantial
        for (BreachSettings breach : eNightBreakRule.getBreachList().getSubstantialBreach()) {
            if (breach.getPerBlock() && breach.getContinuousBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.substantialBreach;
                return breachLevel;
            }
        }
        // minor
        for (BreachSettings breach : eNightBreakRule.getBreachList().getMinorBreach()) {
            if (breach.getPerBlock() && breach.getContinuousBreakBreach() != null && DateUtils.isWithinRange(breakLength, breach.getContinuousBreakBreach())) {
                breachLevel = BreachLevel.minorBreach;
                return breachLevel;
            }
        }
        // simple minimum rest breach rule
        if (breakLength < DateUtils.toMinutes(eNightBreakRule.getRestBreak().getContinuousBreak())) {
            breachLevel = BreachLevel.minorBreach;
            return breachLevel;

        }
        return breachLevel;
    }


    /**
     * Unlike the other builders, any event type other than REST is rejected. The rule must also
     * have a time limit.
     */
    public static TimelineEntry createRestEntry(int index,
                                                  ParsedTime checkingEntry,
                                                  ParsedTime packageEnd,
                                                  NightBreakRule rule,
                                                  DailyRecords records) throws TimeRangeException, LimitExceededException, ParseException {

        TimelineEntry entry = new TimelineEntry();
        entry.setSortIndex(index);
        entry.setRule(rule);
        List<WorkRestEvent> lstWorkRestEvents = records.getWorkRestEvents();
        WorkRestEvent currEvent = lstWorkRestEvents.get(index);
        entry.setRestStart(currEvent.getStartTime());
        if (currEvent.getEventType() != WorkRestEvent.WorkRestEventType.REST)
            throw new LimitExceededException();
        if (!hasNightRest(rule))
            throw new TimeRangeException();

        // packageEnd is the default end. It is replaced by the next event's start when that comes
        // earlier.
        ParsedTime dateTo = packageEnd;

        // the rest ends at the next event if that starts before the package end
        if (index < lstWorkRestEvents.size() - 1) {
            WorkRestEvent nextEvent = lstWorkRestEvents.get(index + 1);
            if (nextEvent.getStartTime().getDate().before(packageEnd.getDate()))
                dateTo = nextEvent.getStartTime();
        }
        entry.setMajorRestEnd(dateTo);
        // The initial length runs from the rest start to that end and is classified with the
        // non-per-block thresholds.
        long restLength = DateUtils.minutesBetween(currEvent.getStartTime().getDate(), dateTo.getDate());
        // a rest starting after the checking entry is measured from a limited period
        if (checkingEntry == null || !currEvent.getStartTime().getDate().after(checkingEntry.getDate())) {
            entry.setTimestamp(restLength);
            entry.setBreachLevel(classifyBreachAt(restLength, rule));
        } else {
            if (checkingEntry != null && currEvent.getStartTime().getDate().after(checkingEntry.getDate())) {
                // limit the period end to 24 hours after the checking entry
                ParsedTime periodEnd = DateUtils.addMinutes(checkingEntry, 1440);
                if (index + 1 < lstWorkRestEvents.size()) {
                    WorkRestEvent nextEvent = lstWorkRestEvents.get(index + 1);
                    if (nextEvent.getStartTime().getDate().before(periodEnd.getDate()))
                        periodEnd = nextEvent.getStartTime();
                }
                restLength = DateUtils.minutesBetween(currEvent.getStartTime().getDate(), periodEnd.getDate());
                entry.setTimestamp(restLength);
                entry.setBreachLevel(classifyBreachAt(restLength, rule));
                entry.setStartTime(checkingEntry);

            }
        }
        // A noBreach rest longer than the continuous break is flagged, and endTime is set to rest
        // start plus that minimum.
        if (entry.getBreachLevel() == BreachLevel.noBreach) {
            long minimumRest = DateUtils.toMinutes(rule.getRestBreak().getContinuousBreak());
            if (restLength > minimumRest) {
                entry.setFlagged(true);
                entry.setEndTime(DateUtils.addMinutes(currEvent.getStartTime(), (int) minimumRest));
            }
        }
        return entry;
    }

    /** Create a rest entry, classified by the rule's rest count. */
    public static TimelineEntry createRestEntryFromNext(int index,
                                                ParsedTime checkingEntry,
                                                NightBreakRule rule,
                                                DailyRecords records) throws SchedulingException, LimitExceededException, ParseException {

        // Events other than work are accepted. The rule must satisfy isNightRestRelevant,
        // otherwise SchedulingException is thrown.
        TimelineEntry entry = new TimelineEntry();
        entry.setRule(rule);
        entry.setSortIndex(index);
        List<WorkRestEvent> lstWorkRestEvents = records.getWorkRestEvents();
        WorkRestEvent currEvent = lstWorkRestEvents.get(index);
        entry.setRestStart(currEvent.getStartTime());
        if (currEvent.getEventType() == WorkRestEvent.WorkRestEventType.WORK)
            throw new LimitExceededException();
        if (!isNightRestRelevant(rule))
            throw new SchedulingException();

        Date restStart = currEvent.getStartTime().getDate();
        // The end of the rest is chosen as in createStrictEntry: the next event's start, capped at
        // checkingEntry, or checkingEntry for the last event.
        Date dateTo = checkingEntry.getDate();
        if (index < lstWorkRestEvents.size() - 1) {
            WorkRestEvent nextEvent = lstWorkRestEvents.get(index + 1);
            if (checkingEntry.getDate().before(nextEvent.getStartTime().getDate())) {
                dateTo = checkingEntry.getDate();
                entry.setMajorRestEnd(checkingEntry);
            }
            else {
                dateTo = nextEvent.getStartTime().getDate();
                entry.setMajorRestEnd(nextEvent.getStartTime());
            }
        } else
            entry.setMajorRestEnd(checkingEntry);
        long restLength = DateUtils.minutesBetween(restStart, dateTo);
        entry.setTimestamp(restLength);
        // A rule with a rest break allowing at most one continuous break uses the non-per-block
        // thresholds. A missing rest break or a higher count uses the per-block ones.
        entry.setBreachLevel(rule.getRestBreak() != null && rule.getRestBreak().getNumberOfContinuousBreaks()<=1L?classifyBreachAt(restLength,rule) :classifyStrictBreach(restLength, rule));
        // Called for every level. applyBreachLevel itself skips tiers not above the entry's level.
        applyBreaches(entry,rule, currEvent.getStartTime());
        return entry;
    }

    /**
     * Requires a time limit. It returns the moment cumulative work passes that limit, or null if
     * it never does within the scan.
     */
    public static ParsedTime findBreakEnd(int index, NightBreakRule eNightBreakRule, TimeSpan nightBreakPeriod, DailyRecords dailyRecords) throws TimeRangeException, ParseException {
        if (!hasNightRest(eNightBreakRule))
            throw new TimeRangeException();
        List<WorkRestEvent> lstWorkRestEvents = dailyRecords.getWorkRestEvents();
        WorkRestEvent currEvent = lstWorkRestEvents.get(index);

        // computes the date limit - max date for testing validity of periods to avoid infinite scanning
        Date maxDate = new Date(currEvent.getStartTime().getDate().getTime() + DateUtils.toMinutes(nightBreakPeriod) * 60 * 1000);
        long timeLimit = DateUtils.toMinutes(eNightBreakRule.getTimeLimit());
        long totalTime = 0L;
        // The last event has no successor, so its length is never counted.
        for (int i = index; i < lstWorkRestEvents.size() - 1; i++) {
            WorkRestEvent prevEvent = lstWorkRestEvents.get(i);
            WorkRestEvent nextEvent = lstWorkRestEvents.get(i + 1);
            // only work events count towards the time limit
            if (prevEvent.getEventType() != WorkRestEvent.WorkRestEventType.WORK)
                continue;
            if (prevEvent.getStartTime().getDate().after(maxDate))
                break;

            // A work segment lasts from its start to the next event's start.
            long workLength = DateUtils.minutesBetween(prevEvent.getStartTime().getDate(), nextEvent.getStartTime().getDate());
            totalTime += workLength;
            // The excess is subtracted to land exactly on the limit. For example, with a limit of
            // 300 and segments of 200 and 150, the total is 350, minutesToLimit is 150 - 50 = 100,
            // and the result is the second segment's start plus 100. A total exactly equal to the
            // limit does not return.
            if (totalTime > timeLimit) {
                long minutesToLimit = workLength - (totalTime - timeLimit);
                return DateUtils.addMinutes(prevEvent.getStartTime(), (int) minutesToLimit);
            }
        }
        return null;
    }

    /**
     * The rule period in minutes is added through a Calendar in the value's own zone and re-parsed
     * from the formatted text.
     */
    public static ParsedTime addMinutesTo(ParsedTime d, WorkRule r) throws ParseException {
        long period = DateUtils.toMinutes(r.getPeriod());
        Calendar c = DateUtils.toCalendar(d);
        c.add(Calendar.MINUTE, (int) period);
        return new ParsedTime(DateUtils.formatWithColonOffset(c.getTime(), c.getTimeZone()));
    }

    public static boolean isEligibleForRest(int index, WorkRule eWorkRule, DailyRecords dayRecords) throws EmptyRecordException {
        // rule 1: the current event must not be rest
        WorkRestEvent currEvent = dayRecords.getWorkRestEvents().get(index);
        // if event type is rest, then no mooted rest is available - the current event must be work
        if (currEvent.getEventType() == WorkRestEvent.WorkRestEventType.REST)
            return false;
        // The preceding event is the previous entry, or at index 0 the extra event carried into
        // this record. With no extra event, an event at index 0 is eligible.
        WorkRestEvent e = null;
        if (index > 0)
            e = dayRecords.getWorkRestEvents().get(index - 1);
        else if (index == 0)
            if (dayRecords.getExtraWorkRestEvent() == null)
                return true;
            else
                e = dayRecords.getExtraWorkRestEvent();
        // pTime is the time from the preceding event's start to this one, and odOverlap tests
        // whether that span has at least 420 night minutes by calcNightOverlap.
        long pTime = DateUtils.minutesBetween(e.getStartTime().getDate(), currEvent.getStartTime().getDate());
        boolean odOverlap = NightBreachCalculator.calcNightOverlap(e.getStartTime(), currEvent.getStartTime(), dayRecords) >= 7 * 60;
        // two-up or solo driving
        boolean twoUp = NightBreachCalculator.isTwoUp(currEvent, dayRecords);
        boolean solo = !twoUp;
        // Throws EmptyRecordException when no work/rest option can be found.
        WorkRestInfo.WorkRestOption optionRuleset = getRulesetType(index, dayRecords);
        boolean optionStandard = (optionRuleset == WorkRestInfo.WorkRestOption.STANDARD);
        boolean optionStandardBus = (optionRuleset == WorkRestInfo.WorkRestOption.STANDARD_BUS);
        boolean optionBfm = (optionRuleset == WorkRestInfo.WorkRestOption.BFM);
        boolean optionAfm = (optionRuleset == WorkRestInfo.WorkRestOption.AFM);
        // The rule period decides which test applies. For example, with a 1440-minute period, solo
        // driving, the STANDARD option and a 480-minute pTime, the result is true, while a
        // 360-minute pTime falls through to false.
        long period = DateUtils.toMinutes(eWorkRule.getPeriod());
        if (period < 1440) {
            // rule 2: rule period is less than 24 hours
            return true;
        } else if (period == 1440) {
            // rule 3: rule period is 24 hours, and one of
            // 3.1: solo and standard with a 7-hour rest
            // 3.2: two-up and standard with a 5-hour rest
            // 3.3: solo and BFM with a 7-hour rest
            // 3.4: two-up and BFM
            if (solo && optionStandard && pTime >= 7 * 60)
                return true;
            else if (optionStandard && twoUp && pTime >= 5 * 60)
                return true;
            else if (optionBfm && solo && pTime >= 7 * 60)
                return true;
            else if (optionBfm && twoUp)
                return true;
        } else {
            // rule 4: rule period is longer than 24 hours, and one of
            if (pTime >= 24 * 60)
                return true;
            else if (twoUp && pTime >= 7 * 60)
                return true;
            else if (optionStandardBus && odOverlap)
                return true;
        }
        return false;
    }

    public static WorkRestInfo.WorkRestOption getRulesetType(int index, DailyRecords dayRecords) throws EmptyRecordException {
        // An option set on the event itself is returned without looking at option events.
        WorkRestEvent event = dayRecords.getWorkRestEvents().get(index);
        // an option set on the event itself wins
        if (event.getWorkRestOption() != null)
            return event.getWorkRestOption();
        WorkRestInfo.WorkRestOption ruleset = null;
        // With no option events in the record, the carried-in extra option event decides. If there
        // is none, EmptyRecordException is thrown.
        if (dayRecords.getWorkRestOptionEvents() == null || dayRecords.getWorkRestOptionEvents().isEmpty()) {
            if (dayRecords.getExtraWorkRestOptionEvent() == null) {
                throw new EmptyRecordException();
            }
            else
                ruleset = dayRecords.getExtraWorkRestOptionEvent().getWorkRestOption();
        }
        else{
            WorkRestInfo firstOptionEvent = dayRecords.getWorkRestOptionEvents().get(0);
            // An event before the first option event's timestamp uses the carried-in option.
            if (event.getStartTime().getDate().before(firstOptionEvent.getTimestamp().getDate())) {
                ruleset = dayRecords.getExtraWorkRestOptionEvent().getWorkRestOption();
            }
            else {
                // Otherwise the first option event, in list order, timestamped at or before the
                // event's start gives the option.
                for (WorkRestInfo optionEvent : dayRecords.getWorkRestOptionEvents()) {
                    if (!event.getStartTime().getDate().before(optionEvent.getTimestamp().getDate())) {
                        ruleset = optionEvent.getWorkRestOption();
                        break;
                    }
                }
            }
        }

        return ruleset;
    }

    /** Find the ruleset matching the event's work/rest option and solo or two-up driving. */
    public static Ruleset findRuleset(int index, DailyRecords dayRecords, List<Ruleset> rulesets)
            throws EmptyRecordException, ParseFailureException {
        // The ruleset code is the option's label, an underscore, and "Solo" or "2Up". For example,
        // label X with two-up driving gives X_2Up.
        WorkRestEvent ev = dayRecords.getWorkRestEvents().get(index);
        Ruleset currRuleset;
        WorkRestInfo.WorkRestOption ruleSetType = getRulesetType(index, dayRecords);
        String ruleSubType = "Solo";
        if (isTwoUp(ev, dayRecords)) {
            ruleSubType = "2Up";
        }
        // A null option yields a null ruleset rather than an exception.
        if (ruleSetType != null) {
            String ruleSubTypeCode = ruleSetType.getLabel() + "_" + ruleSubType;
            currRuleset=null;
            for (Ruleset ruleset : rulesets) {
                if (ruleset.getRulesetCode().equals(ruleSubTypeCode)) {
                    currRuleset= ruleset;
                    break;
                }
            }
            // A non-null option with no ruleset of that code throws ParseFailureException, naming
            // the code searched for.
            if (currRuleset== null) {
                throw new ParseFailureException("No ruleset found [" + ruleSubTypeCode + "]");
            }
        }
        else
            currRuleset=null;
        return currRuleset;
    }

     public static boolean isTwoUp(WorkRestEvent event, DailyRecords dayRecords) {
        // With no two-up events in the record, the carried-in extra event decides: only a
        // TWO_UP_START counts as two-up.
        if (dayRecords.getTwoUpEvents() == null || dayRecords.getTwoUpEvents().isEmpty()) {
            if (dayRecords.getExtraTwoUpEvent() == null)
                return false;
            else
                return dayRecords.getExtraTwoUpEvent().getEventType() == TwoUpEvent.TwoUpEventType.TWO_UP_START;
        }
        boolean twoUp = false;
        // The first two-up event in list order that is strictly before the event's start decides.
        // If none is before it, the result is false.
        for (TwoUpEvent x : dayRecords.getTwoUpEvents()) {
            if (event.getStartTime().getDate().after(x.getTimestamp().getDate())) {
                twoUp = x.getEventType() == TwoUpEvent.TwoUpEventType.TWO_UP_START;
                break;
            }
        }
        return twoUp;
    }

     /**
      * The levels run in ascending order: first the noBreach flag step, then the minor,
      * substantial and severe threshold times. Critical is never applied.
      */
     static void applyBreaches(TimelineEntry entry, NightBreakRule rule, ParsedTime startTime) throws ParseException{

        applyBreachLevel(entry,rule,startTime,BreachLevel.noBreach);
        applyBreachLevel(entry,rule,startTime,BreachLevel.minorBreach);
        applyBreachLevel(entry,rule,startTime,BreachLevel.substantialBreach);
        applyBreachLevel(entry,rule,startTime,BreachLevel.severeBreach);

    }

    /**
     * For noBreach, this only flags a noBreach entry whose length exceeds the continuous break.
     * For higher levels, it sets a threshold time only when the entry's current level has a lower
     * ordinal than br.
     */
    static void applyBreachLevel(TimelineEntry entry, NightBreakRule rule, ParsedTime startTime, BreachLevel br) throws ParseException{
        int breachTime=0;

        if (br==BreachLevel.noBreach) {
          if(entry.getBreachLevel() == BreachLevel.noBreach){
              long minimumRest = DateUtils.toMinutes(rule.getRestBreak().getContinuousBreak());
              if (entry.getTimestamp() > minimumRest) {
                  entry.setFlagged(true);
                  entry.setEndTime(DateUtils.addMinutes(startTime, (int) minimumRest));
              }
          }
        }
        else if (entry.getBreachLevel().ordinal()<br.ordinal()) {
            List<BreachSettings> lstB=null;
            BreachSettings breachPerBlock = null;
            // Picks the threshold list for br. Any other level returns without change.
            switch(br){

                case minorBreach ->
                    lstB = rule.getBreachList().getMinorBreach();
                case substantialBreach ->
                    lstB=rule.getBreachList().getSubstantialBreach();
                case severeBreach ->
                    lstB=rule.getBreachList().getSevereBreach();
                default -> {
                    return;
                }
            }
            // The size is read from the minor list. When it holds exactly one setting, the first
            // setting of lstB is used. Otherwise the last per-block setting in lstB is used.
            int size = rule.getBreachList().getMinorBreach().size();
            if (size==1)
                breachPerBlock = lstB.get(0);
            else{
                for (BreachSettings breachSettings : lstB) {
                    if (breachSettings.getPerBlock()) {
                        breachPerBlock = breachSettings;
                    }
                }
            }
            // The threshold is the upper bound of the continuous-break range, one minute less when
            // that bound is exclusive. For example, an exclusive 7-hour bound gives 419. Without a
            // range, breachTime stays 0 and the time equals startTime.
            if (breachPerBlock.getContinuousBreakBreach() != null) {
                TimeSpan span = breachPerBlock.getContinuousBreakBreach().getTo();
                breachTime = (int) DateUtils.toMinutes(span);
                if (!span.getInclusive())
                    breachTime--;
            }
            ParsedTime pt = DateUtils.addMinutes(startTime, breachTime);
            // The computed time goes to a different field per level: workStart for minor, workEnd
            // for substantial and restEnd for severe.
            switch(br){
                case minorBreach ->
                    entry.setWorkStart(pt);
                case substantialBreach ->
                    entry.setWorkEnd(pt);
                case severeBreach ->
                    entry.setRestEnd(pt);
            }
        }

    }


}
