/*
 * Declares the contract for turning daily work/rest records and rulesets into a JSON compliance
 * summary, with or without an explicit time zone.
 */
package com.belronix.barlinka.compliance;

import com.belronix.barlinka.ewd.data.model.DailyRecords;
import com.belronix.barlinka.ewd.data.rules.Ruleset;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public interface ComplianceReporter {
    JSONObject getSummary(DailyRecords ewd, List<Ruleset> rulesets, Date startDate, Date endDate);
    JSONObject getSummary(DailyRecords ewd, List<Ruleset> rulesets, Date startDate, Date endDate, TimeZone timeZone);
}
