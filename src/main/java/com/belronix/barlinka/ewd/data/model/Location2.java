/*
 * Holds optional latitude, longitude and name read from JSON; boxed Doubles let an absent or null
 * key stay null rather than 0.
 */
package com.belronix.barlinka.ewd.data.model;

import org.json.JSONObject;

public class Location2 {
    private Double latitude;
    private Double longitude;
    private String name;

    Location2() {

    }

    Location2(JSONObject json) {
        if (!json.isNull("latitude")) {
            this.latitude = json.optDouble("latitude");
        }
        if (!json.isNull("longitude")) {
            this.longitude = json.optDouble("longitude");
        }
        if (!json.isNull("name")) {
            this.name = json.optString("name");
        }
    }
}
