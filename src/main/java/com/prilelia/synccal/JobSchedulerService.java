package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prilelia.synccal.log.LogHolder;

public final class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Intent(getApplicationContext(), (Class<?>) SyncService.class).setAction("com.prilelia.synccal.AUTO_SYNC");
        Log.d("SyncCal", "JobSchedulerService");
        LogHolder.LogHolderAccessor logHolderAccessor = LogHolder.companion;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        logHolderAccessor.obtainLogger(applicationContext).log(LogHolder.LogCategory.GENERAL, "JobSchedulerService");
        JobSchedulerIntentService.Companion companion = JobSchedulerIntentService.Companion;
        Context applicationContext2 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
        // The actual sync is handed to JobSchedulerIntentService.
        companion.enqueueWork(applicationContext2, new Intent(JobSchedulerIntentService.RUN_SYNC_ACTION));

        SyncService.Companion companion2 = SyncService.Companion;
        Context applicationContext3 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext3, "getApplicationContext(...)");
        // The next job is scheduled on every run, so the periodic chain continues.
        companion2.scheduleJob(applicationContext3);

        // Returning false marks the job finished at once, because the work continues in the
        // enqueued service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled by the system.
        return false;
    }
}
