/*
 * Tests the helpers behind the breach checks: DateUtils range tests and date parsing,
 * ShiftCalculator's midnight-to-six counts and over-twelve-hours records, and
 * NightBreachCalculator's eligibility, consecutive-night and strict-entry results. Inputs are
 * built from JSON. range turns a string into a TimeRange, event makes one Standard work or rest
 * event, and nights makes a NightBreakRule with a seven-hour continuous break. Event lists go into
 * DailyRecords under workRestEvents, and calculator calls take indexes into that list.
 */
package com.belronix.barlinka.breach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.model.ParsedTime;
import com.belronix.barlinka.ewd.data.rules.NightBreakRule;
import com.belronix.barlinka.ewd.data.rules.TimeRange;
import com.belronix.barlinka.ewd.data.rules.WorkRule;
import com.belronix.barlinka.workrest.model.BreachLevel;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the compliance jobs rest on: ranges, times, night minutes and which shifts a rule checks. */
public class BreachRulesTest {

    /**
     * org.json accepts the unquoted keys the tests write, such as {from:{minutes:315}}.
     */
    static TimeRange range(String json) throws Exception {
        return new TimeRange(new JSONObject(json));
    }

    @Test
    public void rangeBoundsFollowTheirInclusiveFlags() throws Exception {
        // From 315 has no inclusive flag and so is exclusive, while to 330 is inclusive: 316 to
        // 330 pass, and 315 and 331 fail.
        TimeRange r = range("{from:{minutes:315},to:{minutes:330,inclusive:true}}");
        assertFalse(DateUtils.isWithinRange(315L, r));
        assertTrue(DateUtils.isWithinRange(316L, r));
        assertTrue(DateUtils.isWithinRange(330L, r));
        assertFalse(DateUtils.isWithinRange(331L, r));
        // Boxed Long arguments must give the same answers as primitive ones.
        assertTrue(DateUtils.isWithinRange(Long.valueOf(330), r));
        assertFalse(DateUtils.isWithinRange(Long.valueOf(315), r));
        // Reversed bounds keep each bound's own flag.
        TimeRange reversed = range("{from:{minutes:330,inclusive:true},to:{minutes:315}}");
        assertTrue(DateUtils.isWithinRange(330L, reversed));
        assertFalse(DateUtils.isWithinRange(315L, reversed));
        // A zero lower bound is open below; two zero bounds are no range at all.
        assertTrue(DateUtils.isWithinRange(0L, range("{from:{},to:{minutes:5}}")));
        assertFalse(DateUtils.isWithinRange(0L, range("{from:{},to:{}}")));
    }

