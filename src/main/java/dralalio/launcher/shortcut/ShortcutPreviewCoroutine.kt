/*
 * Fills an icon view and a label view with a preview of a widget being added. Loading runs on
 * Dispatchers.IO and tries three image sources in order. The class is itself a suspending function
 * taking a CoroutineScope, so it can serve as a coroutine body.
 */
package dralalio.launcher.shortcut

import android.appwidget.AppWidgetProviderInfo
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.util.LauncherShortcuts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.launcher.BitmapIconDrawable

class ShortcutPreviewCoroutine(
    private val activity: AddItemActivity,
    private val widgetInfo: AppWidgetProviderInfo,
    private val iconView: AppCompatImageView,
    private val labelView: TextView
) : suspend (CoroutineScope) -> Unit {

    // Resolves the preview drawable and label in the background, then shows them in the views
    override suspend fun invoke(scope: CoroutineScope) {
        // The block's Pair is split into image and label once the IO work finishes.
        val (previewImage, previewLabel) = withContext(Dispatchers.IO) {
            // First choice is the pin request's widget preview, rendered to a bitmap and wrapped.
            // A null at any step leaves preview null.
            var preview: Drawable? = LauncherShortcuts.getWidgetPreview(activity.getPinItemRequest())?.let { wrc ->
                LauncherShortcuts.renderWidgetPreview(
                    activity.appComponent,
                    activity,
                    wrc,
                    widgetInfo,
                    0
                )?.let { bitmap ->
                    BitmapIconDrawable(bitmap)
                }
            }

            if (preview == null) {
                // Load the preview image if possible
                preview = widgetInfo.loadPreviewImage(activity, 0)
            }

            // Last fallback is the provider's icon, with density 0 meaning default density. If
            // this is also null, the view is cleared.
            if (preview == null) {
                preview = widgetInfo.loadIcon(activity, 0)
            }

            Pair(preview, widgetInfo.loadLabel(activity.packageManager))
        }

        // withContext resumes on the caller's dispatcher, so the views are updated there; that
        // must be the main thread.
        iconView.setImageDrawable(previewImage)
        labelView.text = previewLabel
    }

}
