package app.launcher

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/** A [GestureDetector] that can be switched off: while disabled it takes no touches. */
class TapGestureDetector(context: Context, listener: OnGestureListener) : GestureDetector(context, listener) {
    var isEnabled = true

    override fun onTouchEvent(ev: MotionEvent): Boolean = isEnabled && super.onTouchEvent(ev)
}
