package app.launcher

import java.util.concurrent.atomic.AtomicLong

/** Ids for list rows that stand for no stored item; they start above the ids that encode an item's type. */
object IdGenerator {
    private val next = AtomicLong(1L shl 48)

    fun nextId(): Long = next.incrementAndGet()
}
