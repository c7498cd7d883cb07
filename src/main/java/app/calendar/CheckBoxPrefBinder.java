/*
 * Ties a CheckBox to a boolean stored under cfgName in the "checkboxes" SharedPreferences file:
 * the box first shows the stored value, or defaultValue when none is stored, and every later
 * toggle is saved.
 */
package app.calendar;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class CheckBoxPrefBinder {
    public CheckBoxPrefBinder(CheckBox checkBox, String cfgName, final Context context, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(checkBox, "checkBox");
        Intrinsics.checkNotNullParameter(cfgName, "cfgName");
        Intrinsics.checkNotNullParameter(context, "context");
        // The value is set before the listener is attached, so restoring it does not write it
        // straight back.
        checkBox.setChecked(context.getSharedPreferences("checkboxes", 0).getBoolean(cfgName, defaultValue));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveCheckBoxPref(context, cfgName, buttonView, isChecked));
    }

    private static final void saveCheckBoxPref(Context context, String cfgName, CompoundButton compoundButton, boolean isChecked) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        context.getSharedPreferences("checkboxes", 0).edit().putBoolean(cfgName, isChecked).apply();
    }
}
