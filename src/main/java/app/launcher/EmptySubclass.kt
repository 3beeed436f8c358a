/*
 * Open subclass of LauncherPlaceholder that adds no members or behaviour.
 */
package app.launcher

internal open class EmptySubclass : LauncherPlaceholder()