    @Test
    public void parseDateTimeTakesEachServerFormat() throws Exception {
        // This is the reference instant, and the next three spellings must land on it.
        long t = DateUtils.parseDateTime("2020-09-24T08:30:00+10:00").getTime();
        assertEquals(t, DateUtils.parseDateTime("2020-09-24T08:30:00+1000").getTime());
        assertEquals(t, DateUtils.parseDateTime("2020-09-24T08:30+10:00").getTime());
        // 22:30 UTC on the 23rd plus ten hours is 08:30 on the 24th.
        assertEquals(t, DateUtils.parseDateTime("2020-09-23T22:30:00+00:00").getTime());
        // A day-first slashed format is not accepted; reaching the AssertionError means it parsed.
        try {
            DateUtils.parseDateTime("24/09/2020 08:30");
            throw new AssertionError("parsed");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void minutesBetweenMidnightAndSixAreCounted() throws Exception {
        // 04:00 to 10:00 overlaps 00:00 to 06:00 for two hours, which is 120 minutes.
        assertEquals(120, ShiftCalculator.countMinutesInWindow(
                new ParsedTime("2020-09-24T04:00:00+10:00"), new ParsedTime("2020-09-24T10:00:00+10:00")));
        // 23:00 to 03:00 crosses midnight, so only 00:00 to 03:00 counts.
        assertEquals(180, ShiftCalculator.countMinutesInWindow(
                new ParsedTime("2020-09-23T23:00:00+10:00"), new ParsedTime("2020-09-24T03:00:00+10:00")));
        assertEquals(0, ShiftCalculator.countMinutesInWindow(
                new ParsedTime("2020-09-24T07:00:00+10:00"), new ParsedTime("2020-09-24T23:00:00+10:00")));
        // From 20:00 on the 23rd to 07:00 on the 25th covers the windows of both the 24th and the
        // 25th, at 360 minutes each.
        assertEquals(360 * 2, ShiftCalculator.countMinutesInWindow(
                new ParsedTime("2020-09-23T20:00:00+10:00"), new ParsedTime("2020-09-25T07:00:00+10:00")));
    }

    @Test
    public void dailyRuleChecksOnlyWorkAfterSevenHoursRest() throws Exception {
        // The rest from 20:00 gives eight hours before the work at index 1; the rest at index 2
        // lasts one hour before the work at index 3.
        JSONArray events = new JSONArray()
                .put(event("Rest", "2020-09-23T20:00:00+10:00"))
                .put(event("Work", "2020-09-24T04:00:00+10:00"))
                .put(event("Rest", "2020-09-24T09:00:00+10:00"))
                .put(event("Work", "2020-09-24T10:00:00+10:00"));
        DailyRecords ewd = new DailyRecords(new JSONObject().put("workRestEvents", events));
        WorkRule day = new WorkRule(new JSONObject("{period:{days:1}}"));
        WorkRule shortPeriod = new WorkRule(new JSONObject("{period:{hours:5,minutes:30}}"));
        // With a one-day period, only work after at least seven hours' rest is checked, so index 1
        // passes and index 3 fails. A 5 hour 30 minute period also checks index 3, but not the
        // rest at index 2.
        assertTrue(NightBreachCalculator.isEligibleForRest(1, day, ewd));
        assertFalse(NightBreachCalculator.isEligibleForRest(3, day, ewd));
        assertTrue(NightBreachCalculator.isEligibleForRest(3, shortPeriod, ewd));
        assertFalse(NightBreachCalculator.isEligibleForRest(2, shortPeriod, ewd));
    }

    @Test
    public void workPastTwelveHoursIsCountedWhereNoEventStarts() throws Exception {
        // The work from 06:00 has no later event, so both spans below lie inside one unbroken work
        // period.
        DailyRecords ewd = new DailyRecords(new JSONObject().put("workRestEvents", new JSONArray()
                .put(event("Rest", "2020-09-23T20:00:00+10:00")).put(event("Work", "2020-09-24T06:00:00+10:00"))));
        // An hour inside the work, in which no event starts.
        assertEquals(60, ShiftCalculator.calculateRecord(new ParsedTime("2020-09-24T07:00:00+10:00"),
                new ParsedTime("2020-09-24T08:00:00+10:00"), ewd).getElapsedMinutes());
        // 14 hours' work from 06:00: the 2 hours past the twelfth count, none of them before 06:00.
        assertEquals(120, ShiftCalculator.calculateRecord(new ParsedTime("2020-09-24T06:00:00+10:00"),
                new ParsedTime("2020-09-24T20:00:00+10:00"), ewd).getBreakMinutes());
    }

    @Test
    public void consecutiveNightsCountEachDayOnce() throws Exception {
        // Night rests under 7 hours from 22:00 on the 1st, 2nd (in two parts) and 3rd.
        String[] starts = {"01T08:00", "01T22:00", "02T04:00", "02T22:00", "03T01:00", "03T01:30", "03T07:00", "03T22:00", "04T04:00"};
        JSONArray events = new JSONArray();
        for (int i = 0; i < starts.length; i++) {
            // Even indexes are Work and odd ones Rest. That gives rests of 22:00 to 04:00 on the
            // 1st (6 h), 22:00 to 01:00 and 01:30 to 07:00 on the 2nd (3 h and 5.5 h), and 22:00
            // to 04:00 on the 3rd (6 h).
            events.put(event(i % 2 == 0 ? "Work" : "Rest", "2020-09-" + starts[i] + ":00+10:00"));
        }
        DailyRecords ewd = new DailyRecords(new JSONObject().put("workRestEvents", events));
        // The limit falls after the last rest ends at 04:00 on the 4th.
        ParsedTime limit = new ParsedTime("2020-09-04T12:00:00+10:00");
        // One night asked for is the checking night alone: its 6 hours.
        assertEquals(360, NightBreachCalculator.collectNightBreaks(1, 0, limit, nights(1), ewd).getTimestamp());
        // Four asked for: three days are too few, counted on from the first night or back from the last.
        assertEquals(BreachLevel.criticalBreach, NightBreachCalculator.collectNightBreaks(1, 0, limit, nights(4), ewd).getBreachLevel());
        // Index 7 is the rest from 22:00 on the 3rd, so this counts back over the same three
        // nights.
        assertEquals(BreachLevel.criticalBreach, NightBreachCalculator.collectNightBreaks(7, 0, limit, nights(4), ewd).getBreachLevel());
        // A setting that is not per block doesn't rate a 10-minute rest by its continuous range.
        NightBreakRule strict = new NightBreakRule(new JSONObject("{restBreak:{continuousBreak:{minutes:15},minimumTime:{minutes:30}},"
                + "breachList:{criticalBreach:[{perBlock:false,continuousBreakBreach:{from:{},to:{hours:1}}}]}}"));
        // Index 5 is the rest from 01:30, so 01:40 makes it ten minutes long. The critical range,
        // open below up to an hour, would cover that, yet the result is only minorBreach.
        assertEquals(BreachLevel.minorBreach, NightBreachCalculator.createStrictEntry(5, new ParsedTime("2020-09-03T01:40:00+10:00"), strict, ewd).getBreachLevel());
    }

    /**
     * Each night needs seven continuous hours of rest, and the breachList is left empty.
     */
    static NightBreakRule nights(int consecutive) throws Exception {
        return new NightBreakRule(new JSONObject().put("consecutiveNightBreaks", consecutive)
                .put("restBreak", new JSONObject("{continuousBreak:{hours:7}}")).put("breachList", new JSONObject()));
    }

    /**
     * Every event carries the Standard work-rest option.
     */
    static JSONObject event(String type, String start) throws Exception {
        return new JSONObject().put("eventType", type).put("startTime", start).put("workRestOption", "Standard");
    }
}
