/*
 * Records a number-plate change as the new plate string and its parsed timestamp; absent or null
 * keys stay null, and a bad timestamp throws ParseException so DailyRecords skips the event.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;

import org.json.JSONObject;

public class NumberPlateEvent {
    private String newNumberPlate;
    private ParsedTime timestamp;

    public NumberPlateEvent(JSONObject json) throws ParseException {
        if (!json.isNull("newNumberPlate")) {
            this.newNumberPlate = json.optString("newNumberPlate");
        }
        if (!json.isNull("timestamp")) {
            this.timestamp = new ParsedTime(json.optString("timestamp"));
        }
    }

}
