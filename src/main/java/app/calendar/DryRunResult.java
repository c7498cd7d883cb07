/*
 * Mutable tally of a dry run, counting events added, events deleted and recurrence exceptions,
 * each count with a getter and a setter, plus value equality over all three.
 */
package app.calendar;

public final class DryRunResult {
    private int eventsAdded;
    private int recurrenceExceptions;
    private int eventsDeleted;

    /**
     * The parameters run added, deleted, exceptions, unlike the field order, so new
     * DryRunResult(3, 1, 2) records 2 recurrence exceptions.
     */
    public DryRunResult(int eventsAdded, int eventsDeleted, int recurrenceExceptions) {
        super();
        this.eventsAdded = eventsAdded;
        this.eventsDeleted = eventsDeleted;
        this.recurrenceExceptions = recurrenceExceptions;
    }

    public final int getEventsAdded() {
        return eventsAdded;
    }

    public final int getRecurrenceExceptions() {
        return recurrenceExceptions;
    }

    public final int getEventsDeleted() {
        return eventsDeleted;
    }

    public final void setEventsAdded(int add) {
        this.eventsAdded = add;
    }

    public final void setRecurrenceExceptions(int exceptions) {
        this.recurrenceExceptions = exceptions;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj instanceof DryRunResult) == false) return false;
        DryRunResult other = (DryRunResult) obj;
        if (eventsAdded != other.eventsAdded) return false;
        if (eventsDeleted != other.eventsDeleted) return false;
        return recurrenceExceptions == other.recurrenceExceptions;
    }

    public final void setEventsDeleted(int eventsDeleted) {
        this.eventsDeleted = eventsDeleted;
    }

    /**
     * For (3, 1, 2) the hash is 3, then 3 * 31 + 1 = 94, then 94 * 31 + 2 = 2916. Because the
     * setters change these fields, an instance altered after being put in a hashed set or used as
     * a map key is no longer found there.
     */
    public int hashCode() {
        int result = eventsAdded;
        result = result * 31 + eventsDeleted;
        result = result * 31 + recurrenceExceptions;
        return result;
    }

    /**
     * The third count is printed under the label eventsAddedDeletedRecurrenceException.
     */
    public String toString() {
        return "DryRunResult(eventsAdded=" + eventsAdded + ", eventsDeleted=" + eventsDeleted + ", eventsAddedDeletedRecurrenceException=" + recurrenceExceptions + ")";
    }
}
