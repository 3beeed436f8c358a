/*
 * Callback interface with one completion hook taking no arguments.
 */
package dralalio.launcher.core

interface DoneCallback {
    fun onDone()
}
