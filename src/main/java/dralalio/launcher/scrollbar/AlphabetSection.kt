/*
 * A list item for one alphabet letter, taken as the first letter of the given text, that orders,
 * compares and hashes by that letter once the base ListItem checks are done.
 */
package dralalio.launcher.scrollbar

import app.launcher.ItemDefaults
import app.launcher.TextSearchUtils

class AlphabetSection(s: CharSequence)
    : ListItem(ItemKind.ALPHABET) {

    private val letter = TextSearchUtils.firstLetter(s) ?: 0.toChar()

    override val label = letter.toString()

    override val text: CharSequence get() = label

    override val id: Long
        get() = ItemDefaults.letterIds.idOf(letter)

    override fun compareTo(other: ListItem): Int {
        val result = super.compareTo(other)
        if (result != 0) return result
        // Reached only when the base comparison ties; if other is not an AlphabetSection, require
        // throws IllegalArgumentException.
        require(other is AlphabetSection)
        return letter.compareTo(other.letter)
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is AlphabetSection) return false
        return letter == o.letter
    }

    override fun hashCode() = super.hashCode() * 31 + letter.code
}
