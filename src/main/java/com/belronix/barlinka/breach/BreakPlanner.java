/*
 * Grades night work against a work rule's limits and its night-break regulations. It produces one
 * EventRecord per checked shift (checkShift) or one DaySchedule per regulation
 * (checkRosterResults). The period methods collect work-event indices in a date range, pick a
 * ruleset for each index and run every rule of that ruleset. checkRosterResults builds
 * TimelineEntry objects from the rest events inside the checking window and groups them by
 * regulation in a TreeMap. resolveOverlaps then trims those lists and removes or marks done the
 * entries shared with earlier regulations, and buildComplianceResult grades what remains.
 * checkRosterWithBreach repeats that check on amended copies of the roster, inserting edited
 * work/rest pairs, for as long as the worst level does not rise.
 */
package com.belronix.barlinka.breach;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.model.WorkRestEvent;
import com.belronix.barlinka.ewd.data.rules.NightBreakRule;
import com.belronix.barlinka.ewd.data.rules.Ruleset;
import com.belronix.barlinka.ewd.data.rules.WorkRule;
import com.belronix.barlinka.exception.EncodingException;
import com.belronix.barlinka.exception.IllegalShiftException;
import com.belronix.barlinka.exception.InvalidEventTypeException;
import com.belronix.barlinka.exception.InvalidInputException;
import com.belronix.barlinka.exception.InvalidStateException;
import com.belronix.barlinka.workrest.model.BreachLevel;
import com.belronix.barlinka.workrest.model.DaySchedule;
import com.belronix.barlinka.workrest.model.EventRecord;
import com.belronix.barlinka.workrest.model.ShiftWindow;
import com.belronix.barlinka.workrest.model.TimelineEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * All calculations for equal or lower breach levels are recorded
 * <br>All calculations for higher breach levels are discarded
 * */
public class BreakPlanner {

    /**
     * Grades one regulation's surviving entries into a DaySchedule. The branch follows the same
     * NightBreachCalculator predicates that checkRosterResults uses to create entries. Rest
     * periods are judged on summed entry timestamps, a rest span on the children of the first
     * entry, and a rest window on the entry count. Otherwise night-rest relevance or night rest
     * decides. A rule period shorter than 1440 minutes (one day) lowers any non-noBreach result to
     * minorBreach.
     */
    static DaySchedule buildComplianceResult(NightBreakRule regulation, List<TimelineEntry> records, int nightIndex, WorkRule rule) {

        DaySchedule cr = new DaySchedule();
        cr.setDayIndex(nightIndex);
        cr.setInterval(rule);
        cr.setRegulation(regulation);

        if (records.size() == 0) {
            cr.setBreachLevel(BreachLevel.criticalBreach);
            cr.setTimelineEntries(records);
            cr.setNote("No break found");
            if (DateUtils.toMinutes(rule.getPeriod()) < 1440L && cr.getBreachLevel() != BreachLevel.noBreach) {
                cr.setBreachLevel(BreachLevel.minorBreach);
            }
            return cr;
        }

        if (NightBreachCalculator.hasRestPeriods(regulation)) {
            BreachLevel level = BreachLevel.noBreach;
            long totalTime = 0L;
            TimelineEntry record;
            // Severity is compared by enum ordinal throughout this class, a higher ordinal being
            // the worse level. The loop keeps the worst entry level and sums the timestamps. For
            // example, timestamps of 20 and 25 give 45, which is passed to classifyCheckBreach.
            for (int i = 0; i < records.size(); i++) {
                record = records.get(i);
                if(record.getBreachLevel().ordinal() > level.ordinal()) {
                    level = record.getBreachLevel();
                }
                totalTime += record.getTimestamp();
            }
            BreachLevel lvl = NightBreachCalculator.classifyCheckBreach(totalTime, regulation);
            // The result is the worse of the classification of the summed time and the worst
            // single entry.
            cr.setBreachLevel(lvl.ordinal() > level.ordinal() ? lvl : level);
            cr.setTimelineEntries(records);
            return cr;
        } else if (NightBreachCalculator.hasRestSpan(regulation)) {
            // Only the first entry's children are counted; the empty case was already handled
            // above, so get(0) has an element. For example, 3 required and 2 children gives
            // criticalBreach. With 3 children, one of them minorBreach, the result is minorBreach.
            int minReq = (int)regulation.getConsecutiveNightBreaks();
            List<TimelineEntry> subEntries = records.get(0).getChildren();
            BreachLevel lvl;
            lvl = (subEntries.size() >= minReq) ? BreachLevel.noBreach : BreachLevel.criticalBreach;
            if (lvl == BreachLevel.noBreach) {
                for (TimelineEntry sub:subEntries) {
                    if(sub.getBreachLevel().ordinal() > lvl.ordinal()) {
                        lvl = sub.getBreachLevel();
                    }
                }
            }
            cr.setBreachLevel(lvl);
        } else if (!NightBreachCalculator.hasRestWindow(regulation)) {
            if (NightBreachCalculator.isNightRestRelevant(regulation)) {
                BreachLevel lvl = BreachLevel.noBreach;
                if (regulation.getRestBreak() != null) {
                    // The count is enforced only when more than one continuous break is required.
                    // For example, 2 required with 1 entry gives criticalBreach, and the loop
                    // below can only raise the level, never lower it.
                    if (regulation.getRestBreak().getNumberOfContinuousBreaks() > 1 && records.size() < regulation.getRestBreak().getNumberOfContinuousBreaks()) {
                        lvl = BreachLevel.criticalBreach;
                    }
                }
                for (TimelineEntry record:records) {
                    if(record.getBreachLevel().ordinal() > lvl.ordinal()) {
                        lvl = record.getBreachLevel();
                    }
                }
                cr.setBreachLevel(lvl);

            } else if(NightBreachCalculator.hasNightRest(regulation)){
                // Only the first entry's level is used here.
                cr.setBreachLevel(records.get(0).getBreachLevel());
            } else {
                cr.setBreachLevel(BreachLevel.noBreach);
            }
        } else {
            // For a rest window, the entry count is compared with getNightBreaks. For example, 2
            // required with 1 entry gives criticalBreach. The individual entry levels are looked
            // at only once the count is met.
            int minReq = (int)regulation.getNightBreaks();
            BreachLevel lvl;
            lvl = (records.size() >= minReq) ? BreachLevel.noBreach : BreachLevel.criticalBreach;
            if (lvl == BreachLevel.noBreach) {
                for (TimelineEntry record:records) {
                    if(record.getBreachLevel().ordinal() > lvl.ordinal()) {
                        lvl = record.getBreachLevel();
                    }
                }
            }
            cr.setBreachLevel(lvl);
        }
        cr.setTimelineEntries(records);
        if (DateUtils.toMinutes(rule.getPeriod()) < 1440L && cr.getBreachLevel() != BreachLevel.noBreach) {
            cr.setBreachLevel(BreachLevel.minorBreach);
        }
        return cr;
    }

