/*
 * Adapts a resizable widget cell to ListItem, with title, icon, pinned state and badge supplied by
 * property delegates over the cell and preview read straight from it.
 */
package app.launcher

import android.graphics.drawable.Drawable
import dralalio.launcher.widget.ResizableWidgetCell

class ItemInfoListItem(
    val host: ItemInfo,
    val item: ResizableWidgetCell,
) : ListItem {
    override val title by DetailsLabelProperty(item)

    override val icon by CachedIconProperty(item)

    override val isPinned by EnabledProperty(item)

    override val badge by CachedIconLoadedProperty(item)

    override val preview: Drawable
        get() = item.preview
}
