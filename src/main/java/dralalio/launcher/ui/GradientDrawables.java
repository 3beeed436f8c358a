/*
 * Builds rectangular drawables filled with one color that fades from transparent to that color's
 * own alpha toward a chosen edge, and caches them. Each call first checks a ten-entry LRU cache
 * keyed on color, step count and edge, so repeated requests may get back the same drawable
 * instance. On a miss it computes the color stops and the gradient direction, then installs a
 * shader factory that rebuilds the gradient to fit the drawable's size whenever it is resized.
 */
package dralalio.launcher.ui;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.LruCache;
import android.view.Gravity;

import dralalio.launcher.util.InterpolationUtil;

public class GradientDrawables {

    /**
     * Holds at most ten drawables; the least recently used one is evicted when an eleventh is
     * added.
     */
    private static final LruCache<Integer, Drawable> gradientCache = new LruCache<>(10);

    public static Drawable getGradientDrawable(final int baseColor, int numColors, int edge) {
        // Folds the three inputs together with factor 31; the key is taken before numColors is
        // raised to 2, so requests for 0, 1 and 2 colors are cached separately.
        final int cacheKey = 31 * (31 * baseColor + numColors) + edge;
        final Drawable cachedDrawable = gradientCache.get(cacheKey);
        if (cachedDrawable != null)
            return cachedDrawable;

        // A gradient needs at least two stops, and this also keeps the divisor numColors - 1 below
        // from being zero.
        numColors = Math.max(numColors, 2);

        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());

        final int[] colors = new int[numColors];
        final int r = Color.red(baseColor);
        final int g = Color.green(baseColor);
        final int b = Color.blue(baseColor);
        final int a = Color.alpha(baseColor);
        // Alpha rises cubically from transparent to the base color's alpha
        for (int i = 0; i < numColors; ++i) {
            // Example with 3 colors and base alpha 200: the index gives 0, 0.5 and 1, their cubes
            // 0, 0.125 and 1, so the alphas are 0, 25 and 200.
            final float antiIndex = 1.f * i / (numColors - 1);
            final float extendedAlpha = (float) Math.pow(antiIndex, 3.);
            final float transformedAlpha = a * InterpolationUtil.INSTANCE.clamp(0f, 1f, extendedAlpha);
            final int alpha = (int) transformedAlpha;

            colors[i] = Color.argb(alpha, r, g, b);
        }

        final float startX, startY, endX, endY;

        // Start and end are fractions of the width; the colors run from transparent at the start
        // to opaque at the end, so LEFT starts at the right side and ends at the left edge, while
        // no horizontal gravity gives no horizontal change.
        switch (edge & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                startX = 1.f;
                endX = 0.f;
                break;
            case Gravity.RIGHT:
                startX = 0.f;
                endX = 1.f;
                break;
            default:
                startX = 0.f;
                endX = 0.f;
                break;
        }

        // Same rule vertically: TOP puts the opaque end at the top and BOTTOM at the bottom.
        switch (edge & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = 1.f;
                endY = 0.f;
                break;
            case Gravity.BOTTOM:
                startY = 0.f;
                endY = 1.f;
                break;
            default:
                startY = 0.f;
                endY = 0.f;
                break;
        }

        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Scaling by the current size turns the 0-or-1 fractions into pixel positions;
                // CLAMP keeps the end colors beyond the gradient line.
                return new LinearGradient(width * startX, height * startY, width * endX, height * endY,
                        colors, null, Shader.TileMode.CLAMP);
            }
        });

        gradientCache.put(cacheKey, drawable);

        return drawable;
    }

}
