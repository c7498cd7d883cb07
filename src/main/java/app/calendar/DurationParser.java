/*
 * Turns a duration string into whole days and seconds, then reports the total in minutes.
 */
package app.calendar;

import java.util.StringTokenizer;

// Parses a duration such as "P15DT5H0M20S" into days and seconds.
public class DurationParser {
    private int seconds;
    private int days;


    /**
     * An empty string makes substring(1) throw.
     */
    public DurationParser(String ics) {
        // Skip the leading "P"; the unit letters are returned as separate tokens
        StringTokenizer tokenizer = new StringTokenizer(ics.substring(1), "WHMSDT", true);
        // P15DT5H0M20S
        seconds = 0;
        days = 0;
        // Tokens come in number-unit pairs. For "P15DT5H0M20S" this gives days 15 and seconds
        // 18000 + 0 + 20 = 18020. A trailing number with no unit is ignored, and a non-numeric
        // token makes parseInt throw NumberFormatException.
        while (tokenizer.hasMoreTokens()) {
            String nextToken = tokenizer.nextToken();
            // The T separator carries no number, so it is skipped on its own.
            if (!"T".equals(nextToken)) {
                if (tokenizer.hasMoreTokens()) {
                    String unitToken = tokenizer.nextToken();
                    if ("D".equals(unitToken)) {
                        days += Integer.parseInt(nextToken);
                    } else if ("W".equals(unitToken)) {
                        days += (Integer.parseInt(nextToken)) * 7;
                    } else if ("H".equals(unitToken)) {
                        seconds += Integer.parseInt(nextToken) * 3600;
                    } else if ("M".equals(unitToken)) {
                        seconds += Integer.parseInt(nextToken) * 60;
                    } else if ("S".equals(unitToken)) {
                        seconds += Integer.parseInt(nextToken);
                    }

                }
            }
        }
    }

    public int getTotalMinutes() {
        // Integer division drops leftover seconds: 18020 / 60 = 300, plus 15 * 1440 = 21600, gives
        // 21900.
        return seconds / 60 + days * (24 * 60);
    }
}
