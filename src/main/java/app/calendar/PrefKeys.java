/*
 * Exposes the fixed preference key "autosync" through a static getter.
 */
package app.calendar;

public abstract class PrefKeys {
    private static final String autoSyncKey = "autosync";


    public static final String getAutoSyncKey() {
        return autoSyncKey;
    }

}