    /**
     * Checks the breach level of a night shift
     * @param rule to be checked
     * @param shiftIndex index of the shift
     * @param record to be used for calculating the breach
     * @param todaysLimit time limit in which the checking can be performed. It can be null to check up to the end of the rest time
     * @return an EventRecord describing the breach level
     * @throws Exception
     */
    public static EventRecord checkShift(WorkRule rule, int shiftIndex, DailyRecords record, ParsedTime todaysLimit) throws Exception {

        // The record is filled only after all checks pass; each failed check throws instead.
        EventRecord ers = new EventRecord();
        List<WorkRestEvent> workRestEvents = record.getWorkRestEvents();

        // An empty event list is rejected with InvalidStateException before the eligibility check.
        if (workRestEvents.isEmpty()) {
            throw new InvalidStateException();
        }
        // Ineligible shifts throw EncodingException, which checkWorkerGroup and
        // checkWorkerGroupResults catch to skip that rule.
        if(!NightBreachCalculator.isEligibleForRest(shiftIndex, rule, record)) {
            throw new EncodingException();
        }
        if (workRestEvents.isEmpty()) {
            return new EventRecord();
        }

        // shiftIndex must point at a work event. The type is compared by its toString text against
        // "Work", and any other event throws InvalidEventTypeException.
        WorkRestEvent current = workRestEvents.get(shiftIndex);
        if (!current.getEventType().toString().equals("Work")){throw new InvalidEventTypeException();}
        ers.setInterval(rule);
        // The end of the checked span is the shift start shifted by the minutes addMinutesTo
        // derives from the rule.
        ParsedTime restTime = NightBreachCalculator.addMinutesTo(current.getStartTime(), rule);

        ShiftWindow shiftWindow;

        // When a limit is given and the span reaches past it, the window is cut at the limit and
        // the record is flagged active. For example, a start at 22:00 with 600 minutes ends at
        // 08:00; a 06:00 limit gives a 22:00–06:00 window. Otherwise the full window up to
        // restTime is used.
        if (todaysLimit != null && restTime.getDate().after(todaysLimit.getDate())){
            shiftWindow = ShiftCalculator.calculateRecord(current.getStartTime(), todaysLimit, record);
            ers.setActive(true);
        } else {
            shiftWindow = ShiftCalculator.calculateRecord(current.getStartTime(), restTime, record);
        }
        ers.setShiftWindow(shiftWindow);
        // Long night work is judged on night-window plus break minutes; otherwise on the elapsed minutes of
        // the window.
        long endingTime = shiftWindow.getElapsedMinutes();
        long workTime = shiftWindow.getWindowMinutes()+shiftWindow.getBreakMinutes();

        BreachLevel lvl = BreachLevel.noBreach;

        // Both branches test the thresholds from critical down to minor, and the first one matched
        // sets the level. A value matching none of them stays noBreach, except for the extra check
        // in the else branch.
        if(rule.getLongNightWork()){
            if(!exceedsCriticalLimit(workTime, rule)){
                if(exceedsSevereLimit(workTime, rule)){
                    lvl = BreachLevel.severeBreach;
                } else if(exceedsSubstantialLimit(workTime, rule)){
                    lvl = BreachLevel.substantialBreach;
                } else if(exceedsMinorLimit(workTime, rule)){
                    lvl = BreachLevel.minorBreach;
                }
            } else {
                lvl = BreachLevel.criticalBreach;
            }
        } else {
            if (!exceedsCriticalLimit(endingTime, rule)) {
                if (exceedsSevereLimit(endingTime, rule)) {
                    lvl = BreachLevel.severeBreach;
                } else if (exceedsSubstantialLimit(endingTime, rule)) {
                    lvl = BreachLevel.substantialBreach;
                } else if (exceedsMinorLimit(endingTime, rule)) {
                    lvl = BreachLevel.minorBreach;
                } else {
                    // A zero noBreach maximum disables this extra minorBreach check.
                    long maxNightWork = DateUtils.toMinutes(rule.getMaximumWorkBreach().getNoBreach());
                    if (maxNightWork != 0 && endingTime > maxNightWork) {
                        lvl = BreachLevel.minorBreach;
                    }
                }
            } else {
                lvl = BreachLevel.criticalBreach;
            }
        }
        // dayIndex here holds the shift's event index, not a calendar day.
        ers.setBreachLevel(lvl);
        ers.setDayIndex(shiftIndex);
        // The work/rest option is read from the record at the same index, and the record itself is
        // attached for later use by callers.
        ers.setWorkRestOption(NightBreachCalculator.getRulesetType(shiftIndex, record));
        ers.setRecord(record);
        return ers;
    }

