/*
 * Binds one icon-pack resource to a list row. The row shows a spaced-out resource name and the
 * icon, taken from the source's cache when possible and otherwise loaded in a coroutine. A tap on
 * the row gives the icon's info back to the source.
 */
package dralalio.launcher.icon

import android.view.View
import app.launcher.ItemAdapter.BaseViewHolder
import app.launcher.BaseIconPreference
import app.launcher.BlacklistEntry
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.StringCaseFormatter
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconViewHolder(ug: LauncherComponent, private val iconSource: IconSource, iconInfo: IconInfo)
    : BlacklistEntry(ug, 15) {

    val iconInfo = iconInfo

    override fun handleTap(holder: BaseViewHolder, preference: View): Boolean {
        iconSource.attachInfo(iconInfo)
        // Returning true reports the tap as handled.
        return true
    }

    override fun bindHolder(holder: BaseViewHolder) {
        // Any other holder type fails with IllegalArgumentException.
        val h = holder as? BaseIconPreference ?: throw IllegalArgumentException("Failed requirement.")
        val cachedDrawable = iconSource.getDrawable(iconInfo.resourceId)

        h.headerTextView.text = label
        // When replaceIconIfValid returns true, the cached drawable is used and no load is
        // started.
        if(h.replaceIconIfValid(cachedDrawable))
            return

        // Load the icon asynchronously; the holder may be recycled before it finishes
        val weakRef = WeakReference(holder)
        h.setLoadJob(launcher.launch {
            val drawable = iconSource.loadIcon(iconInfo.resourceId)
            // The isActive check skips setting the icon if the coroutine was cancelled while it
            // was loading.
            if (drawable != null && isActive) {
                (weakRef.get() as BaseIconPreference?)?.setIcon(drawable)
            }
        })
    }

    /**
     * The label is formatted once, on first use, from the resource name.
     */
    private val label by LauncherShortcuts.lazy {
        StringCaseFormatter.spaceWords(iconInfo.resourceName, false)
    }
}
