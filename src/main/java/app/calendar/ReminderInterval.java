/*
 * Fixed set of reminder intervals, each with its length in milliseconds, a title taken from
 * StringIds and a separate index.
 */
package app.calendar;

public enum ReminderInterval {
    /**
     * index does not follow declaration order: EVERY5MIN has ordinal 1 but index 5, so lookups by
     * position must use getIndex, not ordinal().
     */
    IMMEDIATELY(0,  StringIds.intervalImmediately, 0),
    EVERY5MIN(5 * 60 * 1000, StringIds.interval5Min, 5),
    EVERY15MIN(15 * 60 * 1000, StringIds.interval15Min, 1),
    EVERY30MIN(30 * 60 * 1000, StringIds.interval30Min, 2),
    EVERY60MIN(60 * 60 * 1000, StringIds.interval60Min, 3),
    /**
     * 12 * 60 * 60 * 1000 = 43200000 fits in an int before it is widened to long.
     */
    EVERY12HOURS(12 * 60 * 60 * 1000, StringIds.interval12Hours, 4);

    private final long intervalMillis;
    private final int titleRes;
    private final int index;

    ReminderInterval(long intervalMillis, int titleRes, int index) {
        this.intervalMillis = intervalMillis;
        this.titleRes = titleRes;
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

    public final long getIntervalMillis() {
        return this.intervalMillis;
    }

    public final int getTitleRes() {
        return this.titleRes;
    }
}
