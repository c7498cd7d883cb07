/*
 * Gives one shared sync logger that keeps up to 2500 entries only in memory; its null context is
 * never read on SyncLogger's in-memory paths.
 */
package com.prilelia.synccal.log;

/* Holds the in-memory logger used for sync runs. */
public final class SyncLoggerHolder {
    public static final SyncLoggerHolder instance = new SyncLoggerHolder();

    private static final SyncLogger logger = new SyncLogger(
            2500,
            false,
            SyncLogger.LogType.SYNC,
            false,
            null
    );

    private SyncLoggerHolder() {
    }

    public enum SyncOperation {
        PREPARE,
        ADD,
        UPDATE,
        DELETE;
    }

    public final SyncLogger getLogger() {
        return logger;
    }
}
