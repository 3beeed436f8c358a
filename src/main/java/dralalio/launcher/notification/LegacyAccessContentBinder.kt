/*
 * Fills an action sheet dialog's content view with an image chosen by platform level and a fixed
 * text, then turns a switch on after 800 ms. The delay runs in a coroutine on the dialog's scope,
 * so the switch change is skipped if that scope ends first.
 */
package dralalio.launcher.notification

import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.SdkVersionFlags
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object LegacyAccessContentBinder : (ActionSheetDialog, View) -> Unit {

  override fun invoke(dialog: ActionSheetDialog, view: View) {
    view.findViewById<ImageView>(2131362058).setImageDrawable(if (SdkVersionFlags.isAtLeastOreo) {
      // Oreo and later get an adaptive icon, with a solid resource color as background behind a
      // drawable foreground.
      AdaptiveIconDrawable(ColorDrawable(ContextCompat.getColor(dialog.controller, 2131099856)),
          dialog.controller.getDrawable(2131230935))
    } else {
      dialog.controller.getDrawable(2131623936)
    })
    view.findViewById<TextView>(2131362040).setText(2131820590)
    dialog.coroutineScope.launch {
      delay(800L)
      view.findViewById<SwitchMaterial>(2131361942).isChecked = true
    }
  }
}
