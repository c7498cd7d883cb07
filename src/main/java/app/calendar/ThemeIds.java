/*
 * Two named int constants kept in reassignable public static fields.
 */
package app.calendar;

public abstract class ThemeIds {
    public static int themeDefault = 2130904154;
    public static int themeDark = 2130904155;

}
