/*
 * Open subclass of ScreenBase that adds no members of its own.
 */
package app.launcher

open class DefaultScreen : ScreenBase()
