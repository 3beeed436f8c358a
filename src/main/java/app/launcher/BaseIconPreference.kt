package app.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.view.Gravity
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Job

/**
 * A row holder with an icon that loads off the main thread: the icon shows once the load ends;
 * a load still running when the holder is bound again is cancelled.
 */
open class BaseIconPreference(
    component: LauncherComponent,
    listener: ItemInfo2,
    val view: View,
    bindClick: Boolean = true,
    bindLongClick: Boolean = true,
    center: Boolean = false
) : ItemAdapter.BaseViewHolder(component, listener, view, false) {
    val iconImageView: ImageView? = view.findViewById(R.id.header_image)
    val headerTextView: TextView = view.findViewById(R.id.header_name)
    private var loadJob: Job? = null

    init {
        if (center) headerTextView.gravity = Gravity.CENTER
        if (bindClick) listener.bindClickListener(this, view)
        if (bindLongClick) listener.bindLongClickListener(this, view)
    }

    /** Shows [icon] at once, as an icon that is already loaded. */
    fun setImage(icon: Drawable?) {
        setLoadJob(null)
        setIcon(icon)
    }

    fun replaceIcon(icon: Drawable?) = setImage(icon)

    /** Shows [icon] when there is one; false when there is none. */
    fun replaceIconIfValid(icon: Drawable?): Boolean {
        if (icon == null) return false
        setImage(icon)
        return true
    }

    open val titleView: TextView get() = headerTextView
    val iconView: ImageView get() = iconImageView!!

    fun setJob(job: Job?) = setLoadJob(job)

    fun setLoadJob(job: Job?) {
        loadJob?.cancel()
        loadJob = job
    }

    /** Shows [icon] at the end of its load. */
    fun setLoadedImage(icon: Drawable?) {
        loadJob = null
        setIcon(icon)
    }

    fun setIcon(icon: Drawable?) {
        iconImageView?.setImageDrawable(icon)
    }
}
