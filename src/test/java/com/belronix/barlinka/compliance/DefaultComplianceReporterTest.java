package com.belronix.barlinka.compliance;

import static org.junit.Assert.assertEquals;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.rules.Ruleset;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The compliance jobs as EwdCompliance runs them: the server's EWD and rulesets, from the first event until now. */
public class DefaultComplianceReporterTest {
    static final TimeZone ZONE = TimeZone.getTimeZone("Australia/Brisbane");

    static List<Ruleset> rules() throws Exception {
        JSONArray json = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/rules.json")), "UTF-8"));
        List<Ruleset> rules = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            rules.add(new Ruleset(json.getJSONObject(i)));
        }
        return rules;
    }

    /** An EWD as the server sends it: "Work" or "Rest" at each hour offset from start. */
    static JSONObject ewd(long start, String option, Object... events) throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        iso.setTimeZone(ZONE);
        JSONArray list = new JSONArray();
        for (int i = 0; i < events.length; i += 2) {
            list.put(new JSONObject().put("eventId", i / 2 + 1).put("eventType", events[i]).put("workRestOption", option)
                    .put("startTime", iso.format(new Date(start + (long) ((Double) events[i + 1] * 3600000)))));
        }
        return new JSONObject().put("workRestEvents", list).put("extraWorkRestOptionEvent",
                new JSONObject().put("workRestOption", option).put("timestamp", iso.format(new Date(start - 86400000L))));
    }

    static final long H = 3600000L;
    /** Whole seconds, as the server writes times. */
    static final long START = System.currentTimeMillis() / 1000 * 1000 - 20 * H;

    /** The status from start, the time of the first event, until now. */
    static JSONObject status(long start, JSONObject ewd) throws Exception {
        return new DefaultComplianceReporter().getSummary(new DailyRecords(ewd), rules(), new Date(start), new Date(), ZONE);
    }

    static JSONObject aid(long start, JSONObject ewd) throws Exception {
        return new DefaultComplianceReporter().getSummary(new DailyRecords(ewd), rules(), new Date(start), new Date());
    }

    /**
     * From a rest, shifts of 11.5 hours' work (12.5 with two half-hour breaks), each starting at the
     * given hour from midnight in ZONE 17 days ago.
     */
    static JSONObject shifts(double... starts) throws Exception {
        long midnight = LocalDate.now(ZONE.toZoneId()).minusDays(17).atStartOfDay(ZONE.toZoneId()).toInstant().toEpochMilli();
        List<Object> events = new ArrayList<>(List.of("Rest", starts[0] - 40));
        for (double s : starts) {
            events.addAll(List.of("Work", s, "Rest", s + 5, "Work", s + 5.5, "Rest", s + 10, "Work", s + 10.5, "Rest", s + 12.5));
        }
        return ewd(midnight, "Standard", events.toArray());
    }

    @Test
    public void compliantDayHasNoBreach() throws Exception {
        JSONObject status = status(START, ewd(START, "Standard", "Work", 0.0, "Rest", 5.0, "Work", 5.5, "Rest", 10.0, "Work", 10.5, "Rest", 12.5));
        assertEquals(0, status.getInt("resultCode"));
        assertEquals("noBreach", status.getString("breachLevel"));
        assertEquals("Rest", status.getString("currentStatus"));
        assertEquals("The currently allowed working time is: 5 hours 15 minutes", status.getString("recommendation"));
        JSONArray summary = status.getJSONArray("activitySummary");
        assertEquals("Total working in the last 24 hours: 11 hours,30 minutes", summary.getString(0));
        assertEquals("Total rest hours in the last 24 hours: 8 hours 30 minutes", summary.getString(1));
    }

    @Test
    public void workPastTheDailyLimitIsABreachInItsBand() throws Exception {
        // 13.5 hours of work in 24 hours: 90 minutes over 12 hours is in the severe band (60 to 120).
        JSONObject ewd = ewd(START, "Standard", "Work", 0.0, "Rest", 5.0, "Work", 5.5, "Rest", 10.0, "Work", 10.5, "Rest", 14.5);
        assertEquals("severeBreach", status(START, ewd).getString("breachLevel"));

        JSONObject aid = aid(START, ewd);
        assertEquals(0, aid.getInt("resultCode"));
        JSONArray rows = aid.getJSONArray("data");
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        assertEquals(ewd.getJSONArray("workRestEvents").getJSONObject(0).getString("startTime"), row.getString("time"));
        assertEquals("Standard", row.getString("workRestOption"));
        assertEquals("1d", row.getString("periodOfTime"));
        assertEquals("Work", row.getString("eventType"));
        assertEquals("severeBreach", row.getString("breachLevel"));
    }

    @Test
    public void unknownOptionLabelLeavesTheEventIn() throws Exception {
        // An option label the app doesn't know leaves that event's option empty; the day is still checked.
        JSONObject ewd = ewd(START, "Standard", "Work", 0.0, "Rest", 5.0, "Work", 5.5, "Rest", 10.0, "Work", 10.5, "Rest", 14.5);
        ewd.getJSONArray("workRestEvents").getJSONObject(1).put("workRestOption", "Unknown");
        assertEquals("severeBreach", status(START, ewd).getString("breachLevel"));
    }

    @Test
    public void workGoingOnIsMeasuredUpToNow() throws Exception {
        // Rest from 11 hours ago, work from 1 hour ago: no period from that work is over yet.
        long start = START + 9 * H;
        JSONObject ewd = ewd(start, "Standard", "Rest", 0.0, "Work", 10.0);
        JSONObject status = status(start, ewd);
        assertEquals("Work", status.getString("currentStatus"));
        assertEquals("noBreach", status.getString("breachLevel"));
        assertEquals(0, aid(start, ewd).getJSONArray("data").length());
    }

    @Test
    public void restLoggedTwiceIsOneRest() throws Exception {
        // Rest logged 21 and again 17 hours ago is one rest of 8.5 hours, the day's 7 continuous
        // hours; the day from the first work, 30 hours ago, is over.
        long start = START - 10 * H;
        JSONObject ewd = ewd(start, "Standard", "Work", 0.0, "Rest", 4.0, "Work", 4.5, "Rest", 9.0, "Rest", 13.0, "Work", 17.5, "Rest", 19.5);
        JSONObject status = status(start, ewd);
        assertEquals("Rest", status.getString("currentStatus"));
        assertEquals("noBreach", status.getString("breachLevel"));
    }

    @Test
    public void fourteenDaysNeedFourNightRestsTwoOfThemConsecutive() throws Exception {
        // 138 hours of work in 12 shifts, from 20:00 but the fourth, with a rest of 24 hours or more
        // in each 7 days. Night rests (7 hours between 22:00 and 08:00): on days 3 and 4 around the
        // fourth shift starting at 06:00, and on days 9 and 13.
        JSONObject four = shifts(20, 44, 68, 102, 140, 164, 188, 212, 260, 284, 308, 342);
        long start = new DailyRecords(four).getWorkRestEvents().get(0).getStartTime().getDate().getTime();
        assertEquals("noBreach", status(start, four).getString("breachLevel"));
        // The fourth shift from 20:00 on day 3: night rests on days 4, 9 and 13 only.
        JSONObject three = shifts(20, 44, 68, 92, 140, 164, 188, 212, 260, 284, 308, 342);
        assertEquals("criticalBreach", status(start, three).getString("breachLevel"));
        JSONArray rows = aid(start, three).getJSONArray("data");
        assertEquals(1, rows.length());
        assertEquals("14d", rows.getJSONObject(0).getString("periodOfTime"));
    }

    @Test
    public void noEventsIsRestWithNoBreach() throws Exception {
        JSONObject status = status(START, new JSONObject());
        assertEquals(0, status.getInt("resultCode"));
        assertEquals("Rest", status.getString("currentStatus"));
        assertEquals("noBreach", status.getString("breachLevel"));
    }

    @Test
    public void optionWithoutRulesetHasNoRules() throws Exception {
        JSONObject status = status(START, ewd(START, "BFM", "Work", 0.0, "Rest", 5.0));
        assertEquals(0, status.getInt("resultCode"));
        assertEquals("NO_RULES", status.getString("recommendation"));
    }
}
