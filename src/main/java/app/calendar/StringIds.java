/*
 * Collects named int constants: the lettered fields and the interval fields hold literal numbers,
 * and the remaining fields are copied from R.string when the class initializes.
 */
package app.calendar;

import com.prilelia.synccal.R;

/**
 * Not final, so values are read at run time. ReminderInterval takes its titles from the interval
 * fields.
 */
public abstract class StringIds {

    /**
     * The fields from here to stringZ take their values from literals, so they keep them unless
     * some class assigns to them.
     */
    public static int stringAltA = 2131755247;
    public static int stringAltB = 2131755248;
    public static int stringAltC = 2131755249;
    public static int stringAltD = 2131755250;

    public static int stringAltE = 2131755252;
    public static int stringAltF = 2131755253;

    public static int stringA = 2131755038;
    public static int stringB = 2131755052;
    public static int stringC = 2131755053;
    public static int stringD = 2131755061;
    public static int stringE = 2131755062;
    public static int stringF = 2131755063;
    public static int stringG = 2131755064;
    public static int stringH = 2131755065;
    public static int stringI = 2131755089;
    public static int stringJ = 2131755092;
    public static int stringK = 2131755095;
    public static int stringL = 2131755096;
    /**
     * ReminderInterval copies these values once, when its constants are built, so reassigning one
     * of them afterwards leaves the titles unchanged.
     */
    public static int interval12Hours = 2131755097;
    public static int interval15Min = 2131755098;
    public static int interval30Min = 2131755099;
    public static int interval5Min = 2131755100;
    public static int interval60Min = 2131755101;
    public static int stringR = 2131755150;
    public static int stringS = 2131755215;
    public static int stringT = 2131755216;
    public static int stringU = 2131755222;
    public static int stringV = 2131755223;
    public static int stringW = 2131755228;
    public static int stringX = 2131755242;
    /**
     * intervalImmediately sits apart from the other interval fields but supplies
     * ReminderInterval.IMMEDIATELY in the same way.
     */
    public static int intervalImmediately = 2131755243;
    public static int stringZ = 2131755245;

    /**
     * These values are copied from R.string during class initialization; reassigning one of them
     * here leaves R.string as it was.
     */
    public static int autoSyncPriceText = R.string.auto_sync_price_text;
    public static int buyButton = R.string.buy_button;
    public static int appTitle = R.string.app_title;
    public static int appName = R.string.app_name;
    public static int trialButton = R.string.trial_button;
    public static int trialMinutesLeft = R.string.trial_minutes_left;
    public static int permissionsDenied = R.string.permissions_denied;
    public static int cancel = R.string.cancel;
    public static int retry = R.string.retry;
    public static int pairSeparator = R.string.pair_separator;
    public static int feedbackSubject = R.string.feedback_subject;
    public static int noEmailApp = R.string.no_email_app;
    public static int syncDialogTitle = R.string.sync_dialog_title;
    public static int invalidCalendarSelection = R.string.invalid_calendar_selection;
    public static int loadingEvents = R.string.loading_events;
    public static int dryRunSummary = R.string.dry_run_summary;
    public static int dryRunSummaryMultiCalendar = R.string.dry_run_summary_multi_calendar;
    public static int syncNowWithCount = R.string.sync_now_with_count;
    public static int syncFailed = R.string.sync_failed;
    public static int notificationText = R.string.notification_text;
    public static int notificationDetails = R.string.notification_details;
}
