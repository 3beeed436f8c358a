/*
 * Pairs a value of any type with an integer index, with data-class equality, copying and
 * destructuring.
 */
package app.launcher

data class IndexedValue<T>(val index: Int, val value: T)
