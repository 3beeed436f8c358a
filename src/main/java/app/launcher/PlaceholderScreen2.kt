/*
 * Declares an open ScreenContainer subclass that adds no members of its own, so other classes can
 * extend it.
 */
package app.launcher

open class PlaceholderScreen2 : ScreenContainer()
