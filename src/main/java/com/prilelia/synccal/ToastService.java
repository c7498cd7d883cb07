/*
 * Abstract Service that exposes the action string "showToast" through a static getter and through
 * its Companion, which delegates to that getter, so both paths return the same constant.
 */
package com.prilelia.synccal;

import android.app.Service;

public abstract class ToastService extends Service {
    public static final Companion Companion = new Companion();
    private static final String SHOW_TOAST_ACTION = "showToast";

    public static final class Companion {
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
