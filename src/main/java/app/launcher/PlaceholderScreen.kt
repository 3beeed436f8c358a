/*
 * Declares an empty internal launcher item type with no members.
 */
package app.launcher

internal class PlaceholderScreen : AbstractLauncherItem()
