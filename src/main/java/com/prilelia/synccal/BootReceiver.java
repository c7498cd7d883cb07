package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.text.StringsKt;

import java.util.concurrent.TimeUnit;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Only boot completion and app replacement are handled. A null intent or any other action
        // does nothing.
        if (StringsKt.equals(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED", false) || StringsKt.equals(intent != null ? intent.getAction() : null, "android.intent.action.MY_PACKAGE_REPLACED", false)) {
            Log.d("SyncCal", "BootReceiver");
            // The startup check runs 2 minutes after the event rather than at once.
            WorkRequest request = ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(StartupSyncWorker.class).setInitialDelay(2L, TimeUnit.MINUTES)).build();
            Intrinsics.checkNotNullExpressionValue(request, "build(...)");
            OneTimeWorkRequest work = (OneTimeWorkRequest) request;
            WorkManager.getInstance().enqueue(work);
        }
    }
}
