/*
 * Worker scheduled by BootReceiver after boot or an app update. It passes a CHECK_SYNC_METHOD
 * intent to SyncService's work queue and reports success at once, whatever that service later does
 * with it.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class StartupSyncWorker extends Worker {
    private final Context context;

    public StartupSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "params");
        // Kept so doWork can build the intent and enqueue it against the same context.
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("SyncCal", "StartupSyncWorker");
        Intent action = new Intent(this.context, SyncService.class).setAction("com.prilelia.synccal.CHECK_SYNC_METHOD");
        SyncService.Companion.enqueueWork(this.context, action);
        return ListenableWorker.Result.success();
    }
}
