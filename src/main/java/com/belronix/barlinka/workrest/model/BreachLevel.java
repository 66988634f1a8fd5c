/*
 * Five breach levels declared from none to critical; TimelineComparator sorts by ordinal, so this
 * order is the sort order.
 */
package com.belronix.barlinka.workrest.model;

public enum BreachLevel {
    noBreach("No breach"),
    minorBreach("Minor breach"),
    substantialBreach("Substantial breach"),
    severeBreach("Severe breach"),
    criticalBreach("Critical breach");

    String label;

    BreachLevel(String label) {
        this.label = label;
    }
}
