/*
 * Holds a changeable delay in milliseconds together with its creation time and a Handler.
 */
package app.calendar;

import android.os.Handler;

import java.util.Date;

public class DelayedUpdater {
    private Date createdAt = new Date();
    private long delayMillis;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object.
     */
    private Handler handler = new Handler();

    public DelayedUpdater(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }
}