    /**
     * Based on a breach level builds an amended record to be used in a new iteration of the calculation
     * @param wantedPeak breach level up to which rests are inserted
     * @return a new DailyRecord for furher calculations, or null if nothing was amended
     */
    public static DailyRecords deriveFollowUpRoster(int nightIndex, List<DaySchedule> rulesList, WorkRule rule, DailyRecords record, BreachLevel wantedPeak) {

        // level starts at wantedPeak, so the worst level found is never below it. nightIndex and
        // rule are not read by this method.
        BreachLevel level = wantedPeak;
        boolean edited = false;

        // Finds the worst level over all the schedules from the previous pass.
        for (DaySchedule rl:rulesList) {
            if(rl.getBreachLevel().ordinal() > level.ordinal()) {
                level = rl.getBreachLevel();
            }
        }

        // No need to process further
        if(level.ordinal() <= wantedPeak.ordinal()) {
            // Returning null means nothing to amend; checkRosterWithBreach treats null as the
            // signal to stop iterating.
            return null;
        } else {
            // The copy is rebuilt from the raw JSON and given a new list holding the same event
            // objects. Insertions therefore change the copy's list but not the original record's
            // list.
            DailyRecords copy = new DailyRecords(record.getRawJson());
            copy.setWorkRestEvents(new ArrayList<>(record.getWorkRestEvents()));
            for (DaySchedule entry:rulesList) {
                for (TimelineEntry span:entry.getTimelineEntries()) {
                    // Rest-span entries are handled through their children; every other entry is
                    // used directly.
                    if (NightBreachCalculator.hasRestSpan(span.getRule())) {
                        for (TimelineEntry innerSpan:span.getChildren()) {
                            // Only entries at or below wantedPeak serve as insertion points.
                            if (innerSpan.getBreachLevel().ordinal() <= wantedPeak.ordinal()) {
                                innerSpan.getEndTime();
                                ParsedTime time;
                                // The insertion time depends on wantedPeak: noBreach uses the end
                                // time, minorBreach the work start, substantialBreach the work end
                                // and severeBreach the rest end. Any other level returns null for
                                // the whole call, dropping insertions already made.
                                switch (wantedPeak) {
                                    case noBreach:
                                        time = innerSpan.getEndTime();
                                        break;
                                    case minorBreach:
                                        time = innerSpan.getWorkStart();
                                        break;
                                    case substantialBreach:
                                        time = innerSpan.getWorkEnd();
                                        break;
                                    case severeBreach:
                                        time = innerSpan.getRestEnd();
                                        break;
                                    default:
                                        return null;
                                }
                                // Entries lacking the chosen time, or marked done by pruneEntries,
                                // are skipped.
                                if (time == null || innerSpan.isDone()) {
                                    continue;
                                }
                                // A work event and a rest event with the same start time are
                                // inserted, both flagged as edited. Where insertWorkRestEvent
                                // places them is decided by DailyRecords.
                                WorkRestEvent nWork = new WorkRestEvent();
                                nWork.setEventType(WorkRestEvent.WorkRestEventType.WORK);
                                nWork.setStartTime(time);
                                nWork.setEdited(true);
                                WorkRestEvent nRest = new WorkRestEvent();
                                nRest.setEventType(WorkRestEvent.WorkRestEventType.REST);
                                nRest.setStartTime(time);
                                nRest.setEdited(true);
                                copy.insertWorkRestEvent(nWork);
                                copy.insertWorkRestEvent(nRest);
                                edited = true;
                            }
                        }
                    } else {
                        // Same insertion rule as for rest-span children, applied to the top-level
                        // entry.
                        if(span.getBreachLevel().ordinal() <= wantedPeak.ordinal()){
                            span.getEndTime();
                            ParsedTime time;
                            switch (wantedPeak){
                                case noBreach:
                                    time = span.getEndTime();
                                    break;
                                case minorBreach:
                                    time = span.getWorkStart();
                                    break;
                                case substantialBreach:
                                    time = span.getWorkEnd();
                                    break;
                                case severeBreach:
                                    time = span.getRestEnd();
                                    break;
                                default:
                                    return null;
                            }
                            if(time == null || span.isDone()){continue;}
                            WorkRestEvent nWork = new WorkRestEvent();
                            nWork.setEventType(WorkRestEvent.WorkRestEventType.WORK);
                            nWork.setStartTime(time);
                            nWork.setEdited(true);
                            WorkRestEvent nRest = new WorkRestEvent();
                            nRest.setEventType(WorkRestEvent.WorkRestEventType.REST);
                            nRest.setStartTime(time);
                            nRest.setEdited(true);
                            copy.insertWorkRestEvent(nWork);
                            copy.insertWorkRestEvent(nRest);
                            edited = true;
                        }
                    }
                }
            }
            // A copy with no insertions is discarded, so null again ends the caller's loop.
            if(!edited) {return null;}
            return copy;
        }
    }

