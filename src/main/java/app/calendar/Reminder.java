/*
 * Immutable reminder tied to an event by eventId, carrying minute, method and reminder-id numbers,
 * with value equality over all four.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;

public final class Reminder {
    private final String eventId;
    private final int minutes;
    private final int method;
    private final long reminderId;

    public Reminder(String eventId, int minutes, int method, long reminderId) {
        // Only eventId is checked; the numeric fields accept any value, negative ones included.
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        this.eventId = eventId;
        this.minutes = minutes;
        this.method = method;
        this.reminderId = reminderId;
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final int getMethod() {
        return this.method;
    }

    public final int getMinutes() {
        return this.minutes;
    }

    public final long getReminderId() {
        return this.reminderId;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj instanceof Reminder) == false) return false;
        Reminder other = (Reminder) obj;
        if (Intrinsics.areEqual(eventId, other.eventId) == false) return false;
        if (minutes != other.minutes) return false;
        if (method != other.method) return false;
        // reminderId takes part in equality, so two reminders with the same event, minutes and
        // method but different ids are not equal.
        return reminderId == other.reminderId;
    }

    public int hashCode() {
        int result = eventId.hashCode();
        result = result * 31 + minutes;
        result = result * 31 + method;
        // Long.hashCode folds the 64-bit id as (int)(id ^ (id >>> 32)), so an id of 5 contributes
        // 5.
        result = result * 31 + Long.hashCode(reminderId);
        return result;
    }

    public String toString() {
        return "Reminder(eventId=" + eventId + ", minutes=" + minutes + ", method=" + method + ", reminderId=" + reminderId + ")";
    }
}
