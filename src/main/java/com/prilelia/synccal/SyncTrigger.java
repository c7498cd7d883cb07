package com.prilelia.synccal;

import runtime.ConstructorMarker;
import runtime.RuntimeChecks;

import android.content.Context;

public abstract class SyncTrigger {
    /**
     * start is synchronized on this companion, so concurrent callers run one at a time.
     */
    public static final Companion INSTANCE = new Companion(null);

    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        public final synchronized void start(Context context) {
            RuntimeChecks.checkNotNullParameter(context, "context");
        }

        private Companion() {
        }
    }
}
