package com.prilelia.synccal;

import runtime.RuntimeChecks;

import work.OneTimeRequest;
import work.Request;
import work.WorkScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import text.StringUtils;

import java.util.concurrent.TimeUnit;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RuntimeChecks.checkNotNullParameter(context, "context");
        // Only boot completion and app replacement are handled. A null intent or any other action
        // does nothing.
        if (StringUtils.equalsDefault(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED", false, 2, null) || StringUtils.equalsDefault(intent != null ? intent.getAction() : null, "android.intent.action.MY_PACKAGE_REPLACED", false, 2, null)) {
            Log.d("SyncCal", "BootReceiver");
            // The startup check runs 2 minutes after the event rather than at once.
            Request request = ((OneTimeRequest.Builder) new OneTimeRequest.Builder(StartupSyncWorker.class).setInitialDelay(2L, TimeUnit.MINUTES)).build();
            RuntimeChecks.checkNotNullExpressionValue(request, "build(...)");
            OneTimeRequest work = (OneTimeRequest) request;
            WorkScheduler.getInstance().enqueue(work);
        }
    }
}
