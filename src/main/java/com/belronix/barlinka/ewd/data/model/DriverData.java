/*
 * Reads a driver's id, name, licence number and licence-issuing state from JSON, leaving any
 * absent or null key as null. The state string is matched exactly against the enum's codes through
 * fromCode; an unmatched string is swallowed, so licenceState stays null rather than failing the
 * parse.
 */
package com.belronix.barlinka.ewd.data.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverData {
    private String driverId;
    private String driverName;
    private AustralianState licenceState;
    private String licenceNumber;

    public DriverData(JSONObject json) {
        if (!json.isNull("driverId")) {
            this.driverId = json.optString("driverId");
        }
        if (!json.isNull("driverLicenceIssued")) {
            String driverLicenceIssuedString = json.optString("driverLicenceIssued");
            try {
                this.licenceState = AustralianState.fromCode(driverLicenceIssuedString);
            } catch (IllegalArgumentException ignore) {
            }
        }
        if (!json.isNull("driverLicenceNumber")) {
            this.licenceNumber = json.optString("driverLicenceNumber");
        }
        if (!json.isNull("driverName")) {
            this.driverName = json.optString("driverName");
        }
    }

    public enum AustralianState {
        ACT("ACT"),
        NSW("NSW"),
        NT("NT"),
        QLD("QLD"),
        SA("SA"),
        TAS("TAS"),
        VIC("VIC"),
        WA("WA"),
        OTH("OTH");

        /**
         * Built once from values() in the static block, mapping each code to its constant for
         * fromCode.
         */
        private static final Map<String, AustralianState> byCode = new HashMap<>();

        static {
            for (AustralianState e : AustralianState.values()) {
                byCode.put(e.code, e);
            }
        }

        private final String code;

        AustralianState(String code) {
            this.code = code;
        }

        /**
         * Lookup is exact and case-sensitive: "NSW" returns NSW, while "nsw" throws
         * IllegalArgumentException carrying the input.
         */
        public static AustralianState fromCode(String code) {
            AustralianState e = byCode.get(code);
            if (e == null) {
                throw new IllegalArgumentException(code);
            }
            return e;
        }

        /**
         * Returns the same code fromCode accepts, so the two round-trip.
         */
        @Override
        public String toString() {
            return code;
        }
    }
}
