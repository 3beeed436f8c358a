/*
 * Builds the flat row list together with the scrollbar sections that point into it. addItem
 * inserts a VisibleTextItem row before each item whose scrollbar section differs from the previous
 * one, and records a Section at that item's row. addHeader records sections that have no row.
 * displaySections hides every section when the list is short.
 */
package dralalio.launcher.scrollbar

import dralalio.launcher.core.LauncherComponent
import app.launcher.BlacklistEntry
import app.launcher.VisibleTextItem
import app.launcher.logError

typealias SectionFactory = SectionIndex

class SectionIndex(private val factory: LauncherComponent, private val hsiItems: MutableList<BlacklistEntry>) {

    constructor(factory: LauncherComponent, numAppsHint: Int)
            : this(factory, ArrayList<BlacklistEntry>(numAppsHint + maxOf(SECTIONS_HINT, numAppsHint)))

    val items: List<BlacklistEntry> get() = hsiItems

    val sections = ArrayList<Section>(SECTIONS_HINT)

    private var lastSection: ListItem? = null

    fun addHeader(header: ListItem) {
        sections.add(Section(header, HEADER_INDEX))
    }

    fun addItem(item: BlacklistEntry) {
        val section = item.getScrollbarState()
        val lastSection = lastSection
        if (lastSection === null || lastSection != section) {
            // NoneItem sections never become lastSection, so they neither open a section nor break
            // the current run.
            if (section !is NoneItem) {
                this.lastSection = section
                // The VisibleTextItem row goes at the current size and the item right after it, so
                // the index points at the item; with 4 rows, for example, the label is row 4 and
                // the Section index is 5.
                val entry = Section(section, hsiItems.size + ITEMS_COMPENSATION)
                // Lookup is by item only, so a section that already appeared earlier is caught
                // here; the item is then logged and not added, while lastSection has already moved
                // to it.
                if (sections.contains(entry)) {
                    IllegalStateException(
                            "Section $section already added. hsi: $item, lastSection: ${this.lastSection}" +
                                    ", lastHsi: ${hsiItems.lastOrNull()}" +
                                    " SectionsSize: ${sections.size}, hsiListSize: ${hsiItems.size}").logError()
                    return
                }
                sections.add(entry)
                hsiItems.add(VisibleTextItem(factory, section))
            }
        }
        hsiItems.add(item)
    }

    val displaySections: List<Section>
        get() = if (hsiItems.size < 6 || sections.size < 3) emptyList<Section>() else sections

    companion object {
        private const val HEADER_INDEX = -1
        private const val ITEMS_COMPENSATION = 1
        private const val SECTIONS_HINT = 30
    }

    class Section(
        val item: ListItem,
        val index: Int
    ) {

        val isHeader: Boolean get() = index == HEADER_INDEX

        // Sections are identified by their item only, not by their position
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Section) return false
            return item == other.item
        }

        override fun hashCode() = item.hashCode()

        override fun toString() = "BAnuyQWOdvc7clsK(PgLp2BSyfQ=$item)"
    }
}
