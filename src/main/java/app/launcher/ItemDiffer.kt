/*
 * Maps the sheet's names onto SortedItems.Diffable: isItemTheSame answers areContentsTheSame,
 * isContentTheSame answers hasSameContent, and the layout resource serves as stableId.
 */
package app.launcher

/** The calendar sheet's names for a sorted list's items ([SortedItems.Diffable]). */
object ItemDiffer {
    interface Diffable<T> : SortedItems.Diffable<T> {
        fun isItemTheSame(other: T): Boolean

        fun isContentTheSame(other: T): Boolean

        fun getLayoutRes(): Int

        override val stableId: Int get() = getLayoutRes()

        override fun areContentsTheSame(other: T) = isItemTheSame(other)

        override fun hasSameContent(other: T) = isContentTheSame(other)
    }
}

fun <T : SortedItems.Diffable<T>> SortedItems<T>.setAll(items: Collection<T>) = replaceAll(items)
