/*
 * Holds every view of the main screen's layout that callers touch, each found once when the
 * binding is built, so callers need no repeated lookups. inflate builds the view tree and passes
 * its root to the private constructor, which fills each field by id. getRoot then returns that
 * root for use as the content view. A field is null if its id is missing from the layout, because
 * findViewById returns null then.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilelia.synccal.R;

/**
 * View binding of res/layout/activity_main.xml: one field per view that MainActivity uses.
 */
public final class ActivityMainBinding {
    /**
     * Top of the inflated tree; every public field is a view found somewhere under it, and only
     * getRoot exposes it.
     */
    private final LinearLayout rootView;
    /**
     * Typed as plain View, so callers reach only View methods on it without a cast.
     */
    public final View layoutContent;
    public final LinearLayout layoutPurchase;
    public final TextView textPrice;
    public final Button buttonBuy;
    public final Button buttonTrial;
    public final CheckBox checkMultiCalendar;
    /**
     * The single-pair and multi-pair areas; the multi-calendar check box shows one and hides the
     * other, as MainScreenTest checks.
     */
    public final LinearLayout layoutSingleCalendar;
    public final Button buttonSourceCalendar;
    public final Button buttonTargetCalendar;
    public final LinearLayout layoutMultiCalendar;
    public final LinearLayout layoutCalendarPairs;
    public final Button buttonAddCalendarPair;
    public final CheckBox checkSyncTitle;
    public final CheckBox checkSyncLocation;
    public final CheckBox checkSyncDescription;
    public final CheckBox checkSyncReminders;
    public final Button buttonSync;
    public final LinearLayout layoutUnlocked;
    public final CheckBox checkAutoSync;
    public final LinearLayout layoutAutoSyncOptions;
    public final Spinner spinnerSyncInterval;
    public final Button buttonBatteryOptimization;
    public final Button buttonBatterySaver;
    public final Button buttonFeedback;

    /**
     * Private, so a binding only comes from inflate; findViewById searches the whole subtree under
     * rootView, not only its direct children.
     */
    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
        layoutContent = rootView.findViewById(R.id.layout_content);
        layoutPurchase = rootView.findViewById(R.id.layout_purchase);
        textPrice = rootView.findViewById(R.id.text_price);
        buttonBuy = rootView.findViewById(R.id.button_buy);
        buttonTrial = rootView.findViewById(R.id.button_trial);
        checkMultiCalendar = rootView.findViewById(R.id.check_multi_calendar);
        layoutSingleCalendar = rootView.findViewById(R.id.layout_single_calendar);
        buttonSourceCalendar = rootView.findViewById(R.id.button_source_calendar);
        buttonTargetCalendar = rootView.findViewById(R.id.button_target_calendar);
        layoutMultiCalendar = rootView.findViewById(R.id.layout_multi_calendar);
        layoutCalendarPairs = rootView.findViewById(R.id.layout_calendar_pairs);
        buttonAddCalendarPair = rootView.findViewById(R.id.button_add_calendar_pair);
        checkSyncTitle = rootView.findViewById(R.id.check_sync_title);
        checkSyncLocation = rootView.findViewById(R.id.check_sync_location);
        checkSyncDescription = rootView.findViewById(R.id.check_sync_description);
        checkSyncReminders = rootView.findViewById(R.id.check_sync_reminders);
        buttonSync = rootView.findViewById(R.id.button_sync);
        layoutUnlocked = rootView.findViewById(R.id.layout_unlocked);
        checkAutoSync = rootView.findViewById(R.id.check_auto_sync);
        layoutAutoSyncOptions = rootView.findViewById(R.id.layout_auto_sync_options);
        spinnerSyncInterval = rootView.findViewById(R.id.spinner_sync_interval);
        buttonBatteryOptimization = rootView.findViewById(R.id.button_battery_optimization);
        buttonBatterySaver = rootView.findViewById(R.id.button_battery_saver);
        buttonFeedback = rootView.findViewById(R.id.button_feedback);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent and attachToRoot false, no parent applies the root's layout_ attributes here;
     * the cast throws ClassCastException if the layout's root is not a LinearLayout.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
