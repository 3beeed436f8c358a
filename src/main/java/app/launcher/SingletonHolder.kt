/*
 * Declares an empty Kotlin object with a single shared instance.
 */
package app.launcher

object SingletonHolder
