/*
 * Formats a log entry as one row of text, with its date in the default locale's default date-time
 * style.
 */
package items;

import com.prilelia.synccal.log.SyncLogger;

import java.text.DateFormat;

/**
 * One log entry as a row: its date, type and message.
 */
public final class LogListItem extends ListItem {
    private final SyncLogger.LogEntry entry;

    public LogListItem(SyncLogger.LogEntry entry) {
        this.entry = entry;
    }

    @Override
    public String getText() {
        return DateFormat.getDateTimeInstance().format(entry.date) + " " + entry.type + ": " + entry.message;
    }
}
