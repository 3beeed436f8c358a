package dralalio.launcher.scrollbar

import android.content.Context
import dralalio.launcher.R
import app.launcher.ContextColors

class ScrollbarSections(context: Context) {
    val favorites: IconItem = IconItem(ContextColors.getDrawable(context, R.drawable.ic_star), "",
            ItemKind.FAVORITES)

    val settings: ListItem = IconItem(ContextColors.getDrawable(context, R.drawable.ic_more),
            context.getString(R.string.all_apps_settings), ItemKind.SETTINGS,
            ContextColors.getDrawable(context, R.drawable.colored_ic_settings))
}
