/*
 * Parses a two-up start or stop event: its type, parsed timestamp, nested second-driver data and
 * that driver's id. Unknown type codes are swallowed and leave eventType null, while a bad
 * timestamp throws ParseException, which DailyRecords catches to drop the event.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwoUpEvent {
    private TwoUpEventType eventType;
    private ParsedTime timestamp;
    private WorkRestDriverData twoUpDriver;
    private String twoUpDriverId;

    public TwoUpEvent(JSONObject json) throws ParseException {
        if (!json.isNull("eventType")) {
            String eventTypeString = json.optString("eventType");
            try {
                this.eventType = TwoUpEventType.fromCode(eventTypeString);
            } catch (IllegalArgumentException ignore) {
            }
        }

        if (!json.isNull("timestamp")) {
            this.timestamp = new ParsedTime(json.optString("timestamp"));
        }

        // The nested driver is read as WorkRestDriverData, so it carries the driver's work/rest
        // option as well as the DriverData fields.
        if (!json.isNull("twoUpDriver")) {
            this.twoUpDriver = new WorkRestDriverData(json.optJSONObject("twoUpDriver"));
        }

        if (!json.isNull("twoUpDriverId")) {
            this.twoUpDriverId = json.optString("twoUpDriverId");
        }

    }

    public TwoUpEventType getEventType() {
        return eventType;
    }

    public ParsedTime getTimestamp() {
        return timestamp;
    }

    public enum TwoUpEventType {
        TWO_UP_START("twoUpStart"),
        TWO_UP_STOP("twoUpStop");

        /**
         * Filled from values() in the static block so fromCode is a single map lookup.
         */
        private static final Map<String, TwoUpEventType> byCode = new HashMap<>();

        static {
            for (TwoUpEventType e : TwoUpEventType.values()) {
                byCode.put(e.code, e);
            }
        }

        private final String code;

        TwoUpEventType(String code) {
            this.code = code;
        }

        /**
         * Matches the camelCase codes exactly: "twoUpStart" gives TWO_UP_START, and anything else
         * throws IllegalArgumentException.
         */
        public static TwoUpEventType fromCode(String code) {
            TwoUpEventType e = byCode.get(code);
            if (e == null) {
                throw new IllegalArgumentException(code);
            }
            return e;
        }

        @Override
        public String toString() {
            return code;
        }
    }
}
