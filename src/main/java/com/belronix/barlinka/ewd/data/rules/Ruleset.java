/*
 * Builds a complete ruleset from JSON: accreditation details, a list of work rules, effective and
 * expiry dates, a name, a version and a required code. Each WorkRule gets a back-reference to this
 * ruleset as it is built, so the rules and their ruleset point at each other. Parsing fails with
 * ParseException when a date can't be parsed or when rulesetCode is missing or empty. The
 * no-argument constructor skips all of this and leaves rules null.
 */
package com.belronix.barlinka.ewd.data.rules;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import com.belronix.barlinka.breach.DateUtils;

public class Ruleset
{
    private AccreditationDetails afmAccreditationDetails;
    private DateUtils dateParser = new DateUtils();
    private List<WorkRule> rules = null;
    private Date rulesetEffectiveDate;
    private Date rulesetExpiryDate;
    private String rulesetName;
    private String rulesetVersionNumber;
    private String rulesetCode;

    public Ruleset() {

    }

    public Ruleset(JSONObject obj) throws ParseException
    {
        this.rules = new ArrayList<>();
        if (!obj.isNull("afmAccreditationDetails"))
            this.afmAccreditationDetails = new AccreditationDetails(obj.optJSONObject("afmAccreditationDetails"));

        if (!obj.isNull("rules"))
        {
            for (int i = 0; i < obj.optJSONArray("rules").length(); i++) {
                WorkRule rule = new WorkRule(obj.optJSONArray("rules").optJSONObject(i));
                // setRuleset is called before this constructor finishes, so at that moment the
                // rule points to a ruleset whose dates, name and code are still unset.
                rule.setRuleset(this);
                this.rules.add(rule);
            }
        }

        // Dates are parsed after the rules and accreditation, so a bad date throws only after
        // those have been built.
        if (!obj.isNull("rulesetEffectiveDate"))
            this.rulesetEffectiveDate = DateUtils.parseDate(obj.optString("rulesetEffectiveDate"));
        if (!obj.isNull("rulesetExpiryDate"))
            this.rulesetExpiryDate = DateUtils.parseDate(obj.optString("rulesetExpiryDate"));
        if (!obj.isNull("rulesetName"))
            this.rulesetName = obj.optString("rulesetName");
        if (!obj.isNull("rulesetVersionNumber"))
            this.rulesetVersionNumber = obj.optString("rulesetVersionNumber");


        // optString with an empty default yields "" for a missing key or JSON null, so both cases,
        // like an explicit empty string, end in ParseException with error offset 0.
        String rulesetCode = obj.optString("rulesetCode", "");
        if (rulesetCode == null || "".equals(rulesetCode))
            throw new ParseException("Cannot find attribute rulesetCode", 0);
        else
            setRulesetCode(rulesetCode);
    }

    public List<WorkRule> getRules() {
        return rules;
    }

    public void setRulesetCode(String code)
    {
        this.rulesetCode = code;
    }

    public String getRulesetCode()
    {
       return rulesetCode;
    }
}
