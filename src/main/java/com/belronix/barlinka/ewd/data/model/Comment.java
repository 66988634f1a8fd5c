/*
 * Holds a comment's text and parsed timestamp; an absent or null key leaves its field null, and an
 * unparseable timestamp throws ParseException, which DailyRecords catches to skip the comment.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;

import org.json.JSONObject;

public class Comment {
    private String text;
    private ParsedTime timestamp;

    public Comment(JSONObject json) throws ParseException {
        if (!json.isNull("comment")) {
            this.text = json.optString("comment");
        }
        if (!json.isNull("timestamp")) {
            this.timestamp = new ParsedTime(json.optString("timestamp"));
        }
    }

}
