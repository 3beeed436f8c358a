package app.launcher

/** Equality of two values that may be null. */
object ObjectEquality {
    fun isEqual(a: Any?, b: Any?): Boolean = a == b
}
