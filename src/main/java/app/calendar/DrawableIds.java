/*
 * Groups named int constants: lettered drawable fields and their alternates, all set from literal
 * numbers, plus nine fields copied from R.id. Every field is public, static and not final, so any
 * code may reassign one, and every later reader then sees the new value.
 */
package app.calendar;

import com.prilelia.synccal.R;

public abstract class DrawableIds {
    public static int drawableA = 2131230734;
    public static int drawableB = 2131230769;
    public static int drawableC = 2131230781;

    public static int drawableD = 2131230782;

    public static int drawableE = 2131230807;
    public static int drawableF = 2131230808;
    public static int drawableG = 2131230816;
    public static int drawableH = 2131230817;
    public static int drawableI = 2131230818;
    public static int drawableJ = 2131230819;
    public static int drawableK = 2131230821;
    public static int drawableL = 2131230822;
    public static int drawableM = 2131230823;
    public static int drawableN = 2131230824;
    public static int drawableO = 2131230825;
    public static int drawableP = 2131230826;
    public static int drawableQ = 2131230835;
    public static int drawableR = 2131230836;
    public static int drawableS = 2131230837;
    public static int drawableT = 2131230838;
    public static int drawableU = 2131230839;
    public static int drawableV = 2131230840;
    public static int drawableW = 2131230846;
    public static int drawableX = 2131230889;



    public static int drawableAltA = 2131230964;
    public static int drawableAltB = 2131230967;
    public static int drawableAltC = 2131230968;
    public static int drawableAltD = 2131231075;
    public static int drawableAltE = 2131231095;
    public static int drawableAltF = 2131231098;
    public static int drawableAltG = 2131231114;
    public static int drawableAltH = 2131231115;
    public static int drawableAltI = 2131231148;
    public static int drawableAltJ = 2131231150;
    public static int drawableAltK = 2131231167;
    public static int drawableAltL = 2131231168;
    public static int drawableAltM = 2131231173;
    public static int drawableAltN = 2131231174;
    public static int drawableAltO = 2131231175;
    public static int drawableAltP = 2131231190;
    public static int drawableAltQ = 2131231217;
    /**
     * drawableY and drawableZ come after the alternates in the source; their position has no
     * effect, because each field takes its own literal.
     */
    public static int drawableY = 2131230962;
    public static int drawableZ = 2131230963;

    /**
     * These nine fields are copied from R.id when DrawableIds is first initialized, unlike the
     * literal fields above; reassigning one of them here leaves R.id unchanged.
     */
    public static int toolbar = R.id.toolbar;
    public static int scrollView = R.id.scroll_view;
    public static int menuAbout = R.id.menu_about;
    public static int menuPrivacyPolicy = R.id.menu_privacy_policy;
    public static int menuLog = R.id.menu_log;
    public static int menuBackgroundLog = R.id.menu_background_log;
    public static int menuFeedback = R.id.menu_feedback;
    public static int sendLog = R.id.send_log;
    public static int clearLog = R.id.clear_log;
}
