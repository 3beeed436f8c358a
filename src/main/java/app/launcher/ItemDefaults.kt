package app.launcher

/**
 * Ids of list rows that stand for no stored item. A letter's header and a hint's row keep theirs
 * from one build of the list to the next, so that the list animates only what changed; other rows
 * get a new id each ([IdGenerator], above these ranges).
 */
object ItemDefaults {
    object letterIds {
        fun idOf(letter: Char): Long = (1L shl 40) + letter.code
    }

    object ID {
        val id: Long get() = IdGenerator.nextId()
    }

    fun defaultState(): Long = IdGenerator.nextId()

    fun defaultIcon(choice: Choice): Long = (2L shl 40) + choice.ordinal

    fun subtitle(item: ItemInfo): CharSequence = item.getSubtitle()
}
