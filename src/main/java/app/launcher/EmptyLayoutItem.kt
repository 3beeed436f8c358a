/*
 * Declares an open BaseItem subclass that adds nothing of its own.
 */
package app.launcher

internal open class EmptyLayoutItem : BaseItem()
