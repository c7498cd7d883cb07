/*
 * Two named int constants, public, static and reassignable.
 */
package app.calendar;

public abstract class DimenIds {
    public static int iconDelete = 2131165360;
    public static int iconNotification = 2131165362;

}
