package app.launcher

import dralalio.launcher.core.DoneCallback

/** Hears the launcher come on screen ([onStart], with the time, and at each tick) and leave it ([onDone]). */
interface ActivityCallback : ScrollbarCallback, DoneCallback {
    fun onStart(sequence: Long)

    override fun setTimeout(milliseconds: Long) = onStart(milliseconds)

    override fun onStop() = onDone()
}
