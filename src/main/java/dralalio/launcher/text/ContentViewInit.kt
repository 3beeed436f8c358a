package dralalio.launcher.text

import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.TextView

import app.launcher.awaitAnimatorEnd

import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ContentViewInit(private val builder: FontManager.FontDialogBuilder) :
  (ActionSheetDialog, View) -> Unit {
  override fun invoke(dialog: ActionSheetDialog, view: View) {
    val textView = view.findViewById<TextView>(R.id.font_dialog_textview)

    val interpolator = ViewAnimations.getTypewriterInterpolator()
    textView.setTypeface(builder.fontManager.getRegularTypefaceFor())
    // Hidden until the first fadeIn, so the empty text never flashes.
    textView.setAlpha(0f)

    dialog.coroutineScope.launch {
      val names = mutableListOf<String>()
      // The list always starts with this resource string, so it is never empty and `i %
      // names.size` cannot divide by zero even when no apps load.
      names.add(dialog.controller.getString(R.string.google_font_list))

      // Load the app list.
      val task =
        withContext(Dispatchers.IO) { builder.launcher.ratingPrompt.getSortedItems() }

      for (app in task) {
        names.add(app.getItemId())
      }

      var i = 0
      // Runs until dialog.coroutineScope is cancelled; each delay() is a cancellation point.
      while (true) {
        // Wait 0.6 seconds before beginning the animation.
        delay(600L)

        // Begin text fade-in with a 300-millisecond animation.
        ViewAnimations.fadeIn(textView, 300L)

        // Select a string from the list of options. Rotate through the list repeatedly
        // to loop forever.
        val toAnimate = names[i % names.size]

        // Animate the text one character at a time; frame delays follow the
        // typewriter interpolator.
        for (frame in 0..toAnimate.length) {
          // Time each animation frame using the typewriter interpolator.
          val interpFrame = frame.toFloat() / toAnimate.length.toFloat()
          // Each frame waits 60 ms scaled by the interpolator. For a 10-character string, frame 5
          // gives 0.5, so the delay is 60 * getInterpolation(0.5) ms.
          val interpDelay = (60 * interpolator.getInterpolation(interpFrame)).toLong()

          // Sleep for interpDelay milliseconds.
          delay(interpDelay)

          // Show the first `frame` characters of the animated string.
          var newText = toAnimate.substring(0, frame)

          // Add a trailing "l" on every frame but the last.
          if (frame != toAnimate.length) {
            newText += "l"
          }
          textView.setText(newText)
        }

        i++

        // Keep the full string on display for 1.2 seconds.
        delay(1200L)

        // Begin text fade-out.
        val textFadeOut: ViewPropertyAnimator? = ViewAnimations.fadeOut(textView)

        // Sleep until the fade out finishes.
        textFadeOut?.awaitAnimatorEnd()
        // Cleared after fade-out so the next fade-in starts blank instead of showing the previous
        // string.
        textView.setText("")
      }
    }
  }
}
