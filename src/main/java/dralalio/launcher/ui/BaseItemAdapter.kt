/*
 * An abstract adapter on BaseListAdapter that subclasses finish with their own holders and a
 * context; itemList reads the current list.
 */
package dralalio.launcher.ui

import android.content.Context
import android.view.View
import app.launcher.BaseListAdapter
import app.launcher.ItemDiffer

/** A [BaseListAdapter] whose holders are bound to it (the calendar sheet's). */
abstract class BaseItemAdapter<T : ItemDiffer.Diffable<T>>(type: Class<T>) : BaseListAdapter<T>(type) {
    /**
     * A getter, so each read asks currentList() again rather than keeping one list.
     */
    val itemList get() = currentList()

    abstract inner class ViewHolder<I : T>(view: View) : BaseListAdapter<T>.ViewHolder<I>(view)

    abstract override fun createViewHolder(itemView: View, viewType: Int): ViewHolder<out T>

    protected fun <I> setOnItemClick(holder: BaseHolder<I>, view: View, action: (View, I) -> Unit) = onClick(holder, view, action)

    abstract fun getContext(): Context
}
