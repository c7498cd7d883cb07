/*
 * Keeps one shared background sync logger, created on first request. obtainLogger checks the
 * static field and, if it is empty, builds a stored, synchronous logger capped at 2500 entries for
 * BG_SYNC; because it is synchronized, concurrent first calls end up with a single instance.
 */
package com.prilelia.synccal.log;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public abstract class LogHolder {
    public static final LogHolderAccessor companion = new LogHolderAccessor();

    private static SyncLogger logger;

    /**
     * Used to read stored background message types back; with one constant, only 0 resolves.
     */
    public enum LogCategory {
        GENERAL;
    }

    public static final class LogHolderAccessor {
        private LogHolderAccessor() {
        }

        public final SyncLogger getLogger() {
            return LogHolder.getLogger();
        }

        public final void setLogger(SyncLogger logger) {
            LogHolder.setLogger(logger);
        }

        public final synchronized SyncLogger obtainLogger(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            if (getLogger() == null) {
                setLogger(new SyncLogger(
                        2500,
                        true,
                        SyncLogger.LogType.BG_SYNC,
                        false,
                        context
                ));
            }

            return getLogger();
        }
    }

    public static final SyncLogger getLogger() {
        return logger;
    }

    public static final void setLogger(SyncLogger syncLogger) {
        logger = syncLogger;
    }
}
