/*
 * Shows the entries of one sync log as a list, lets the user mail them with device details, and
 * clears them. onCreate sets up the action bar and calls loadEntries, which reads the log type
 * from the intent, picks the matching logger, wraps each entry in a list item and refreshes the
 * adapter. The chosen log type is kept in a field that the clear action reads later, so
 * loadEntries must run before any menu item is handled. Clearing empties the logger and then
 * reloads, so the list shows the now empty log.
 */
package com.prilelia.synccal.log;

import kotlin.jvm.internal.Intrinsics;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import items.ListItem;
import items.LogListItem;
import app.calendar.DrawableIds;
import app.calendar.LayoutIds;
import ui.BaseListActivity;
import util.AppInfo;
import util.MailHelper;

import java.util.Collections;
import java.util.Iterator;

public final class LogDisplayActivity extends BaseListActivity {
    /**
     * Set only by loadEntries; reading it earlier through getLogType throws.
     */
    public SyncLogger.LogType logType;

    private final void loadEntries() {
        getItems().clear();
        // The extra holds a LogType ordinal; a missing extra gives 0, which is NONE and shows an
        // empty list, while a value outside 0 to 2 throws.
        setLogType(SyncLogger.LogType.values()[getIntent().getIntExtra("type", 0)]);

        final Iterable entries;
        switch (getLogType()) {
            case SYNC:
                // The sync logger keeps its entries in memory, so its live entry list comes back
                // and the resolver is not called.
                entries = SyncLoggerHolder.instance.getLogger().getMessages(LogDisplayActivity::syncOperationAt);
                break;
            case BG_SYNC:
                // The background logger stores its entries, so each call reads the rows again and
                // turns each stored message type number into a LogCategory.
                entries = LogHolder.companion.obtainLogger(getApplicationContext()).getMessages(LogDisplayActivity::logCategoryAt);
                break;
            default:
                entries = Collections.emptyList();
                break;
        }
        for (SyncLogger.LogEntry entry : (Iterable<SyncLogger.LogEntry>) entries) {
            getItems().add(new LogListItem(entry));
        }
        // Items were cleared and refilled in place, so the adapter must be told to redraw.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Turns a stored message type number back into its SyncOperation; a number past the last
     * constant throws.
     */
    private static final SyncLoggerHolder.SyncOperation syncOperationAt(int ordinal) {
        return SyncLoggerHolder.SyncOperation.values()[ordinal];
    }

    private static final LogHolder.LogCategory logCategoryAt(int ordinal) {
        return LogHolder.LogCategory.values()[ordinal];
    }

    protected final String buildLogText() {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = getItems().iterator(); it.hasNext(); ) {
            sb.append(((ListItem) it.next()).getText()).append("\n");
        }
        // Device and build details follow the entries after two blank lines.
        sb.append("\n\n").append("Version: ").append(AppInfo.getVersion(this));
        sb.append("\n").append(Build.BRAND);
        sb.append("\n").append(Build.DISPLAY);
        sb.append("\n").append(Build.MANUFACTURER);
        sb.append("\n").append(Build.MODEL);
        sb.append("\n").append(Build.VERSION.RELEASE);
        sb.append("\n").append(Build.VERSION.SDK_INT);
        sb.append("\n").append(System.getProperty("os.version"));
        return sb.toString();
    }

    public final SyncLogger.LogType getLogType() {
        SyncLogger.LogType logType = this.logType;
        if (logType != null) {
            return logType;
        }
        Intrinsics.throwUninitializedPropertyAccessException("type");
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Throws if the activity has no action bar.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(getIntent().getStringExtra("title"));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadEntries();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(LayoutIds.menuLog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        int itemId = item.getItemId();
        // The mail body is an app version line followed by buildLogText, which repeats the version
        // along with the device details.
        if (itemId == DrawableIds.sendLog) {
            final StringBuilder sb = new StringBuilder();
            sb.append("SyncCal ").append(AppInfo.getVersion(this));
            sb.append("\n").append(buildLogText());

            MailHelper.sendMail(
                    this,
                    "support@mail.example",
                    "SyncCal for Android debug output",
                    sb.toString(),
                    true
            );
        } else if (itemId == DrawableIds.clearLog) {
            // NONE has no case here, so nothing is cleared and the reload shows the same empty
            // list.
            switch (getLogType()) {
                case SYNC:
                    SyncLoggerHolder.instance.getLogger().clear();
                    break;
                case BG_SYNC:
                    LogHolder.companion.obtainLogger(getApplicationContext()).clear();
                    break;
            }
            loadEntries();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setLogType(SyncLogger.LogType logType) {
        Intrinsics.checkNotNullParameter(logType, "<set-?>");
        this.logType = logType;
    }
}
