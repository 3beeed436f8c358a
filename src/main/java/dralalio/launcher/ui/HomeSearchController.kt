package dralalio.launcher.ui

import android.content.res.ColorStateList
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ArtworkListener
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/**
 * The search bar over the home list, shown when home search is switched on. Here only its place
 * on the home screen; typing is the search page's.
 */
class HomeSearchController(
    private val activity: HomeActivity,
    private val component: LauncherComponent,
    private val recyclerView: RecyclerView
) {
    val searchContainer: View = activity.findViewById(R.id.search_container)

    fun shouldShowSearch(): Boolean =
        component.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)

    fun refreshLayout() {
        searchContainer.visibility = if (shouldShowSearch()) View.VISIBLE else View.GONE
    }

    /** The bar takes the wallpaper's tint. */
    fun applyState(colors: ArtworkListener) {
        searchContainer.backgroundTintList = ColorStateList.valueOf(colors.tint)
    }
}
