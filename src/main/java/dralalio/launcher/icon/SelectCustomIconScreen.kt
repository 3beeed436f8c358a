/*
 * A launcher page that lists one icon pack's icons so the user can pick a custom icon for one
 * item. On its first update it reuses groups cached by the icon manager; otherwise it collects the
 * pack's icon-list flow, growing the page as items arrive, builds groups with an "All" group in
 * front, and caches them. Drawables are read on the IO dispatcher, and badged ones are kept in a
 * 100-entry cache that getDrawable reads. Picking an icon hands the pack's drawable and the item
 * to SetCustomIconCoroutine, and register builds the search once groups exist.
 */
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

    /**
     * Keyed by resource id and filled only by loadIcon, so getDrawable returns null for ids not
     * yet loaded or already evicted.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)
    /**
     * True only while the flow is being collected on a cache miss; isBusy reports it.
     */
    private var loading = false
    /** The search over this pack's icons, once its groups are known. */
    var searchScreen: CustomIconSearch? = null
    var groups: List<IconGroup> = emptyList()
        private set

    /**
     * Set true by attach and false by detach.
     */
    private val loadingState = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val iconStore = component.iconManager.createIconAdapter()

    override val flags = ItemFlags(
        context.getString(
            R.string.not_found_with_name,
            context.getText(R.string.not_found_sortable_item_message),
            iconItem.getDisplayName()
        )
    )

    fun isBusy(): Boolean = loading

    fun handleSelection(): Boolean {
        if (canBeRemoved()) {
            return true
        }
        return false
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Non-empty groups mean a load already finished, so repeat calls do nothing; if the pack
        // sent no categories, each call loads again.
        if (groups.isNotEmpty()) return

        val existingGroups = launcher.iconManager.getCachedIcons(iconSource)
        if (existingGroups != null) {
            groups = existingGroups

            // Groups are already known: show the icons of the first one.
            val allGroup = groups.firstOrNull()
            val items = allGroup?.icons
            val viewModels =
                if (allGroup != null && items != null) {
                    // When the groups were built here, the first one is "All", so every icon is
                    // shown.
                    items.mapTo(ArrayList<BlacklistEntry>()) { icon -> CustomIconViewHolder(launcher, this, icon) }
                } else {
                    ArrayList<BlacklistEntry>(0)
                }

            updateItems(viewModels)
            return
        }

        loading = true

        // Clears the page before the icons stream in.
        updateItems(ArrayList())

        // Shared by reference with the "All" group, so items that arrive after the categories
        // still show up in it.
        val allIconInfoList = mutableListOf<IconInfo>()

        iconSource.loadIconList().collect { iconListResult ->
            if (iconListResult is IconPack.IconListResult.Categories) {
                // Put a group with every loaded icon in front of the pack's own groups.
                groups = iconListResult.getCategories().apply {
                    // For example, categories [A, B] become [All, A, B].
                    add(0, IconGroup("All", allIconInfoList))
                }
            } else if (iconListResult is IconPack.IconListResult.Items) {
                allIconInfoList.addAll(iconListResult.getItems())

                // itemList keeps growing, and updateItems gets the whole list on each batch.
                itemList.addAll(iconListResult.getItems().map { icon ->
                    CustomIconViewHolder(launcher, this, icon)
                })
                updateItems(itemList)
            }
        }

        // Groups are cached only when categories arrived.
        if (groups.isNotEmpty()) {
            launcher.iconManager.setCachedIcons(iconSource, groups)
        }

        loading = false
    }

    override fun getDrawable(resourceId: Int): Drawable? = drawableCache[resourceId]

    override suspend fun loadIcon(resId: Int): Drawable? {
        // The pack read and the badging both run off the main thread, with no user handle and no
        // shadow.
        val drawable = withContext(Dispatchers.IO) {
            val customDrawable = iconSource.getDrawable(resId)
            iconStore.badgeDrawable(
                icon = customDrawable,
                userHandle = null,
                withShadow = false,
            )
        }
        if (drawable != null) drawableCache.put(resId, drawable)
        return drawable
    }

    override fun attachInfo(info: IconInfo) {
        // This drawable is unbadged; a null result launches nothing.
        launcher.launch {
            withContext(Dispatchers.IO) {
                iconSource.getDrawable(info.resourceId)
            }?.also { drawable ->
                launcher.launch(
                    block = SetCustomIconCoroutine(launcher.getIconPackChooser(), IconEntry(info, drawable), iconItem)
                )
            }
        }
        // Runs at once, before the launched coroutine finishes.
        handleSelection()
    }

    override fun attach() {
        super.attach()
        loadingState.value = true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        // Equality needs the superclass state, the pack and the item to match.
        if (!super.equals(other)) return false

        if (iconSource != other.iconSource) return false
        if (iconItem != other.iconItem) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same fields as equals, so equal screens hash alike.
        var result = super.hashCode()
        result = 31 * result + iconSource.hashCode()
        result = 31 * result + iconItem.hashCode()
        return result
    }

    override fun detach() {
        super.detach()
        loadingState.value = false
    }

    override val settings: FabImage
        get() {
        return FabImage(context, R.drawable.custom_icon_blue)
    }

    override fun register() {
        super.register()
        postGroupsUpdate()
    }

    private fun postGroupsUpdate() {
        // Without groups there is nothing to search, so searchScreen stays null until a later
        // register.
        if (groups.isEmpty()) return

        searchScreen = CustomIconSearch(launcher, this)
    }

    fun onAppsChanged(
        added: List<ItemInfo>,
        updated: List<ItemInfo>,
        removed: List<ItemInfo>,
    ) {}
}
