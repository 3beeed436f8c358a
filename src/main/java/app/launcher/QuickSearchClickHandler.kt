/*
 * Handles taps on a quickSearch result. When its label already equals the screen's query, it acts
 * as a plain result. Otherwise it reruns the search for the current query on the IO dispatcher,
 * resolves the first quick-search hit and binds that instead.
 */
package app.launcher

import kotlinx.coroutines.Dispatchers
import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.sesame.SesameShortcutInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuickSearchClickHandler(
  private val item: SearchScreen,
  launcher: LauncherComponent,
  private val shortcutEntry: SesameShortcutInfo,
  highlightState: HighlightState
) : ResultItem(launcher, shortcutEntry, highlightState) {
  init {
    // Throws IllegalArgumentException for any other shortcut type.
    require(shortcutEntry.shortcut.type == "quickSearch")
  }

  override fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {
    if (shortcutEntry.shortcut.plainLabel == item.query) {
      super.onClick(holder, view)
      return
    }

    serviceLocator().launch {
      val shortcut = withContext(Dispatchers.IO) {
        serviceLocator().sesameManager.search(item.query)
          ?.quickSearchResults
          ?.firstOrNull()
          ?.let { result ->
            serviceLocator().sesameManager.resolve(result)
          }
      }

      // Any null along the search chain falls back to the default click.
      if (shortcut != null) {
        bindSearchResult(shortcut, serviceLocator(), view, this@QuickSearchClickHandler)
      } else {
        super.onClick(holder, view)
      }
    }
  }
}
