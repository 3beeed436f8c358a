package dralalio.launcher.scrollbar

/** A section of the app list as the alphabet scrollbar shows it: a letter, an icon, or none. */
abstract class ListItem(val kind: ItemKind) : Comparable<ListItem> {
    abstract val id: Long

    open val label: CharSequence get() = ""

    open val text: CharSequence get() = label

    /** Sections sort by kind first; items of one kind compare further in their subclasses. */
    override fun compareTo(other: ListItem): Int = kind.compareTo(other.kind)

    override fun toString() = "$kind($label)"

    companion object {
        /** The section of items that file under no section. */
        val sharedInstance: ListItem = NoneItem()
    }
}
