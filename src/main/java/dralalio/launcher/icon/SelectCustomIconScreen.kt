package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import app.launcher.FabImage
import app.launcher.ItemInfo
import app.launcher.AbstractLauncherItem
import app.launcher.ItemFlags
import app.launcher.BlacklistEntry
import app.launcher.PageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    component: LauncherComponent,
    val iconSource: IconPack,
    private val iconItem: ItemInfo,
) : AbstractLauncherItem(component, PageType.CUSTOM_ICON), IconSource {

    private val drawableCache = LruCache<Int, Drawable>(100)
    private var loading = false
    var groups: List<IconGroup> = emptyList()
        private set

    private val loadingState = component.getAppConfig().isLoadingFlow()
    private val iconStore = component.getIconPackLoader().getIconStore()

    override val emptyState = ItemFlags(
        context.getString(
            R.string.not_found_with_name,
            context.getText(R.string.not_found_sortable_item_message),
            iconItem.titleSortComparator
        )
    )

    override fun isBusy(): Boolean = loading

    override fun handleSelection(): Boolean {
        if (super.handleSelection()) {
            launcher.getScrollBar().row(
                iconItem,
                getWallpaperManager().titleSortComparator
            )
            return true
        }
        return false
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        if (groups.isNotEmpty()) return

        val existingGroups = launcher.getIconPackLoader().getGroups(iconSource)
        if (existingGroups != null) {
            groups = existingGroups

            // Groups are already known: show the icons of the first one.
            val allGroup = groups.firstOrNull()
            val items = allGroup?.getIcons()
            val viewModels =
                if (allGroup != null && items != null) {
                    items.mapTo(ArrayList<BlacklistEntry>()) { icon -> CustomIconViewHolder(launcher, this, icon) }
                } else {
                    ArrayList<BlacklistEntry>(0)
                }

            setHsiList(viewModels)
            return
        }

        launcher.getLoadingIndicator().setBusy(true)

        setHsiList(ArrayList())

        val allIconInfoList = mutableListOf<IconInfo>()

        iconSource.loadIconList().collect { iconListResult ->
            if (iconListResult is IconPack.IconListResult.Categories) {
                // Put a group with every loaded icon in front of the pack's own groups.
                groups = iconListResult.getCategories().apply {
                    add(0, IconGroup("All", allIconInfoList))
                }
            } else if (iconListResult is IconPack.IconListResult.Items) {
                allIconInfoList.addAll(iconListResult.getItems())

                getItemList().addAll(iconListResult.getItems().map { icon ->
                    CustomIconViewHolder(launcher, this, icon)
                })
                notifyItemsChanged()
            }
        }

        if (groups.isNotEmpty()) {
            launcher.getIconPackLoader().attachGroups(iconSource, groups)
        }

        launcher.getLoadingIndicator().setBusy(false)
    }

    override fun getCachedIcon(resId: Int): Drawable? = drawableCache[resId]

    override suspend fun loadDrawable(resId: Int): Drawable? {
        val drawable = withContext(Dispatchers.IO) {
            val customDrawable = iconSource.getDrawable(resId)
            iconStore.badgeDrawable(
                original = customDrawable,
                badgeTarget = launcher.textEditor.getBadgeTarget(),
                tempLegacyIcon = false,
            )
        }
        if (drawable != null) drawableCache.put(resId, drawable)
        return drawable
    }

    override fun setCustomIcon(info: IconInfo) {
        launcher.launch {
            withContext(Dispatchers.IO) {
                iconSource.getDrawable(info.getResourceId())
            }?.also { drawable ->
                launcher.getCustomIconManager().addEntry(
                    item = iconItem,
                    iconEntry = IconEntry(info, drawable)
                )
            }
        }
        handleSelection()
    }

    override fun onResume() {
        super.onResume()
        loadingState.value = true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false

        if (iconSource != other.iconSource) return false
        if (iconItem != other.iconItem) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + iconSource.hashCode()
        result = 31 * result + iconItem.hashCode()
        return result
    }

    override fun onPause() {
        super.onPause()
        loadingState.value = false
    }

    override fun createActionBarConfig(): FabImage {
        return FabImage(context, R.drawable.custom_icon_blue)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        postGroupsUpdate()
    }

    private fun postGroupsUpdate() {
        if (groups.isEmpty()) return

        launcher.modelManager.enqueue(
            task = CustomIconSearch(launcher, this), force = false
        )
    }

    override fun onAppsChanged(
        added: List<ItemInfo>,
        updated: List<ItemInfo>,
        removed: List<ItemInfo>,
    ) {}
}
