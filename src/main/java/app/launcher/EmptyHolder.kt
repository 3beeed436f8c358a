/*
 * Wraps one nullable value and prints it as Empty[value].
 */
package app.launcher

private class EmptyHolder(@JvmField val value: Any?) {
    override fun toString() = "Empty[$value]"
}
