/*
 * Looks up a color attribute in the context's current theme and returns it as an int.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeColorUtils {

    public static int getThemeColor(Context context, int attribute) {
        TypedArray array = context.obtainStyledAttributes(new int[]{ attribute });
        // Gives 0, which is transparent, when the theme doesn't define the attribute.
        final int color = array.getColor(0, 0);
        array.recycle();

        return color;
    }

}