    /**
     * Checks the shift repeatedly while the worst breach does not get higher
     * <br>It may add extra service rest to circumvent maximum breach limit
     * @param nightIndex index of the work event to check
     * @param todaysLimit time limit in which the checking can be performed. It can be null to check up to the end of the rest time
     * @param wantedPeak the highest wanted breach level
     * @throws Exception
     */
    public static List<DaySchedule> checkRosterWithBreach(int nightIndex, WorkRule rule, DailyRecords record,
                                                          ParsedTime todaysLimit, boolean validate, BreachLevel wantedPeak, boolean cutoff) throws Exception {

        // The first pass runs on the unmodified record. Its worst level becomes the bound that
        // later passes must not exceed.
        List<DaySchedule> res = checkRosterResults(nightIndex, rule, record, todaysLimit, validate, cutoff);
        DailyRecords workingRecord = deriveFollowUpRoster(nightIndex, res, rule, record, wantedPeak);
        BreachLevel boundaryLevel = BreachLevel.noBreach;
        for (DaySchedule r:res) {
            if(r.getBreachLevel().ordinal() > boundaryLevel.ordinal()) {
                boundaryLevel = r.getBreachLevel();
            }
        }
        // The number of repeats is capped at the original event count, so the loop ends even if
        // every pass keeps amending.
        int max = record.getWorkRestEvents().size();
        for (int i = 0; i < max && workingRecord != null; i++){
            List<DaySchedule> next = checkRosterResults(nightIndex, rule, workingRecord, todaysLimit, validate, cutoff);
            BreachLevel level = BreachLevel.noBreach;
            for (DaySchedule r:next) {
                if(r.getBreachLevel().ordinal() > level.ordinal()) {
                    level = r.getBreachLevel();
                }
            }
            // When the amended roster grades worse, the loop stops and res keeps the previous
            // pass's results. For example, a first pass at minorBreach followed by a pass at
            // substantialBreach returns the minorBreach results.
            if(level.ordinal() > boundaryLevel.ordinal()) {
                break;
            }
            // The amended pass is accepted: its results, its worst level and its own follow-up
            // roster replace the previous ones.
            workingRecord = deriveFollowUpRoster(nightIndex, next, rule, workingRecord, wantedPeak);
            res = next;
            boundaryLevel = level;
        }
        return res;
    }

