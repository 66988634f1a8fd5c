/*
 * Extends the driver fields with the driver's work/rest option, read by
 * WorkRestInfo.WorkRestOption.fromLabel after the parent constructor has read the shared keys. An
 * unrecognised label is swallowed and leaves the option null.
 */
package com.belronix.barlinka.ewd.data.model;

import org.json.JSONObject;

public class WorkRestDriverData extends DriverData {
    private WorkRestInfo.WorkRestOption workRestOption;

    public WorkRestDriverData(JSONObject json) {
        super(json);
        if (!json.isNull("workRestOption")) {
            String workRestOptionString = json.optString("workRestOption");
            try {
                this.workRestOption = WorkRestInfo.WorkRestOption.fromLabel(workRestOptionString);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }
}
