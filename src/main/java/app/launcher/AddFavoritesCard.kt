/*
 * A selection page for the apps pinned in the favorites feed, starting from the items pinned now.
 * When it is confirmed through onFocus, an empty selection first raises a dialog. Otherwise, or
 * once emptying is confirmed, the selection replaces the pinned items. Control then passes to the
 * given callback, or to the fab state when there is none.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent

class AddFavoritesCard(launcher: LauncherComponent, private val shareView: FavoritesCallback?)
    : AppSelectionSection(launcher, PageType.ADD_TO_FAVORITES, launcher.shareModel.pinnedFeed.currentItems(), true) {
    override val suggestions: List<BlacklistEntry> = listOf(HeaderConfig(launcher, R.string.reorganize_favorites, R.string.description_reorganize_favorites))

    /**
     * Rebuilt on each read so the label tracks the selection, e.g. 3 selected apps gives the
     * plural form for 3, joined with the fixed apps description.
     */
    override val flags: ItemFlags? get() {
        val count = selected.size
        val dynamic = context.resources.getQuantityString(R.plurals.selected_apps, count, count)
        val fixed = context.getText(R.string.apps_description)
        return ItemFlags(context.getString(R.string.apps_selection, dynamic, fixed))
    }

    override fun canBeRemoved(): Boolean {
        // A card given a callback can never be removed.
        return if (shareView != null) false else super.canBeRemoved()
    }

    override fun onFocus(view: View) {
        if (selected.isEmpty()) {
            showEmptyDialog(launcher)
        } else {
            addAndDismiss()
        }
    }

    private fun showEmptyDialog(core: CoreComponent) {
        core.dialogManager.show {
            setTitle(R.string.error_corrupt_favorites_title)
            setMessage(R.string.confirm_empty_favorites_body)
            setPositiveButton(R.string.empty_favorites_cancel)
            // Only this button commits, so pinned items are emptied only after an explicit choice;
            // the positive button has no action attached here.
            setNegativeButton(R.string.empty_favorites) { _ ->
                addAndDismiss()
            }
        }
    }

    private fun addAndDismiss() {
        // Runs before handing off, so the callback or fab state sees the new pinned items.
        launcher.shareModel.pinnedFeed.replaceItems(selected)
        if (shareView != null) {
            shareView.proceed()
        } else {
            launcher.modelManager.openFabState()
        }
    }

    companion object
}