    /**
     * Checks a shift to determine the relevant {@link DaySchedule DaySchedule}s that apply.
     * @return DaySchedules
     * @throws Exception
     * */
    public static List<DaySchedule> checkRoster(int nightIndex, WorkRule rule, DailyRecords record, ParsedTime todaysLimit, boolean validate, boolean cutoff) throws Exception {
        // Calls checkRosterWithBreach with noBreach as the wanted peak, so insertion points come
        // only from entries graded noBreach.
        List<DaySchedule> rlsList = checkRosterWithBreach(nightIndex, rule, record, todaysLimit, validate, BreachLevel.noBreach, cutoff);
        BreachLevel level = BreachLevel.noBreach;
        for (DaySchedule rl:rlsList) {
            if(rl.getBreachLevel().ordinal() > level.ordinal()) {
                level = rl.getBreachLevel();
            }
        }
        if(level.ordinal() > BreachLevel.minorBreach.ordinal()){
        }
        return rlsList;
    }

    /**
     * Builds a list of indices of {@link WorkRestEvent WorkRestEvents} included in the period provided.
     * The result is intended for building a list of eligible shifts for rest check.
     */
    static List<Integer> findWorkIndicesBetween(DailyRecords record, Date start, Date end) {
        // Both bounds are inclusive. The loop stops at the first event starting after end, so it
        // relies on events being ordered by start time. Events starting before start are skipped,
        // and only WORK events are collected.
        List<WorkRestEvent> evts = record.getWorkRestEvents();
        List<Integer> working = new ArrayList<Integer>();
        for (int i = 0; i < evts.size(); i++){
            WorkRestEvent cur = evts.get(i);
            Date eventStart = cur.getStartTime().getDate();
            if(eventStart.before(start)) {
                continue;
            }
            if(eventStart.after(end)) {
                break;
            }
            if(cur.getEventType() == WorkRestEvent.WorkRestEventType.WORK){
                working.add(i);
            }
        }
        return working;
    }

    /**
     * Sequentially checks all work events between start and end date for night breach.
     * @throws Exception
     */
    public static List<EventRecord> checkRosterPeriod(DailyRecords record, List<Ruleset> rulesets, Date start, Date end, ParsedTime todaysLimit, boolean validate) throws Exception {

        List<EventRecord> retList = new ArrayList<>();
        // Each collected work index is checked against the ruleset found for that index.
        List<Integer> work = findWorkIndicesBetween(record, start, end);
        Ruleset workerRules;
        List<EventRecord> res = null;
        for (int i:work) {
            workerRules = NightBreachCalculator.findRuleset(i, record, rulesets);
            // Results are appended in index order, then in rule order within each ruleset.
            res = checkWorkerGroup(workerRules, i, record, todaysLimit);
            retList.addAll(res);
        }
        return retList;
    }

    /**
     * Check the relevant roster for a particular group of workers
     * @throws Exception
     */
    public static List<EventRecord> checkWorkerGroup(Ruleset ruleset, int nightIndex, DailyRecords record, ParsedTime todaysLimit) throws Exception {
        List<EventRecord> retList = new ArrayList<>();
        // A rule that fails with EncodingException or InvalidInputException is skipped; any other
        // exception propagates to the caller.
        for (WorkRule rule:ruleset.getRules()) {
            try {
                retList.add(checkShift(rule, nightIndex, record, todaysLimit));
            } catch (EncodingException | InvalidInputException ex) {
                continue;
            }
        }
        return retList;
    }

    /**
     * Check the relevant roster for a particular group of workers
     * @throws Exception
     */
    public static List<DaySchedule> checkWorkerGroupResults(Ruleset ruleset, int nightIndex, DailyRecords record, ParsedTime todaysLimit, boolean validate) throws Exception {
        List<DaySchedule> retList = new ArrayList<>();
        for (WorkRule rule:ruleset.getRules()) {
            try {
                // cutoff is fixed to false here, so shifts whose rest time ends before todaysLimit
                // are still graded.
                retList.addAll(checkRoster(nightIndex, rule, record, todaysLimit, validate, false));
            } catch (EncodingException | InvalidInputException ex) {
                continue;
            }
        }
        return retList;
    }

