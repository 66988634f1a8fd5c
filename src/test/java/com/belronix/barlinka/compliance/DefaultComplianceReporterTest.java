package com.belronix.barlinka.compliance;

import static org.junit.Assert.assertEquals;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.rules.Ruleset;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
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

    /** Whole seconds, as the server writes times. */
    static final long START = System.currentTimeMillis() / 1000 * 1000 - 20 * 3600000L;

    static JSONObject status(JSONObject ewd) throws Exception {
        return new DefaultComplianceReporter().getSummary(new DailyRecords(ewd), rules(), new Date(START), new Date(), ZONE);
    }

    @Test
    public void compliantDayHasNoBreach() throws Exception {
        JSONObject status = status(ewd(START, "Standard", "Work", 0.0, "Rest", 5.0, "Work", 5.5, "Rest", 10.0, "Work", 10.5, "Rest", 12.5));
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
        assertEquals("severeBreach", status(ewd).getString("breachLevel"));

        JSONObject aid = new DefaultComplianceReporter().getSummary(new DailyRecords(ewd), rules(), new Date(START), new Date());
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
    public void noEventsIsRestWithNoBreach() throws Exception {
        JSONObject status = status(new JSONObject());
        assertEquals(0, status.getInt("resultCode"));
        assertEquals("Rest", status.getString("currentStatus"));
        assertEquals("noBreach", status.getString("breachLevel"));
    }

    @Test
    public void optionWithoutRulesetHasNoRules() throws Exception {
        JSONObject status = status(ewd(START, "BFM", "Work", 0.0, "Rest", 5.0));
        assertEquals(0, status.getInt("resultCode"));
        assertEquals("NO_RULES", status.getString("recommendation"));
    }
}
