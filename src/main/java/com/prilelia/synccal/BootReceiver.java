/*
 * Listens for boot completion and for replacement of this app's package. For either one it
 * enqueues a single StartupSyncWorker run delayed by two minutes; a null intent or any other
 * action is ignored.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (intent != null && (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))) {
            Log.d("SyncCal", "BootReceiver");
            // A one-time request, so each qualifying broadcast schedules one worker run; repeated
            // broadcasts enqueue separate runs.
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(StartupSyncWorker.class).setInitialDelay(2L, TimeUnit.MINUTES).build();
            WorkManager.getInstance().enqueue(work);
        }
    }
}
