package app.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.util.SwitchCaseException

/** A list adapter over [SortedItems]: each item's [SortedItems.Diffable.stableId] is the layout that shows it. */
abstract class BaseListAdapter<T : SortedItems.Diffable<T>>(type: Class<T>, items: Collection<T> = emptyList()) :
    RecyclerView.Adapter<BaseListAdapter.BaseHolder<out T>>() {

    abstract class BaseHolder<Item>(view: View) : RecyclerView.ViewHolder(view) {
        internal var item: Any? = null

        abstract fun bind(item: Item)
    }

    /** A holder bound to this adapter (its inner holders reach the adapter's members). */
    abstract inner class ViewHolder<I : T>(view: View) : BaseHolder<I>(view)

    private val items = SortedItems(type, this).also { it.replaceAll(items) }

    fun currentList(): SortedItems<T> = items

    /** The items, in the form that the pro page hands its list to: [SortedItems.submitList]. */
    fun getDiffer(): SortedItems<T> = items

    /** The holder of an inflated [view]; the adapters override this or [onCreateViewHolder] with a view. */
    open fun createViewHolder(view: View, viewType: Int): BaseHolder<out T> = throw SwitchCaseException(viewType)

    open fun onCreateViewHolder(view: View, viewType: Int): BaseHolder<out T> = createViewHolder(view, viewType)

    /** Calls [action] with the holder's item when [view] is tapped. */
    @Suppress("UNCHECKED_CAST")
    protected fun <Item> onClick(holder: BaseHolder<Item>, view: View, action: (View, Item) -> Unit) {
        view.setOnClickListener { v -> holder.item?.let { action(v, it as Item) } }
    }

    /** [onClick] with the item first, as the pro page's holders call it. */
    protected fun <Item> setOnItemClickListener(holder: BaseHolder<Item>, view: View, action: (Item, View) -> Unit) =
        onClick(holder, view) { v, item -> action(item, v) }

    /** Calls [action] with the holder's item when [view] is long-pressed; it tells whether it took the press. */
    @Suppress("UNCHECKED_CAST")
    protected fun <Item> onLongClick(holder: BaseHolder<Item>, view: View, action: (View, Item) -> Boolean) {
        view.setOnLongClickListener { v -> holder.item?.let { action(v, it as Item) } ?: false }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].stableId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder<out T> =
        onCreateViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false), viewType)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseHolder<out T>, position: Int) {
        val item = items[position]
        holder.item = item
        (holder as BaseHolder<T>).bind(item)
    }
}
