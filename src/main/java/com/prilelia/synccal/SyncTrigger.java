/*
 * Holds a Companion whose start method, synchronized on the Companion instance, only rejects a
 * null context through the Kotlin check and then returns.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public abstract class SyncTrigger {
    public static final Companion INSTANCE = new Companion();

    public static final class Companion {
        public final synchronized void start(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
        }

        private Companion() {
        }
    }
}
