/*
 * Starts a plain-text ACTION_SEND from the given activity, with one recipient, a subject and a
 * body.
 */
package util;

import android.app.Activity;
import android.content.Intent;

public final class MailHelper {
    private MailHelper() {
    }

    /**
     * Starts a mail to the given address; with chooser, the user picks the mail app.
     */
    public static void sendMail(Activity activity, String to, String subject, String body, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Without chooser, startActivity throws ActivityNotFoundException when no app takes the
        // send; the subject also serves as the chooser title.
        activity.startActivity(chooser ? Intent.createChooser(intent, subject) : intent);
    }
}
