/*
 * Declares an open, module-internal subclass of PlaceholderBase that adds no members.
 */
package app.launcher

internal open class LauncherPlaceholder : PlaceholderBase()
