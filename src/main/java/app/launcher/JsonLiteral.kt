/*
 * Holds a JSON primitive as the string form of its body plus a quoted flag. Equality and hashCode
 * combine both, so a quoted "1" and an unquoted 1 differ, and toString adds quotes and escaping
 * only when the flag is set.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.launcher

import kotlinx.serialization.json.internal.printQuoted

/**
 * A primitive Json value, i.e. a string literal or number.
 */
internal class JsonLiteral(body: Any, private val quoted: Boolean) : DescribedValue() {
    private val content: String = body.toString()

    override fun describe(): String {
        return this.content
    }

    fun isQuoted(): Boolean {
        return this.quoted
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass != other.javaClass) return false
        val literal = other as JsonLiteral
        return if (this.isQuoted() != literal.isQuoted()) false else this.describe() == literal.describe()
    }

    override fun hashCode(): Int {
        return this.isQuoted().hashCode() * 31 + this.describe().hashCode()
    }

    override fun toString(): String {
        return if (this.isQuoted()) {
            val builder = StringBuilder()
            // printQuoted comes from kotlinx.serialization internals and is used here through the
            // file's suppression of visibility errors.
            builder.printQuoted(this.describe())
            builder.toString()
        } else {
            this.describe()
        }
    }
}
