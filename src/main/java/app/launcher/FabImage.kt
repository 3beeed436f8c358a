/*
 * Wraps a drawable's mutated copy, so alpha changes stay within this instance and repeated equal
 * values skip the write.
 */
package app.launcher

import androidx.core.content.ContextCompat
import android.content.Context
import android.graphics.drawable.Drawable

class FabImage(drawable: Drawable) {
    val drawable = drawable.mutate()

    /**
     * The !! throws if the resource lookup returns null.
     */
    constructor(context: Context, resId: Int) : this(ContextCompat.getDrawable(context, resId)!!)

    /**
     * Starts at 0 without touching the drawable, so setting 0 first changes nothing.
     */
    var alpha = 0
        set(value) {
            if (field != value) {
                field = value
                drawable.alpha = value
            }
        }
}
