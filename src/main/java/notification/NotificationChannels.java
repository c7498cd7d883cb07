/*
 * Registers one default-importance and one low-importance notification channel; the second string
 * of each is the name shown in system settings.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The channels the app posts to: "mainchannel" (messages) and "syncchannel" (the watching
 * service's ongoing notification). Needs API 26; creating an existing channel changes nothing.
 */
public final class NotificationChannels {
    /**
     * Private, because the class only holds a static method.
     */
    private NotificationChannels() {
    }

    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("mainchannel", "SyncCal", NotificationManager.IMPORTANCE_DEFAULT));
        // IMPORTANCE_LOW lets the ongoing notification show without making sound.
        manager.createNotificationChannel(new NotificationChannel("syncchannel", "Calendar watching", NotificationManager.IMPORTANCE_LOW));
    }
}
