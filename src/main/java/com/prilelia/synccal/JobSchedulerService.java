/*
 * Entry point for the scheduled job. Each start logs, hands a RUN_SYNC intent to
 * JobSchedulerIntentService and asks SyncService to schedule the next job, so the periodic chain
 * continues from here.
 */
package com.prilelia.synccal;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.prilelia.synccal.log.LogHolder;

public final class JobSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Intent(getApplicationContext(), SyncService.class).setAction("com.prilelia.synccal.AUTO_SYNC");
        Log.d("SyncCal", "JobSchedulerService");
        LogHolder.companion.obtainLogger(getApplicationContext()).log(LogHolder.LogCategory.GENERAL, "JobSchedulerService");
        JobSchedulerIntentService.Companion.enqueueWork(getApplicationContext(), new Intent(JobSchedulerIntentService.RUN_SYNC_ACTION));

        SyncService.Companion.scheduleJob(getApplicationContext());

        // false ends the job at once; the sync itself runs in the intent service's queue.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the scheduler not to retry a stopped job.
        return false;
    }
}
