/*
 * Declares an EmptyLayoutItem subclass that adds no members of its own.
 */
package app.launcher

internal class EmptyPlaceholder : EmptyLayoutItem()
