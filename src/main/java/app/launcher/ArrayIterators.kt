/*
 * Top-level function that wraps an array in an ArrayIterator.
 */
@file:JvmName("ArrayIterators")

package app.launcher

fun <T> iterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
