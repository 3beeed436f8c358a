package app.launcher

import java.text.Collator

/** Compares labels in the order of the device's language. */
object StringComparisons {
    private val collator: Collator = Collator.getInstance()

    fun compareValues(left: String, right: String): Int = collator.compare(left, right)
}
