/*
 * Runs an endless preview slideshow in the icon pack dialog: the dots view is hidden, preview
 * items load on a background dispatcher, then each item's label and icon are shown between a
 * fade-in and a fade-out. The loop lives in the dialog's coroutine scope and ends only when that
 * scope is cancelled.
 */
package dralalio.launcher.icon

import dralalio.launcher.icon.IconPackDialogFactory.DialogSetupFunction
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import app.launcher.awaitAnimatorEnd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hides the preview dots, loads the preview items off the main thread and then cycles through
 * them endlessly: fade in, show the item's label and icon, hold, fade out, pause.
 */
internal class PreviewDotsBinder(
    private val dialogSetup: DialogSetupFunction,
) : Function2<ActionSheetDialog, View, Unit> {

    override fun invoke(dialog: ActionSheetDialog, view: View) {
        val dialogView = view
        val dots = dialogView.findViewById<View>(R.id.preview_dots)
        val dotsLabel = dialogView.findViewById<TextView>(R.id.preview_dots_label)
        val dotsIcon = dialogView.findViewById<ImageView>(R.id.preview_dots_icon)
        // Starting transparent keeps the dots hidden while items load.
        dots.alpha = 0f
        dialog.coroutineScope.launch {
            val pkgs = withContext(Dispatchers.Default) { dialogSetup.loadPreviewItems() }
            // An empty list would make the modulo below divide by zero, so the loop never starts.
            if (pkgs.isEmpty()) return@launch
            var i = 0
            delay(600)
            while (true) {
                ViewAnimations.fadeIn(dots, 300)
                // The index wraps with modulo: with 3 items, i = 0, 1, 2, 3 picks items 0, 1, 2,
                // 0.
                val pkg = pkgs[i++ % pkgs.size]
                dotsLabel.text = pkg.getDisplayName()
                dotsIcon.setImageDrawable(dialogSetup.defaultPackage.getIconForInfo(pkg))
                delay(1200)
                // Awaiting the fade-out before the pause keeps the next item's text from changing
                // while still visible.
                ViewAnimations.fadeOut(dots).awaitAnimatorEnd()
                delay(600)
            }
        }
    }
}