    public static Map<NightBreakRule, List<TimelineEntry>> createRegulationMap() {
        // Keys are ordered ascending by time limit, then by rest-break minimum time, consecutive
        // night breaks and night breaks. Two regulations equal on all four compare as 0, so the
        // TreeMap keeps one key and a later put replaces the earlier list.
        return new TreeMap<>(new Comparator() {
            public int compareRules(NightBreakRule first, NightBreakRule second) {
                long val1 = DateUtils.toMinutes(first.getTimeLimit());
                long val2 = DateUtils.toMinutes(second.getTimeLimit());
                if (val1 > val2) {
                    return 1;
                }
                if (val1 < val2) {
                    return -1;
                }
                val1 = DateUtils.toMinutes(first.getRestBreak().getMinimumTime());
                val2 = DateUtils.toMinutes(second.getRestBreak().getMinimumTime());
                if (val1 > val2) {
                    return 1;
                }
                if (val1 < val2) {
                    return -1;
                }
                val1 = first.getConsecutiveNightBreaks();
                val2 = second.getConsecutiveNightBreaks();
                if (val1 > val2) {
                    return 1;
                }
                if (val1 < val2) {
                    return -1;
                }
                val1 = first.getNightBreaks();
                val2 = second.getNightBreaks();
                if (val1 > val2) {
                    return 1;
                }
                if (val1 < val2) {
                    return -1;
                }
                return 0;
            }

            @Override
            public int compare(Object first, Object second) {
                // The comparator is raw, so compare receives Object and casts both arguments
                // before delegating.
                return compareRules((NightBreakRule)first, (NightBreakRule)second);
            }
        });
    }

