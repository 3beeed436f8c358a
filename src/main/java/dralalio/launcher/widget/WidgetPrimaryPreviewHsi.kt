/*
 * Builds one list row for an application's widget providers, sorted by WidgetAreaComparator, with
 * the first sorted provider as the one that is previewed. A click passes that provider to the
 * widget controller when it is the only one, or opens a WidgetGroup over all of them. Binding
 * sizes the preview from the provider's minimum size, then loads the texts and drawables on the IO
 * dispatcher and binds them only while the job is active and the holder is still reachable.
 */
package dralalio.launcher.widget

import app.launcher.ItemAdapter
import android.appwidget.AppWidgetProviderInfo
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.view.View
import app.launcher.BlacklistEntry
import app.launcher.LabelFormatter
import app.launcher.ProfileStore
import app.launcher.logError
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.scrollbar.ListItem
import dralalio.launcher.util.ViewUtil
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetPrimaryPreviewHsi(ug: LauncherComponent, private val model: PrimaryWidgetPreviewScreen,
                              private val appInfo: ApplicationInfo,
                              list: List<AppWidgetProviderInfo>,
                              private val icon: IconBitmapFactory
) : BlacklistEntry(ug, 17), app.launcher.ClickableItem {

    private val label = appInfo.loadLabel(model.packageManager)
    val title = LabelFormatter.format(model.previewLoader, label)
    private val scrollbar = AlphabetSection(title)
    private val providers = list.sortedWith(WidgetAreaComparator)
    /**
     * The list must not be empty, or first() throws when the row is built.
     */
    private val providerInfo = providers.first()

    override fun getScrollbarState(): ListItem = scrollbar

    override fun onClick(vs: ItemAdapter.BaseViewHolder, view: View) {
        if (providers.size == 1) {
            launcher.widgetController.onClick(providerInfo, model.previewItem)
        }
        else {
            val w = WidgetGroup(launcher, model.previewItem, providers)
            ProfileStore.setScreenDefault(launcher.modelManager, w)
        }
    }

    override fun onBindViewHolderInternal(vs: ItemAdapter.BaseViewHolder) {
        require(vs is WidgetItemView)
        val we = launcher.favoritesLayout
        val f = providerInfo.minHeight * we.scale
        // The width is floored at 1 so a zero minWidth cannot divide by zero; e.g. minHeight 200,
        // minWidth 100, scale 1 gives f=200, f1=2, height 200*0.25*2=100 before clamping.
        val f1 = f / max(providerInfo.minWidth * we.scale, 1f)
        val lse = vs
        // Preview height grows with the widget's height-to-width ratio
        ViewUtil.setViewHeight(lse.preview, (f * 0.25 * max(1f, f1)).toInt().coerceIn(model.minHeightPx, model.maxHeightPx))
        // A weak reference lets a recycled holder be collected while loading is still running.
        val weakHolder = WeakReference<WidgetItemView>(vs)
        // Cleared first so the holder does not show the previous row's content while loading.
        lse.clearPreview()
        lse.job = launcher.launch {
            val r = withContext(Dispatchers.IO) {
                val quantityString = context.resources.getQuantityString(R.plurals.widgets_and_shortcuts_count, providers.size, providers.size)
                var drawable: Drawable? = null
                try {
                    // Falls back to the provider icon when no preview image exists; if loading
                    // throws, the error is logged and the preview stays null.
                    drawable = providerInfo.loadPreviewImage(context, 0) ?: providerInfo.loadIcon(context, 0)
                }
                catch (e: Exception) {
                    e.logError()
                }
                // The badged app icon must be non-null or the load fails here.
                PreviewData(label, quantityString, drawable, icon.badgeDrawable(appInfo.loadIcon(model.packageManager), null)!!)
            }
            // A cancelled job skips binding, so stale results never reach a reused holder.
            if (isActive) {
                weakHolder.get()?.let {
                   it.bind(r.label, r.quantityText, r.icon, r.preview)
                }
            }
        }
    }

    private class PreviewData(
            val label: CharSequence,
            val quantityText: CharSequence,
            val preview: Drawable?,
            val icon: Drawable
    )

    companion object
}
