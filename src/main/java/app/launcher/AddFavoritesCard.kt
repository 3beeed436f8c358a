package app.launcher

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent

class AddFavoritesCard(launcher: LauncherComponent, private val shareView: FavoritesCallback?)
    : AppSelectionSection(launcher, PageType.ADD_TO_FAVORITES, launcher.shareModel.selection.currentItems, true) {
    private val items: List<BlacklistEntry> = listOf(HeaderConfig(launcher, R.string.reorganize_favorites, R.string.description_reorganize_favorites))

    override fun getSelectionSummary(): Summary {
        val count = getSelected().size
        val dynamic = context.resources.getQuantityString(R.plurals.selected_apps, count, count)
        val fixed = context.getText(R.string.apps_description)
        return Summary(context.getString(R.string.apps_selection, dynamic, fixed), maxLines = 1)
    }

    override fun isCancelable(): Boolean {
        return if (shareView != null) false else super.isCancelable()
    }

    override fun onSelectionChanged(list: List<ItemInfo>) {
        if (list.isEmpty()) {
            showEmptyDialog(core)
        } else {
            addAndDismiss()
        }
    }

    override fun getSuggestions() = items

    private fun showEmptyDialog(core: CoreComponent) {
        core.dm {
            setTitle(R.string.error_corrupt_favorites_title)
            setMessage(R.string.confirm_empty_favorites_body)
            setPositiveButton(R.string.empty_favorites_cancel)
            setNegativeButton(R.string.empty_favorites) { _, _ ->
                addAndDismiss()
            }
        }
    }

    private fun addAndDismiss() {
        commitSelection()
        core.shareModel.selection.saveItems(getSelected())
        if (shareView != null) {
            shareView.proceed()
        } else {
            core.modelManager.finish()
        }
    }

    companion object
}
