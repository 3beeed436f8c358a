package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent

/** A row of the search page: an app or shortcut that matches the query, highlighted by [highlightState]. */
open class ResultItem(
    launcher: LauncherComponent,
    item: ItemInfo,
    val highlightState: HighlightState
) : AppRow(launcher, 0, item) {

    /** A tap opens the result. */
    override fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {
        entry.onOpen(launcher, view, this)
    }

    override fun handleTap(holder: ItemAdapter.BaseViewHolder, view: View): Boolean {
        onClick(holder, view)
        return true
    }

    protected fun serviceLocator(): LauncherComponent = launcher

    /** Opens [result], which a later search resolved, in place of this row's item. */
    protected fun bindSearchResult(result: ItemInfo, launcher: LauncherComponent, view: View, row: BlacklistEntry) =
        result.onOpen(launcher, view, row)
}
