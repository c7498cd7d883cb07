/*
 * Immutable description of a calendar: a required id, an optional name and display name, and an
 * int color, with value equality over all four.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;

public final class CalendarInfo {
    private final String id;
    private final String name;
    private final String displayName;
    private final int color;

    public CalendarInfo(String id, String name, String displayName, int color) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.color = color;
    }

    public final int getColor() {
        return this.color;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Prefers displayName and falls back to name only when displayName is null, so an empty
     * displayName is still returned; with both null the label is null.
     */
    public final String getLabel() {
        String it = this.displayName;
        return it == null ? this.name : it;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CalendarInfo)) return false;
        CalendarInfo other = (CalendarInfo) obj;
        if (!Intrinsics.areEqual(id, other.id)) return false;
        if (!Intrinsics.areEqual(name, other.name)) return false;
        if (!Intrinsics.areEqual(displayName, other.displayName)) return false;
        return color == other.color;
    }

    /**
     * For example, id "a" with both names null and color 5 gives 97, then 3007, then 93217, then
     * 93217 * 31 + 5 = 2889732.
     */
    public int hashCode() {
        int result = id.hashCode();
        result = result * 31 + (name == null ? 0 : name.hashCode());
        result = result * 31 + (displayName == null ? 0 : displayName.hashCode());
        result = result * 31 + color;
        return result;
    }

    /**
     * The color is printed under the label calendar_color.
     */
    public String toString() {
        return "Calendar(id=" + id + ", name=" + name + ", displayName=" + displayName + ", calendar_color=" + color + ")";
    }
}
