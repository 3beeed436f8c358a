/*
 * A clickable list entry for one AppWidgetProviderInfo inside a PreviewEntry host. Clicking it
 * passes the provider and the host's previewId to the launcher's widget actions. Binding first
 * sizes the icon view from the provider's minimum size scaled by the favorites layout. If
 * setTextAndIconValid then returns true, binding stops. Otherwise a coroutine on the launcher
 * loads the label and image on the IO dispatcher and hands the job to the holder.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.view.View

import app.launcher.IconTextPreference
import app.launcher.ItemAdapter
import app.launcher.BlacklistEntry
import app.launcher.clamp
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ViewUtil

import java.lang.ref.WeakReference

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias WidgetSecondaryPreview = WidgetSecondaryPreviewHsi

class WidgetSecondaryPreviewHsi(
    launcherComponent: LauncherComponent,
    private val host: PreviewEntry,
    private val providerInfo: AppWidgetProviderInfo,
) : BlacklistEntry(launcherComponent, 16), app.launcher.ClickableItem {

    override fun onClick(holder: ItemAdapter.BaseViewHolder, view: View) {
        // The host supplies the preview id, so the same provider can be reported for different
        // previews.
        launcher.widgetActions.onWidgetClicked(providerInfo, host.previewId)
    }

    override fun onBindViewHolderInternal(holder: ItemAdapter.BaseViewHolder) {
        require(holder is IconTextPreference)
        val favoritesLayout = launcher.favoritesLayout
        val cellSpan = providerInfo.minHeight * favoritesLayout.scale
        // The max with 1 keeps the divisor at least 1 when minWidth is 0.
        val ratio = cellSpan / max(providerInfo.minWidth * favoritesLayout.scale, 1f)
        // With minHeight 100, minWidth 50 and scale 1.5, cellSpan is 150 and ratio is 2, so the
        // height is 150; a wide widget has ratio below 1 and gets half of cellSpan. The result is
        // then clamped by the host's itemWidth and itemHeight.
        ViewUtil.setViewHeight(holder.iconView, clamp((cellSpan * .5 * max(1f, ratio)).toInt(), host.itemWidth, host.itemHeight))

        if (holder.setTextAndIconValid("", null))
            return

        // Label and preview are loaded off the main thread; the holder may be recycled meanwhile
        val holderRef = WeakReference(holder)
        val loadJob = launcher.launch {
            val (label, preview) = withContext(Dispatchers.IO) {
                // The label gets the profile badge for providerInfo.profile. When there is no
                // preview image, the provider's icon is used.
                context.packageManager.getUserBadgedLabel(providerInfo.loadLabel(context.packageManager), providerInfo.profile) to
                        (providerInfo.loadPreviewImage(context, 0) ?: providerInfo.loadIcon(context, 0))
            }
            // A cancelled job skips the update, and a holder already collected by the garbage
            // collector is skipped through the weak reference.
            if (isActive) {
                holderRef.get()?.setTextAndIcon(label, preview)
            }
        }
        holder.setLoadJob(loadJob)
    }

    companion object
}
