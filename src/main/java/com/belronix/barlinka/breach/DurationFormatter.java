/*
 * Builds short text for a work rule's period and skips zero parts: days get "d", hours get "h",
 * and minutes stay bare, so 1 day and 30 minutes give "1d30". An all-zero period gives "".
 */
package com.belronix.barlinka.breach;

import com.belronix.barlinka.ewd.data.rules.TimeSpan;
import com.belronix.barlinka.ewd.data.rules.WorkRule;

public class DurationFormatter {

    public static String formatDuration(WorkRule wr) {
        StringBuilder sb = new StringBuilder("");
        TimeSpan period = wr.getPeriod();
        long days = period.getDays();
        long hours = period.getHours();
        long minutes = period.getMinutes();
        if (days != 0L) {
            sb.append(days + "d");
        }
        if (hours != 0) {
            sb.append(hours + "h");
        }
        if (minutes != 0) {
            sb.append(minutes);
        }
        return sb.toString();
    }
}
