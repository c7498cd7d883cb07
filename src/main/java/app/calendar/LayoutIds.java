/*
 * Holds two named int constants in public, non-final static fields.
 */
package app.calendar;

public abstract class LayoutIds {
    public static int menuLog = 2131558400;
    public static int menuMain = 2131558401;
}
