/*
 * Named int constants kept in public static fields that are not final, so any class can reassign
 * them.
 */
package app.calendar;

public abstract class ColorIds {
    public static int colorPrimary = 2131427356;
    public static int colorAccent = 2131427357;
    public static int colorDivider = 2131427377;
    public static int colorText = 2131427438;
    public static int colorBackground = 2131427440;
}
