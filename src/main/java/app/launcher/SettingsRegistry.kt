/*
 * Declares a singleton object that has no members.
 */
package app.launcher

object SettingsRegistry
