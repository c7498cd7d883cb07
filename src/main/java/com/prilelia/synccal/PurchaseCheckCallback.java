/*
 * Receives the billing purchase result and stores it in SyncRunner, then marks the check done and
 * runs every runnable queued by runAfterPurchaseCheck.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import com.android.billingclient.api.Purchase;

import app.billing.BillingUtil;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

public final class PurchaseCheckCallback implements BillingUtil.PurchaseListener {
    PurchaseCheckCallback() {
    }

    @Override
    public void onPurchased(Boolean isPurchased, Purchase purchase) {
        SyncRunner.setPurchased(isPurchased);
        List list = SyncRunner.getRunAfterPurchaseCheckList();
        Intrinsics.checkNotNullExpressionValue(list, "access$getRunAfterPurchaseCheckList$p(...)");
        // The flag is set and the queue drained under the same list lock that
        // runAfterPurchaseCheck takes. So each runnable either lands in the queue before this
        // drain or runs directly afterwards, and none is lost or run twice.
        synchronized (list) {
            SyncRunner.setPurchaseChecked(true);
            Iterable iterable = SyncRunner.getRunAfterPurchaseCheckList();
            Intrinsics.checkNotNullExpressionValue(iterable, "access$getRunAfterPurchaseCheckList$p(...)");
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                ((Runnable) it.next()).run();
            }
            // Cleared after running so queued runnables never run again on a later callback.
            SyncRunner.getRunAfterPurchaseCheckList().clear();
            Unit unit = Unit.INSTANCE;
        }
    }
}
