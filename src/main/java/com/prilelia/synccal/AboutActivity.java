/*
 * Shows an about screen. It inflates its binding, draws edge to edge, installs the toolbar as the
 * action bar with up navigation, and sets the title to the app name plus a fixed version suffix
 * and the body to HTML library credits. Two inset listeners split the system-bar space: the
 * toolbar takes the status-bar height as top padding plus the side insets, and the scroll view
 * takes the side insets and the bottom inset, keyboard included. Bar and inset setup sits in a try
 * block that swallows any exception, so the title and text are still set if it fails.
 */
package com.prilelia.synccal;

import kotlin.jvm.internal.Intrinsics;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;

import app.calendar.DrawableIds;
import app.calendar.StringIds;

import binding.AboutBinding;

public final class AboutActivity extends androidx.appcompat.app.AppCompatActivity {
    private AboutBinding binding;

    private static final WindowInsetsCompat applyToolbarInsets(AboutActivity activity, View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;

        androidx.core.graphics.Insets systemBarsNoIme = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(systemBarsNoIme, "getInsets(...)");
        // Bottom padding is kept from the layout; the top gets the status-bar height so the
        // toolbar content starts below it, and the sides clear system bars and cutouts.
        v.setPadding(systemBarsNoIme.left, statusBarHeight, systemBarsNoIme.right, v.getPaddingBottom());

        // Ensure toolbar content has minimum horizontal margin (16dp)
        int minSidePx = (int) (16 * activity.getResources().getDisplayMetrics().density);
        // Only a MaterialToolbar gets content insets; any other view just keeps the padding set
        // above.
        Toolbar toolbar = (v instanceof MaterialToolbar) ? (MaterialToolbar) v : null;
        if (toolbar != null) {
            // Content insets add the minimum margin on top of the system inset; e.g. at density
            // 2.75 the margin is 44 px, so a 30 px left cutout gives a 74 px start inset.
            toolbar.setContentInsetsAbsolute(systemBarsNoIme.left + minSidePx, systemBarsNoIme.right + minSidePx);
        }

        // Returned unconsumed, so the same insets keep being dispatched.
        return insets;
    }

    private static final WindowInsetsCompat applyScrollInsets(View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(insets, "insets");
        // Including the IME type makes the bottom padding grow while the soft keyboard is shown,
        // so the end of the text can still scroll above it.
        androidx.core.graphics.Insets systemBarsAndIme = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(systemBarsAndIme, "getInsets(...)");
        // Top padding is left as laid out, since the toolbar already takes the status-bar inset.
        v.setPadding(systemBarsAndIme.left, v.getPaddingTop(), systemBarsAndIme.right, systemBarsAndIme.bottom);
        return insets;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.binding = AboutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // With decor fitting off, the window draws behind the system bars and hands the insets to
        // the listeners set below; without those listeners, content would sit under the status
        // bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        MaterialToolbar materialToolbar = findViewById(DrawableIds.toolbar);
        setSupportActionBar(materialToolbar);
        try {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The lambda captures this activity so the handler can read the display density.
            ViewCompat.setOnApplyWindowInsetsListener(materialToolbar, (view, windowInsets) -> applyToolbarInsets(this, view, windowInsets));

            ScrollView scrollView = findViewById(DrawableIds.scrollView);
            ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, windowInsets) -> applyScrollInsets(view, windowInsets));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Turns off the scrim the system may draw behind a transparent status bar; any
                    // failure here is ignored.
                    getWindow().setStatusBarContrastEnforced(false);
                } catch (Exception unused) {
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
                // false selects light status-bar icons.
                insetsController.setAppearanceLightStatusBars(false);
            }
        } catch (Exception unused) {
        }
        // Fetched again outside the try, so the title is set even if the block above threw before
        // reaching the bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(StringIds.appName) + " 1.3.2 (120)");
        }
        binding.aboutText.setText(Html.fromHtml("\n        <html><h4>SyncCal uses several libraries:</h4>\n<b>Kotlin</b> (Apache 2.0) https://kotlinlang.org<br/>\n<b>Apache Commons</b> (Apache 2.0 license) https://commons.apache.org/<br/>\n<b>Firebase Analytics</b> https://firebase.google.com/policies/analytics/<br/>\n<b>Firebase Invites</b> https://firebase.google.com/docs/invites/<br/>\n</html>"));
    }
}
