/*
 * Background work queue for sync requests. Companion.enqueueWork places an intent on the
 * JobIntentService queue, and onHandleWork runs each one off the main thread. For the RUN_SYNC
 * action it logs, starts the purchase check, then calls runSync, which may block until that check
 * reports or times out.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.prilelia.synccal.log.LogHolder;

public final class JobSchedulerIntentService extends JobIntentService {
    public static final Companion Companion = new Companion();
    public static final String RUN_SYNC_ACTION = "RUN_SYNC";

    public static final class Companion {
        public final void enqueueWork(Context context, Intent work) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(work, "work");
            // Job id 2 must stay the same for every enqueue into this service class, since
            // JobIntentService requires one id per class.
            JobIntentService.enqueueWork(context, JobSchedulerIntentService.class, 2, work);
        }

        private Companion() {
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Intents with any other action are dropped without doing work.
        if (Intrinsics.areEqual(intent.getAction(), RUN_SYNC_ACTION)) {
            Log.d("SyncCal", "JobSchedulerIntentService run sync");
            LogHolder.companion.obtainLogger(getApplicationContext()).log(LogHolder.LogCategory.GENERAL, "JobSchedulerIntentService run sync");
            SyncRunner.INSTANCE.checkPurchases(getApplicationContext());

            SyncRunner.INSTANCE.runSync(getApplicationContext());
        }
    }
}
