package com.prilelia.synccal;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.Service;

public abstract class ToastService extends Service {
    public static final Companion Companion = new Companion(null);
    private static final String SHOW_TOAST_ACTION = "showToast";

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * This returns the same constant as the static getter.
         */
        public final String getToastAction() {
            return ToastService.getShowToastAction();
        }

        private Companion() {
        }
    }

    public static final String getShowToastAction() {
        return SHOW_TOAST_ACTION;
    }
}
