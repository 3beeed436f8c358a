/*
 * Shows one widget entry as a preference row: bind fills the preview image, the second text line,
 * and the title with its badge, while clearPreview empties all of them so a reused row keeps no
 * old content.
 */
package dralalio.launcher.widget

import kotlinx.coroutines.Job

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import app.launcher.IconTextPreference
import app.launcher.ItemModel

class WidgetItemView(
    component: LauncherComponent,
    item: ItemModel,
    group: ViewGroup
) : IconTextPreference(
    component, item,
    LayoutInflater.from(group.context).inflate(R.layout.wi_preference, group, false),
    false
) {
    /**
     * The preview property returns this same ImageView, so callers who write to it change what
     * bind and clearPreview set.
     */
    private val icon = itemView.findViewById<ImageView>(R.id.icon)
    private val contentTextView = itemView.findViewById<TextView>(R.id.text1)
    val preview: ImageView get() = icon
    /**
     * Reading job always yields null, and assigning it only hands the value to setLoadJob in the
     * base class.
     */
    var job: Job?
        get() = null
        @JvmName("assignJob") set(value) = setLoadJob(value)

    fun bind(
        title: CharSequence,
        widgetPreview: CharSequence,
        badge: Drawable?,
        previewDrawable: Drawable?
    ) {
        icon.setImageDrawable(previewDrawable)
        contentTextView.text = widgetPreview
        super.setTextAndIcon(title, badge)
    }

    fun clearPreview() {
        icon.setImageDrawable(null)
        contentTextView.text = ""
        super.updateTextAndIcon("", null)
    }
}
