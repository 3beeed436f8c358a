/*
 * A ListItem of kind NONE with a fixed id: every NoneItem equals every other, and hashCode comes
 * from that id.
 */
package dralalio.launcher.scrollbar

class NoneItem : ListItem(ItemKind.NONE) {

    private val typeId: Long = 0x600000000L
    override val label: CharSequence = "NONE"

    override val id: Long get() = typeId

    public override fun equals(other: Any?): Boolean  = when {
        this === other -> true
        else -> other is NoneItem
    }

    public override fun hashCode(): Int = id.hashCode()
}