    static void pruneEntries(List<TimelineEntry> entries, int sortIndex, boolean delete) {
        // A top-level entry with a matching sortIndex is removed or marked done. Otherwise its
        // children are searched. On a child match, delete removes the whole top-level entry, while
        // marking affects only that child.
        Iterator<TimelineEntry> iter = entries.iterator();
        TimelineEntry cur;
        List<TimelineEntry> children;
        while (iter.hasNext()){
            cur = iter.next();
            if(cur.getSortIndex() == sortIndex) {
                if (delete) {
                    iter.remove();
                } else {
                    cur.setDone(true);
                }
            } else {
                children = cur.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (TimelineEntry sub : children) {
                        if(sub.getSortIndex() == sortIndex) {
                            if (delete) {
                                iter.remove();
                            } else {
                                sub.setDone(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts out overlaps in the event calculation.
     * <p>The regulations are processed from the last one in the map's order backwards; the entries kept
     * for a regulation are removed from, or marked as done in, the regulations before it.
     * @param regulationMap
     */
    public static void resolveOverlaps(Map<NightBreakRule, List<TimelineEntry>> regulationMap) {
        // The keys are copied into an array in map order, which is ascending for the TreeMap from
        // createRegulationMap.
        NightBreakRule[] regulations;
        Set<NightBreakRule> regSet = regulationMap.keySet();
        regulations = new NightBreakRule[regSet.size()];
        regSet.toArray(regulations);
        NightBreakRule cur;
        List<TimelineEntry> list;
        // Walking backwards handles the highest-ordered regulation first. Its kept entries are
        // pruned from lower regulations before those are trimmed in turn.
        for (int i = regulations.length-1;i>=0;i--) {
            cur = regulations[i];
            list = regulationMap.get(cur);
            if (list.isEmpty()) {
                continue;
            }
            // Lists are sorted with TimelineComparator before trimming, so the trims keep the
            // earliest entries in that order.
            Collections.sort(list, new TimelineEntry.TimelineComparator());
            int splitpoint;
            if (!list.isEmpty()) {

                // For a rest window, only the first getNightBreaks entries are kept. For example,
                // 2 required with 5 entries keeps 2.
                if (NightBreachCalculator.hasRestWindow(cur)) {
                    splitpoint = (int) cur.getNightBreaks();
                    if (splitpoint < list.size()) {
                        list = list.subList(0, splitpoint);
                    }
                } else if (!NightBreachCalculator.isNightRestRelevant(cur)) {
                    if (NightBreachCalculator.hasRestPeriods(cur)) {
                        // keep entries until the accumulated rest reaches the entry's breach level or the limit
                        long cumulative = 0L;
                        for (splitpoint = 0; splitpoint < list.size(); splitpoint++) {
                            TimelineEntry candidate = list.get(splitpoint);
                            cumulative += candidate.getTimestamp();
                            if (
                                    (NightBreachCalculator.classifyCheckBreach(cumulative, cur).ordinal() <= candidate.getBreachLevel().ordinal()) ||
                                    (cumulative > DateUtils.toMinutes(cur.getRestBreak().getMinimumTime()))
                            ) {
                                break;
                            }
                        }
                        // The increment keeps the entry that triggered the break. For example,
                        // timestamps of 30, 40 and 50 with a 60-minute minimum sum to 30, then 70;
                        // the loop breaks at index 1 and 2 entries are kept. If nothing triggers,
                        // splitpoint ends at size plus one and nothing is cut.
                        splitpoint++;
                        if (splitpoint < list.size()) {
                            list = list.subList(0, splitpoint);
                        }
                    } else {
                        NightBreachCalculator.hasRestSpan(cur);
                        // This branch keeps just the first entry; the list is non-empty because
                        // empty lists were skipped above.
                        splitpoint = 1;
                        list = list.subList(0, splitpoint);
                    }
                } else {
                    // For night-rest-relevant regulations, the number of continuous breaks is
                    // kept, with a minimum of 1. The list is cut only when it holds at least that
                    // many entries.
                    splitpoint = (int) cur.getRestBreak().getNumberOfContinuousBreaks();
                    if (splitpoint == 0) {
                        splitpoint = 1;
                    }
                    if (list.size() >= splitpoint) {
                        list = list.subList(0, splitpoint);
                    }
                }
                // The trimmed list is a subList view of the sorted list. Putting it back makes
                // later lookups and buildComplianceResult see only the kept entries.
                regulationMap.put(cur, list);
                boolean delete;
                NightBreakRule earlier;
                List<TimelineEntry> earlierEntries;
                TimelineEntry kept;
                for (int j = 0; j < i; j++){
                    earlier = regulations[j];
                    // Non-short-circuit | evaluates all three predicate pairs. Delete applies when
                    // any pair matches; otherwise shared entries are only marked done.
                    delete = (NightBreachCalculator.hasNightRest(cur) && NightBreachCalculator.isNightRestRelevant(earlier)) |
                            (NightBreachCalculator.isNightRestRelevant(cur) && NightBreachCalculator.hasRestPeriods(earlier)) |
                            (NightBreachCalculator.hasRestSpan(cur) && NightBreachCalculator.hasRestWindow(earlier))
                    ;
                    earlierEntries = regulationMap.get(earlier);
                    for (int m = 0; m < list.size(); m++){
                        kept = list.get(m);
                        // Entries in the earlier list that share a sortIndex with a kept entry or
                        // one of its children are removed or marked done. An earlier regulation
                        // therefore does not keep, or insert at, the same rest again.
                        pruneEntries(earlierEntries, kept.getSortIndex(), delete);
                        if (kept.getChildren() != null && !kept.getChildren().isEmpty()) {
                            for (TimelineEntry sub : kept.getChildren()) {
                                pruneEntries(earlierEntries, sub.getSortIndex(), delete);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if the work time of the shift exceeds the rest condition that makes the shift eligible
     */
    public static boolean exceedsMinorLimit(long endingTime, WorkRule wRule){
        // The minor limit comes from getMinorBreach of the maximum work breach.
        return DateUtils.isWithinRange(endingTime, wRule.getMaximumWorkBreach().getMinorBreach());
    }

    /**
     * Checks a shift against each night break rule of the work rule.
     * @param todaysLimit time limit in which the checking can be performed. It can be null to check up to the end of the rest time
     * @param validate throw when the rest time reaches beyond todaysLimit
     * @param cutoff return an empty list when the rest time ends before todaysLimit
     * @return DaySchedules
     * @throws Exception
     */
    public static List<DaySchedule> checkRosterResults(int nightIndex, WorkRule rule, DailyRecords record, ParsedTime todaysLimit, boolean validate, boolean cutoff) throws Exception {
        // Eligibility is checked before the event list is read; failure throws EncodingException,
        // which the group methods skip.
        if (!NightBreachCalculator.isEligibleForRest(nightIndex, rule, record)) {
            throw new EncodingException();
        }
        List<WorkRestEvent> workRestEvents = record.getWorkRestEvents();
        WorkRestEvent current = workRestEvents.get(nightIndex);
        if (current.getEventType() != WorkRestEvent.WorkRestEventType.WORK) {
            throw new InvalidEventTypeException();
        }
        // restTime is where the rule's window ends for this shift, derived the same way as in
        // checkShift.
        ParsedTime restTime = NightBreachCalculator.addMinutesTo(current.getStartTime(), rule);
        boolean active = true;
        // A rest time past the limit means the window is still running: validate throws, otherwise
        // the limit is kept and active stays true. A rest time within the limit means the window
        // is over: cutoff returns an empty list, otherwise the limit moves to restTime and active
        // becomes false. A null limit also uses restTime with active false.
        if (todaysLimit != null) {
            if (restTime.getDate().after(todaysLimit.getDate())) {
                if (validate) {
                    throw new InvalidInputException("If this is an expected error, you may set the wrong paramter when checking rest status");
                }
            } else {
                if (cutoff) {
                    return new ArrayList<>();
                }
                todaysLimit = restTime;
                active = false;
            }
        } else {
            todaysLimit = restTime;
            active = false;
        }
        // last event starting no later than the limit
        int lastIndex = nightIndex;
        // The scan stops at the first event starting after the limit, so lastIndex assumes
        // start-time order. For example, events 5, 6 and 7 within the limit and 8 after it give
        // lastIndex 7 for nightIndex 5.
        for (int i = nightIndex + 1; i < workRestEvents.size() && !workRestEvents.get(i).getStartTime().getDate().after(todaysLimit.getDate()); i++) {
            lastIndex++;
        }
        Map<NightBreakRule, List<TimelineEntry>> regulationMap = createRegulationMap();
        for (int i = 0; i < rule.getBreaks().size(); i++) {
            NightBreakRule regulation = rule.getBreaks().get(i);
            List<TimelineEntry> entries = new ArrayList<>();
            // The break end is looked up only for night-rest regulations and is passed only to
            // createRestEntry.
            ParsedTime nightStart = NightBreachCalculator.hasNightRest(regulation) ? NightBreachCalculator.findBreakEnd(nightIndex, regulation, rule.getPeriod(), record) : null;
            for (int k = nightIndex; k <= lastIndex; k++) {
                // Only REST events between the shift and lastIndex produce entries. The factory is
                // picked by the first matching predicate in the order window, span, night rest,
                // relevance, periods.
                if (record.getWorkRestEvents().get(k).getEventType() == WorkRestEvent.WorkRestEventType.REST) {
                    TimelineEntry entry;
                    if (NightBreachCalculator.hasRestWindow(regulation)) {
                        entry = NightBreachCalculator.createNightEntry(k, todaysLimit, regulation, record);
                    } else if (NightBreachCalculator.hasRestSpan(regulation)) {
                        try {
                            entry = NightBreachCalculator.collectNightBreaks(k, nightIndex, todaysLimit, regulation, record);
                        } catch (IllegalShiftException ex) {
                            entry = null;
                        }
                    } else if (NightBreachCalculator.hasNightRest(regulation)) {
                        entry = NightBreachCalculator.createRestEntry(k, nightStart, todaysLimit, regulation, record);
                    } else if (NightBreachCalculator.isNightRestRelevant(regulation)) {
                        entry = NightBreachCalculator.createRestEntryFromNext(k, todaysLimit, regulation, record);
                    } else if (NightBreachCalculator.hasRestPeriods(regulation)) {
                        entry = NightBreachCalculator.createStrictEntry(k, todaysLimit, regulation, record);
                    } else {
                        entry = null;
                    }
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            // Each regulation gets its own list, possibly empty; buildComplianceResult grades an
            // empty list as no break found.
            regulationMap.put(regulation, entries);
        }
        // Overlap resolution trims and prunes the lists in place in the map before grading.
        resolveOverlaps(regulationMap);
        List<DaySchedule> results = new ArrayList<>();
        Set<NightBreakRule> keys = regulationMap.keySet();
        NightBreakRule[] regulations = new NightBreakRule[keys.size()];
        keys.toArray(regulations);
        // Schedules are produced in the map's key order, one per distinct key. All of them share
        // the same record and the same active flag.
        for (NightBreakRule regulation : regulations) {
            DaySchedule schedule = buildComplianceResult(regulation, regulationMap.get(regulation), nightIndex, rule);
            schedule.setWorkRestOption(NightBreachCalculator.getRulesetType(nightIndex, record));
            schedule.setRecord(record);
            schedule.setActive(active);
            results.add(schedule);
        }
        return results;
    }

    /**
     * Sequentially checks all work events between start and end date against the night break rules.
     * @throws Exception
     */
    public static List<DaySchedule> checkRosterPeriodResults(DailyRecords record, List<Ruleset> rulesets, Date start, Date end, ParsedTime todaysLimit, boolean validate) throws Exception {
        List<DaySchedule> retList = new ArrayList<>();
        // Results follow index order and, within each index, the rule order of the ruleset found
        // for it.
        for (int i : findWorkIndicesBetween(record, start, end)) {
            retList.addAll(checkWorkerGroupResults(NightBreachCalculator.findRuleset(i, record, rulesets), i, record, todaysLimit, validate));
        }
        return retList;
    }

    /**
     * Checks if the work time of the shift exceeds the allowed time limit
     */
    public static boolean exceedsSubstantialLimit(long endingTime, WorkRule wRule){
        // The substantial limit comes from getSubstantialBreach of the maximum work breach.
        return DateUtils.isWithinRange(endingTime, wRule.getMaximumWorkBreach().getSubstantialBreach());
    }

    /**
     * Checks if the work time of the shift exceeds the rest condition that makes the rest eligible
     */
    public static boolean exceedsSevereLimit(long endingTime, WorkRule wRule){
        // The severe limit comes from getSevereBreach of the maximum work breach.
        return DateUtils.isWithinRange(endingTime, wRule.getMaximumWorkBreach().getSevereBreach());
    }

    /**
     * Checks if the work time of the shift exceeds the critical threshold
     */
    public static boolean exceedsCriticalLimit(long endingTime, WorkRule wRule){
        // The critical limit comes from getCriticalBreach of the maximum work breach.
        return DateUtils.isWithinRange(endingTime, wRule.getMaximumWorkBreach().getCriticalBreach());
    }

}
