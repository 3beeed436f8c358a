/*
 * Callback that AppEnvironment.fetch() invokes after new remote config values are activated.
 */
package dralalio.launcher.savesystem

interface OnConfigUpdatedListener {
    fun onConfigUpdated()
}
