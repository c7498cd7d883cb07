/*
 * Immutable value holding one calendar event as twenty text fields, of which only eventId must be
 * non-null; values are stored exactly as passed, without parsing. equals, hashCode and toString
 * all cover the same twenty fields in the same order. Two instances are therefore equal only when
 * every field matches, and equal instances always hash alike.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarEvent {
    /**
     * The only field the constructor checks for null, which is why hashCode reads it without a
     * null guard.
     */
    private final String eventId;
    /**
     * Every field from here on may be null, and nothing converts dates, flags or rules out of the
     * text they were given in.
     */
    private final String dtstart;
    private final String dtend;
    private final String title;
    private final String location;
    private final String description;
    private final String rrule;
    private final String rdate;
    private final String eventTimeZone;
    private final String eventEndTimeZone;
    private final String duration;
    private final String origAllday;
    private final String origId;
    private final String origInstanceTime;
    private final String status;
    private final String allday;
    private final String exrule;
    private final String exdate;
    private final String syncId;
    private final String origSyncId;

    /**
     * Takes twenty positional Strings of one type, so swapping two arguments still compiles and
     * silently stores values in the wrong fields. Only a null eventId is rejected, with an
     * exception from Intrinsics.
     */
    public CalendarEvent(String eventId, String dtstart, String dtend, String title, String location, String description, String rrule, String rdate, String eventTimeZone, String eventEndTimeZone, String duration, String origAllday, String origId, String origInstanceTime, String status, String allday, String exrule, String exdate, String syncId, String origSyncId) {
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        this.eventId = eventId;
        this.dtstart = dtstart;
        this.dtend = dtend;
        this.title = title;
        this.location = location;
        this.description = description;
        this.rrule = rrule;
        this.rdate = rdate;
        this.eventTimeZone = eventTimeZone;
        this.eventEndTimeZone = eventEndTimeZone;
        this.duration = duration;
        this.origAllday = origAllday;
        this.origId = origId;
        this.origInstanceTime = origInstanceTime;
        this.status = status;
        this.allday = allday;
        this.exrule = exrule;
        this.exdate = exdate;
        this.syncId = syncId;
        this.origSyncId = origSyncId;
    }

    /**
     * The getters return stored values as they are, null included; since all are Strings, a caller
     * cannot change an event through them.
     */
    public final String getAllday() {
        return this.allday;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getDtend() {
        return this.dtend;
    }

    public final String getDtstart() {
        return this.dtstart;
    }

    public final String getDuration() {
        return this.duration;
    }

    public final String getEventEndTimeZone() {
        return this.eventEndTimeZone;
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final String getEventTimeZone() {
        return this.eventTimeZone;
    }

    public final String getExdate() {
        return this.exdate;
    }

    public final String getExrule() {
        return this.exrule;
    }

    public final String getLocation() {
        return this.location;
    }

    public final String getOrigAllday() {
        return this.origAllday;
    }

    public final String getOrigId() {
        return this.origId;
    }

    public final String getOrigInstanceTime() {
        return this.origInstanceTime;
    }

    public final String getOrigSyncId() {
        return this.origSyncId;
    }

    public final String getRdate() {
        return this.rdate;
    }

    public final String getRrule() {
        return this.rrule;
    }

    public final String getStatus() {
        return this.status;
    }

    public final String getSyncId() {
        return this.syncId;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Compares field by field and stops at the first difference. Intrinsics.areEqual treats two
     * nulls as equal and null against any String as unequal, so an event whose title is null
     * differs from one whose title is "" even when every other field matches.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Any object that is not a CalendarEvent is unequal, null included, since instanceof is
        // false for null.
        if ((obj instanceof CalendarEvent) == false) return false;
        CalendarEvent other = (CalendarEvent) obj;
        if (!Intrinsics.areEqual(eventId, other.eventId)) return false;
        if (!Intrinsics.areEqual(dtstart, other.dtstart)) return false;
        if (!Intrinsics.areEqual(dtend, other.dtend)) return false;
        if (!Intrinsics.areEqual(title, other.title)) return false;
        if (!Intrinsics.areEqual(location, other.location)) return false;
        if (!Intrinsics.areEqual(description, other.description)) return false;
        if (!Intrinsics.areEqual(rrule, other.rrule)) return false;
        if (!Intrinsics.areEqual(rdate, other.rdate)) return false;
        if (!Intrinsics.areEqual(eventTimeZone, other.eventTimeZone)) return false;
        if (!Intrinsics.areEqual(eventEndTimeZone, other.eventEndTimeZone)) return false;
        if (!Intrinsics.areEqual(duration, other.duration)) return false;
        if (!Intrinsics.areEqual(origAllday, other.origAllday)) return false;
        if (!Intrinsics.areEqual(origId, other.origId)) return false;
        if (!Intrinsics.areEqual(origInstanceTime, other.origInstanceTime)) return false;
        if (!Intrinsics.areEqual(status, other.status)) return false;
        if (!Intrinsics.areEqual(allday, other.allday)) return false;
        if (!Intrinsics.areEqual(exrule, other.exrule)) return false;
        if (!Intrinsics.areEqual(exdate, other.exdate)) return false;
        if (!Intrinsics.areEqual(syncId, other.syncId)) return false;
        return Intrinsics.areEqual(origSyncId, other.origSyncId);
    }

    /**
     * Standard 31-multiplier hash over the fields that equals reads, in the same order, with a
     * null field adding 0. For example, eventId "a" starts the result at 97, and a null dtstart
     * then gives 97 * 31 + 0 = 3007. After a few steps the int overflows and wraps, which does no
     * harm because the wrap is deterministic.
     */
    public int hashCode() {
        int result = eventId.hashCode();
        result = result * 31 + (dtstart == null ? 0 : dtstart.hashCode());
        result = result * 31 + (dtend == null ? 0 : dtend.hashCode());
        result = result * 31 + (title == null ? 0 : title.hashCode());
        result = result * 31 + (location == null ? 0 : location.hashCode());
        result = result * 31 + (description == null ? 0 : description.hashCode());
        result = result * 31 + (rrule == null ? 0 : rrule.hashCode());
        result = result * 31 + (rdate == null ? 0 : rdate.hashCode());
        result = result * 31 + (eventTimeZone == null ? 0 : eventTimeZone.hashCode());
        result = result * 31 + (eventEndTimeZone == null ? 0 : eventEndTimeZone.hashCode());
        result = result * 31 + (duration == null ? 0 : duration.hashCode());
        result = result * 31 + (origAllday == null ? 0 : origAllday.hashCode());
        result = result * 31 + (origId == null ? 0 : origId.hashCode());
        result = result * 31 + (origInstanceTime == null ? 0 : origInstanceTime.hashCode());
        result = result * 31 + (status == null ? 0 : status.hashCode());
        result = result * 31 + (allday == null ? 0 : allday.hashCode());
        result = result * 31 + (exrule == null ? 0 : exrule.hashCode());
        result = result * 31 + (exdate == null ? 0 : exdate.hashCode());
        result = result * 31 + (syncId == null ? 0 : syncId.hashCode());
        result = result * 31 + (origSyncId == null ? 0 : origSyncId.hashCode());
        return result;
    }

    /**
     * Output is labelled "Event(" rather than with the class name. Null fields print as the text
     * "null", so a null title and a title reading "null" look the same here, although equals tells
     * them apart.
     */
    public String toString() {
        return "Event(eventId=" + eventId + ", dtstart=" + dtstart + ", dtend=" + dtend + ", title=" + title + ", location=" + location + ", description=" + description + ", rrule=" + rrule + ", rdate=" + rdate + ", eventTimeZone=" + eventTimeZone + ", eventEndTimeZone=" + eventEndTimeZone + ", duration=" + duration + ", origAllday=" + origAllday + ", origId=" + origId + ", origInstanceTime=" + origInstanceTime + ", status=" + status + ", allday=" + allday + ", exrule=" + exrule + ", exdate=" + exdate + ", syncId=" + syncId + ", origSyncId=" + origSyncId + ")";
    }
}
