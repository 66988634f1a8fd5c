/*
 * Builds one officer annotation from a JSON object, copying each key only when JSONObject.isNull
 * reports it present and non-null, so a missing key leaves its field null. The three time keys go
 * through ParsedTime, whose ParseException escapes the constructor; DailyRecords catches it and
 * drops the whole annotation.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;

import org.json.JSONObject;

public class AuthorisedOfficerAnnotation {
    private String text;
    private ParsedTime timestamp;
    private ParsedTime flaggedTime;
    private ParsedTime interceptTime;
    private Location2 location;
    private String technologyProviderId;

    public AuthorisedOfficerAnnotation(JSONObject json) throws ParseException {
        if (!json.isNull("annotation")) {
            this.text = json.optString("annotation");
        }
        if (!json.isNull("flaggedTime")) {
            this.flaggedTime = new ParsedTime(json.optString("flaggedTime"));
        }
        if (!json.isNull("interceptTime")) {
            this.interceptTime = new ParsedTime(json.optString("interceptTime"));
        }
        // Location2 applies the same per-key null check to the nested object.
        if (!json.isNull("location")) {
            this.location = new Location2(json.optJSONObject("location"));
        }
        if (!json.isNull("technologyProviderId")) {
            this.technologyProviderId = json.optString("technologyProviderId");
        }
        if (!json.isNull("timestamp")) {
            this.timestamp = new ParsedTime(json.optString("timestamp"));
        }
    }

}
