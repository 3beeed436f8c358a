/*
 * Sends a quick reply when its chip is clicked, passing the chip's text and the launcher component
 * to the stored QuickReplyAction.
 */
package dralalio.launcher.notification

import android.content.res.ColorStateList
import android.view.View
import dralalio.launcher.core.LauncherComponent
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

internal class ChipClickListener(
    private val chip: Chip,
    text: CharSequence,
    size: Float,
    group: ChipGroup,
    colors: ColorStateList,
    private val launcherComponent: LauncherComponent,
    private val quickReply: QuickReplyAction
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The text is read from the chip at click time, so the reply is whatever label the chip
        // shows then.
        quickReply.sendReply(launcherComponent, chip.text)
    }
}
