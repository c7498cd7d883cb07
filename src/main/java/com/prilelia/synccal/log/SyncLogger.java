/*
 * Keeps a bounded log of typed messages, either in memory or as database rows tagged with this
 * logger's LogType ordinal. In stored mode the constructor loads the keys of existing rows in key
 * order into pkList, optionally on its own thread, and opens ready when done; each write waits on
 * ready, saves a row, appends its key and deletes the oldest rows while more than maxEntries
 * remain. In memory mode entries go into a linked list that drops its head past the limit.
 * getMessages reads rows back through a MessageTypeResolver, since rows hold enum ordinals.
 */
package com.prilelia.synccal.log;

import android.content.Context;
import android.os.ConditionVariable;

import dao.GenericDAO;

import com.prilelia.synccal.log.model.LogDbEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyncLogger {
    private int maxEntries = 1500;
    /**
     * In-memory entries, oldest first; used only when not persistent.
     */
    private final LinkedList memoryEntries = new LinkedList();
    /**
     * Keys of this category's stored rows, oldest first; index 0 is the next row deleted once the
     * cap is passed.
     */
    private final List pkList = new ArrayList(this.maxEntries + 1);

    private boolean persistent = false;
    private LogType type;
    private boolean async;
    /**
     * Opened once the constructor's key load finishes; it stays closed in memory mode, where
     * nothing waits on it.
     */
    private ConditionVariable ready = new ConditionVariable();
    private final Context context;

    public class LogEntry {
        public Enum type;
        public String message;
        public Date date;

        public LogEntry(Enum type, String message) {
            this.type = type;
            this.message = message;
            this.date = new Date();
        }

        public LogEntry(Enum type, String message, Date date) {
            this.type = type;
            this.message = message;
            this.date = date;
        }
    }

    public SyncLogger(int maxEntries, boolean persistent, LogType type, boolean async, Context context) {
        this.maxEntries = maxEntries;
        this.persistent = persistent;
        this.type = type;
        this.async = async;
        this.context = context;

        if (persistent) {
            // Loads the primary keys of the stored entries of this category
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    GenericDAO gDao = GenericDAO.getInstance(context);
                    List resultList;
                    String selection = "category=? ORDER BY pk";
                    // Only this logger's category is loaded, in ascending key order, so pkList
                    // starts oldest first.
                    resultList = gDao.query(LogDbEntry.class, selection, new String[]{String.valueOf(type.ordinal())});

                    Iterator iterator = resultList.iterator();
                    while (iterator.hasNext()) {
                        LogDbEntry entry = (LogDbEntry) iterator.next();

                        pkList.add(entry.getPk());
                    }
                    ready.open();
                }
            };

            if (async) {
                // Proceed in the background
                new Thread(task).start();
            } else {
                // Proceed immediately
                task.run();
            }
        }
    }

    private void writeEntry(Date date, Enum messageType, String message) {
        if (persistent) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Waits for the constructor's key load, so new keys are appended after the
                    // existing ones and trimming deletes the oldest rows.
                    ready.block();

                    LogDbEntry entry = new LogDbEntry();
                    entry.category = type.ordinal();
                    entry.creationDate = new Date();
                    entry.messageType = messageType.ordinal();
                    entry.message = message;

                    GenericDAO.getInstance(context).save(entry);

                    // The key list is locked while appending and trimming because writes can run
                    // on several threads; with maxEntries 2500, adding the 2501st key deletes the
                    // row at index 0 once and leaves 2500.
                    synchronized (pkList) {
                        pkList.add(entry.getPk());

                        // Drop the oldest entries beyond the limit
                        while (pkList.size() > maxEntries) {
                            GenericDAO gDao = GenericDAO.getInstance(context);
                            String whereClause = "pk=?";
                            gDao.deleteWhereWithVarargs(whereClause, LogDbEntry.class, new String[]{String.valueOf(pkList.get(0))});

                            pkList.remove(0);
                        }
                    }
                }
            };

            if (async) {
                // Proceed in the background
                new Thread(task).start();
            } else {
                // Proceed immediately
                task.run();
            }
        } else {
            // The entry is stamped with the current time; with maxEntries 2500, adding a 2501st
            // entry removes the oldest one.
            synchronized (memoryEntries) {
                LogEntry entry = new LogEntry(messageType, message);

                memoryEntries.add(entry);

                if (memoryEntries.size() > maxEntries) {
                    memoryEntries.removeFirst();
                }
            }
        }
    }

    public void log(Enum messageType, String m) {
        writeEntry(new Date(), messageType, m);
    }

    /**
     * Stored mode empties the keys first and then deletes every row of this category; memory mode
     * only empties the list.
     */
    public void clear() {
        if (persistent) {
            synchronized (pkList) {
                pkList.clear();
            }
            GenericDAO.getInstance(context).deleteWhere("category=" + type.ordinal(), LogDbEntry.class);
        } else {
            synchronized (memoryEntries) {
                memoryEntries.clear();
            }
        }
    }

    /**
     * Stored mode builds a fresh list from the database on each call and resolves each row's
     * messageType; memory mode returns the live list itself and ignores the resolver.
     */
    public List getMessages(MessageTypeResolver resolver) {
        if (persistent) {
            List entries = new LinkedList();

            List resultList;
            String selection = "category=? ORDER BY pk";
            resultList = GenericDAO.getInstance(context).query(LogDbEntry.class, selection, new String[]{String.valueOf(type.ordinal())});

            Iterator iterator = resultList.iterator();
            while (iterator.hasNext()) {
                LogDbEntry result = (LogDbEntry) iterator.next();

                entries.add(
                        new LogEntry(
                                resolver.resolveType(result.messageType),
                                result.message,
                                result.creationDate)
                );
            }

            return entries;
        } else {
            return memoryEntries;
        }
    }

    /**
     * Maps a stored ordinal back to the caller's message enum.
     */
    public interface MessageTypeResolver {
        Enum resolveType(int ordinal);
    }

    /**
     * Each constant's ordinal is written as a row's category and passed as the activity's type
     * extra, so reordering the constants would mismatch existing rows.
     */
    public enum LogType {
        NONE(""),
        SYNC("Sync"),
        BG_SYNC("Backgrond Sync");

        private String label;

        LogType(String label) {
            this.label = label;
        }
    }
}
