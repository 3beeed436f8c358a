/*
 * Wraps one element in a read-only single-element set, callable statically from Java.
 */
package app.launcher

internal object Singletons {

  @JvmStatic
  fun <T> singleton(element: T): Set<T> {
    return setOf(element)
  }
}
