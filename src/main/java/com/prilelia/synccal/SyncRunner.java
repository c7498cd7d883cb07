/*
 * Coordinates calendar syncs for all callers through static state. runSync skips the call if the
 * last sync was within the configured interval. Otherwise, once the stored trial end has passed,
 * it queues a task behind the purchase check and waits up to 10 s; the task syncs only when the
 * purchase result is true. During the trial it syncs directly. checkPurchases must run first to
 * start the billing query, and its callback, PurchaseCheckCallback, sets purchased and
 * purchaseChecked and drains the queue.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.Log;

import app.billing.BillingUtil;
import app.calendar.PrefKeys;
import app.calendar.ReminderInterval;

import com.prilelia.synccal.log.LogHolder;
import com.prilelia.synccal.log.SyncLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public final class SyncRunner {
    private static boolean checkStarted = false;
    public static final SyncRunner INSTANCE = new SyncRunner();
    private static long lastSyncTime = 0;
    /**
     * A synchronized list that also serves as the lock guarding purchaseChecked and the queue.
     */
    private static final List runAfterPurchaseCheckList = Collections.synchronizedList(new ArrayList());
    /**
     * Stays null until the billing callback reports; null and false both block syncing.
     */
    private static Boolean purchased = null;
    private static boolean purchaseChecked = false;

    public static final List getRunAfterPurchaseCheckList() {
        return runAfterPurchaseCheckList;
    }

    public static final void setPurchased(Boolean isPurchased) {
        purchased = isPurchased;
    }

    public static final void setPurchaseChecked(boolean checked) {
        purchaseChecked = checked;
    }

    private SyncRunner() {
    }

    /**
     * Runs the task now if the check has finished, otherwise queues it for PurchaseCheckCallback.
     */
    private final void runAfterPurchaseCheck(Runnable runnable) {
        List runAfterPurchaseCheckList = SyncRunner.runAfterPurchaseCheckList;
        Intrinsics.checkNotNullExpressionValue(runAfterPurchaseCheckList, "runAfterPurchaseCheckList");
        synchronized (runAfterPurchaseCheckList) {
            if (purchaseChecked) {
                runnable.run();
                Unit unit = Unit.INSTANCE;
            } else {
                runAfterPurchaseCheckList.add(runnable);
            }
        }
    }

    private static final void syncIfPurchased(final Context context, final Object lock) {
        LogHolder.companion.obtainLogger(context).log(LogHolder.LogCategory.GENERAL, "isPurchased=" + purchased);
        if (Intrinsics.areEqual(purchased, Boolean.TRUE)) {
            lastSyncTime = System.currentTimeMillis();
            CalendarSyncer.INSTANCE.startSync(context, false, null);
        }
        // Notifies whether or not a sync started, so runSync's wait ends as soon as the check
        // completes.
        synchronized (lock) {
            lock.notifyAll();
            Unit unit = Unit.INSTANCE;
        }
    }

    public final synchronized void checkPurchases(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Only the first call in a process starts the billing query; the flag is never reset.
        if (!checkStarted) {
            checkStarted = true;
            BillingUtil.Companion companion = BillingUtil.Companion;
            companion.getInstance(context).checkPurchased(new PurchaseCheckCallback(), BillingUtil.PurchaseType.INAPP, PrefKeys.getAutoSyncKey());
        }
    }

    public final void runSync(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Log.d("SyncCal", "runSync");
        LogHolder.LogHolderAccessor logHolderAccessor = LogHolder.companion;
        SyncLogger logger = logHolderAccessor.obtainLogger(context);
        LogHolder.LogCategory logCategory = LogHolder.LogCategory.GENERAL;
        logger.log(logCategory, "runSync");
        ReminderInterval interval = SyncService.Companion.loadInterval(context);
        long elapsed = System.currentTimeMillis() - lastSyncTime;
        // Skips when the last sync is within the interval. E.g. with a 900000 ms interval and a
        // sync 300000 ms ago it returns, while a first run (lastSyncTime 0), or a negative elapsed
        // time after a clock change, goes ahead.
        if (elapsed <= interval.getIntervalMillis() && elapsed >= 0) {
            return;
        }
        Log.d("SyncCal", "runSync running");
        logHolderAccessor.obtainLogger(context).log(logCategory, "runSync running");
        long trialEnd = context.getSharedPreferences("synccal", 0).getLong("CFG_TRIAL_END", 0L);
        // True once the stored trial end is at or before now, including the default 0 when no
        // trial end is stored.
        if (trialEnd <= System.currentTimeMillis() || System.currentTimeMillis() - 3600000 >= trialEnd) {
            final Object lock = new Object();
            runAfterPurchaseCheck(new Runnable() {
                @Override
                public final void run() {
                    SyncRunner.syncIfPurchased(context, lock);
                }
            });
            synchronized (lock) {
                try {
                    // Blocks the caller for at most 10 s; if the check has not finished by then,
                    // the task stays queued and runs later with no caller waiting.
                    lock.wait(10000L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                Unit unit = Unit.INSTANCE;
            }
            return;
        }
        // Within the trial the purchase check is skipped.
        lastSyncTime = System.currentTimeMillis();
        CalendarSyncer.INSTANCE.startSync(context, false, null);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception propagates unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
