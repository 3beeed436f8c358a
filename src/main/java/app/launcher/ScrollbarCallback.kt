package app.launcher

/**
 * Listens, through [ListenerRegistry], to the launcher's clock and lifecycle:
 * [setTimeout] at each tick with the current time, [onStop] when the launcher leaves the screen.
 */
interface ScrollbarCallback {
    fun setTimeout(milliseconds: Long) {}

    fun onStop() {}

    /** The launcher is back on the screen. */
    fun onResume() {}

    /** A newer version of the launcher is needed ([UpdateChecker]). */
    fun onUpdateAvailable() {}

    /** A scroll in progress is to stop. */
    fun onCancel() {}

    fun onIdChanged(id: Long) {}
}
