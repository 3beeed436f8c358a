/*
 * A launcher category for the blacklist page type that lists the widget feed's current items under
 * one header, and opens a hidden-apps page when clicked. Long-pressing emits a settings launch
 * event, and refreshing also refreshes the host scroll bar. The companion prompt shows a dialog
 * when the feed is empty; otherwise it switches the default screen straight to a new instance of
 * this category.
 */
package app.launcher

import android.view.View
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.scrollbar.SectionIndex

class BlacklistCategory(launcherComponent: LauncherComponent) : AppCategory(launcherComponent, PageType.BLACKLIST, arrayOf(9), null) {

    override val editItem: FabImage = FabImage(context, R.drawable.ic_close)

    override fun createCategoryHeader(): ItemFlags {
        return ItemFlags(context.getText(R.string.header_gestures), flags = 1)
    }

    override fun onLongClick(): Boolean {
        host.activityEventHub.launchActivity.tryEmit(StatusBarAction.LAUNCH_SETTINGS)
        return true
    }

    override fun onRefresh() {
        super.onRefresh()
        host.scrollBar.refresh()
    }

    override fun onClick(view: View) {
        super.onClick(view)
        manager.setScreenDefault(HiddenAppsPage(host))
    }

    /**
     * The index is sized to the feed count, and gets an adapter entry and a header first, then one
     * row per item, so three items give five entries. Items and section decorations come from the
     * same index, which keeps their positions aligned.
     */
    override fun openHiddenAppsList(): Boolean {
        val allItems = host.shareModel.widgetFeed.currentItems()
        val sections = SectionIndex(host, allItems.size)

        sections.addItem(AppListAdapter(host, 0))
        sections.addItem(HeaderConfig(host, R.string.header_gestures))

        for (hiddenApp in allItems) {
            sections.addItem(AppRow(host, 0, hiddenApp))
        }

        setSectionItems(sections.items)
        decorations = sections.sections
        return true
    }

    companion object {

        /**
         * The default screen is opened before it is replaced with the given item, and the event is
         * logged afterwards.
         */
        private fun hideApp(launcherComponent: LauncherComponent, item: AbstractLauncherItem) {
            launcherComponent.modelManager.openDefaultScreen()
            launcherComponent.modelManager.setScreenDefault(item)
            launcherComponent.eventLogger.logEvent("menu_open_hidden_apps")
        }

        fun hideAppsWithPrompt(launcherComponent: LauncherComponent) {
            val hiddenApps = launcherComponent.shareModel.widgetFeed.currentItems()
            if (hiddenApps.isEmpty()) {
                launcherComponent.dialogManager.show {
                    setHeaderRes(R.string.context_hide_app)
                    setTitle(R.string.message_hidden_apps)
                    // The sheet is captured so a dismiss callback can be attached, which means the
                    // hidden-apps page opens only after the dialog closes.
                    setPositiveButton(R.string.action_settings) { _ -> val sheet = this;
                        launcherComponent.billingFlow.hideAfter(8)
                        sheet.addCallback(object : ActionSheetDialog.ActionCallback {
                            override fun onDismissed() {
                                hideApp(launcherComponent, HiddenAppsPage(launcherComponent))
                            }
                        })
                    }
                    setNegativeButtonRes(R.string.label_cancel) { _ ->
                        launcherComponent.billingFlow.hideAfter(8)
                    }
                }
            } else {
                hideApp(launcherComponent, BlacklistCategory(launcherComponent))
                launcherComponent.billingFlow.hideAfter(8)
            }
        }
    }
}
