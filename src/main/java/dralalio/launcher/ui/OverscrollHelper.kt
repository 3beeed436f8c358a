package dralalio.launcher.ui

/**
 * Passes the scroll that the home list's layout manager could not use (past its top or bottom) to
 * the rubber-band frame, and tells the [OverscrollListener] where the list was pulled.
 */
class OverscrollHelper(private val layout: RubberBandLayout) {
    private var listener: OverscrollListener? = null

    interface OverscrollListener {
        fun onOverscrollChanged(isTop: Boolean)

        fun onOverscrollEnd()
    }

    fun setOverscrollListener(listener: OverscrollListener?) {
        this.listener = listener
    }

    /** [overscroll] pixels of a drag that the list could not scroll; negative past the top. */
    fun onOverscroll(overscroll: Int) {
        if (overscroll == 0) return
        layout.setOverscroll(overscroll)
        listener?.onOverscrollChanged(overscroll < 0)
    }

    fun onOverscrollEnd() {
        listener?.onOverscrollEnd()
    }
}
