/*
 * Builds a new Material Chip with the launcher's bold typeface each time it is invoked, and hands
 * it back as a plain View.
 */
package dralalio.launcher.notification

import android.content.Context
import android.view.View
import android.widget.CheckBox
import dralalio.launcher.core.LauncherComponent
import com.google.android.material.chip.Chip

internal class ChipViewFactory(
    private val context: Context,
    private val launcherComponent: LauncherComponent
) : () -> View {
    override fun invoke(): View {
        // A Chip is a CheckBox subclass, so this assignment compiles and the typeface setter
        // applies.
        val box: CheckBox = Chip(context)
        box.typeface = launcherComponent.textEditor
            .getTypeface(android.graphics.Typeface.DEFAULT_BOLD)
        return box
    }
}
