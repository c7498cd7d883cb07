/*
 * Computes elevation-based tinting for colors that match a theme's surface color. The context
 * constructor reads the enable flag, the base, overlay and surface colors from theme attributes,
 * plus the screen density, and passes them to the explicit constructor; after that every field is
 * fixed. overlayIfNeeded acts only when the flag is on and the color matches the surface.
 * compositeOverlay gets a fraction from elevation via calculateOverlayAlpha, layers the base color
 * by that fraction, may add a faint overlay color, and then restores the caller's alpha.
 */
package color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import settings.SyncSettings;

import theme.ThemeUtils;

import attrs.ThemeAttrs;

public class ElevationOverlay {
    /**
     * Rounds to 5, which is used as the alpha byte (0-255) of the extra overlay color.
     */
    private static final int OVERLAY_ALPHA = (int) Math.round(5.1000000000000005);
    private final int baseColor;
    private final float density;
    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;

    public boolean isEnabled() {
        return this.enabled;
    }

    public ElevationOverlay(Context context) {
        this(SyncSettings.resolveBoolean(context, ThemeAttrs.overlayEnabled, false), ThemeUtils.resolveColor(context, ThemeAttrs.baseColor, 0), ThemeUtils.resolveColor(context, ThemeAttrs.overlayColor, 0), ThemeUtils.resolveColor(context, ThemeAttrs.surfaceColor, 0), context.getResources().getDisplayMetrics().density);
    }

    private boolean isSurfaceColor(int color) {
        // Alpha is forced to 255 before the comparison, so translucent variants of the surface
        // color still count as a match.
        return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
    }

    public float calculateOverlayAlpha(float elevation) {
        float density = this.density;
        // A non-positive density or elevation yields 0, which also guards the division below.
        if (density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // Grows with the logarithm of elevation in density-independent units and is capped at 1;
        // e.g. elevation 4 at density 2 gives (log1p(2) * 4.5 + 2) / 100 ≈ 0.069.
        return Math.min(((((float) Math.log1p(elevation / density)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
    }

    public int compositeOverlay(int color, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        int alpha = Color.alpha(color);
        // Layering works on the fully opaque color; the original alpha was saved above and is put
        // back at the end.
        int layered = ThemeUtils.layer(ColorUtils.setAlphaComponent(color, 255), this.baseColor, overlayAlpha);
        // Skipped at zero elevation and when the overlay color is 0, which is also the fallback
        // when the theme attribute does not resolve.
        if (overlayAlpha > 0.0f && this.overlayColor != 0) {
            layered = ThemeUtils.composite(layered, ColorUtils.setAlphaComponent(this.overlayColor, OVERLAY_ALPHA));
        }
        return ColorUtils.setAlphaComponent(layered, alpha);
    }

    public int overlayIfNeeded(int color, float elevation) {
        return (!this.enabled || !isSurfaceColor(color)) ? color : compositeOverlay(color, elevation);
    }

    public ElevationOverlay(boolean enabled, int baseColor, int overlayColor, int surfaceColor, float density) {
        this.enabled = enabled;
        this.baseColor = baseColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
