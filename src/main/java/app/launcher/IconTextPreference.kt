/*
 * Sets a preference row's header text and icon together, writing the text to headerTextView before
 * handing the icon to the base class.
 */
package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.LauncherComponent

open class IconTextPreference(
    context: LauncherComponent, listener: ItemInfo2, canShowBadges: View,
    center: Boolean = true
) : BaseIconPreference(context, listener, canShowBadges, center = center) {

    fun setTextAndIcon(text: CharSequence, icon: Drawable?) {
        headerTextView.text = text
        super.replaceIcon(icon)
    }

    fun updateTextAndIcon(text: CharSequence, icon: Drawable?) = setTextAndIcon(text, icon)

    fun setTextAndIconValid(text: CharSequence, icon: Drawable?): Boolean =
        headerTextView.run {
            this.text = text
            // replaceIconIfValid runs before the emptiness check, so the icon is always tried;
            // empty text only turns the result false.
            super.replaceIconIfValid(icon) && text.isNotEmpty()
        }
}
