/*
 * Defines the media page as a single-selection, non-reorderable app-selection section seeded from
 * the settings store's current items. Loading only emits a settings-launch request, sorting
 * rebuilds the list from the lifecycle helper's items, and saving writes back to the settings
 * store before flushing the model manager.
 */
package app.launcher

import dralalio.launcher.core.LauncherComponent

internal class MediaSection(launcherComponent: LauncherComponent): AppSelectionSection(
    component = launcherComponent,
    pageType = PageType.MEDIA,
    allItems = launcherComponent.shareModel.settingsStore.currentItems(),
    reorderable = false, singleSelection = true
) {

    override fun ensureLoaded(): Boolean {
        // tryEmit does not suspend, and its result is ignored; the method reports success either
        // way.
        mediator.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
        return true
    }

    // Ignores the given items and keeps every known item that has the 0x10 flag set
    override fun sortItems(activeItems: List<ItemInfo>): List<ItemInfo> {
        return mediator.lifecycleHelper.items
            .filter { (it.extractKind() and 0x10L) == 16L }
    }

    override fun saveItems(activeItems: List<ItemInfo>?) {
        // A null list is passed straight through to the store.
        mediator.shareModel.settingsStore.saveItems(activeItems)
        // Flushing comes after the write so that it covers the items just saved.
        mediator.modelManager.flush()
    }
}
