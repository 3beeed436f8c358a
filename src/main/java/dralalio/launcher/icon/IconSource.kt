/*
 * Supplies icon drawables, cached or loaded by suspending, and receives picked icons.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

interface IconSource {
    suspend fun loadIcon(resourceId: Int): Drawable?
    fun getDrawable(resourceId: Int): Drawable?
    fun attachInfo(iconInfo: IconInfo)
}
