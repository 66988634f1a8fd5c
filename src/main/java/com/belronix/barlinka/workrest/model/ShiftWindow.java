package com.belronix.barlinka.workrest.model;

/**
 * Minute counts of one shift, as ShiftCalculator fills them: elapsed minutes of work, window
 * minutes of work between midnight and 6am, and break minutes of work past the 12-hour mark outside
 * that window. -1 marks a count that was not computed.
 */
public class ShiftWindow {
    private long elapsedMinutes;
    private long windowMinutes;
    private long breakMinutes;

    public long getElapsedMinutes() {
        return elapsedMinutes;
    }

    public void setElapsedMinutes(long elapsedMinutes) {
        this.elapsedMinutes = elapsedMinutes;
    }

    public long getWindowMinutes() {
        return windowMinutes;
    }

    public void setWindowMinutes(long windowMinutes) {
        this.windowMinutes = windowMinutes;
    }

    public long getBreakMinutes() {
        return breakMinutes;
    }

    public void setBreakMinutes(long breakMinutes) {
        this.breakMinutes = breakMinutes;
    }
}
