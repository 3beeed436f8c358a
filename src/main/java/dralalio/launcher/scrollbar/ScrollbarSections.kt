/*
 * Builds the two fixed icon sections shown in the scrollbar: favorites, with an empty label, and
 * settings, labelled from a string resource and given a second drawable.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import dralalio.launcher.R
import androidx.core.content.ContextCompat

class ScrollbarSections(context: Context) {
    val favorites: IconItem = IconItem(ContextCompat.getDrawable(context, R.drawable.ic_star), "",
            ItemKind.FAVORITES)

    val settings: ListItem = IconItem(ContextCompat.getDrawable(context, R.drawable.ic_more),
            context.getString(R.string.all_apps_settings), ItemKind.SETTINGS,
            ContextCompat.getDrawable(context, R.drawable.colored_ic_settings))
}
