/*
 * Fills the icon-shape selection dialog with one radio button per shape, each with a tinted and
 * badged preview, and a switch for reshaping non-adaptive icons. Both controls report their
 * results through one selection set, so the switch uses Int.MIN_VALUE as its id to keep it apart
 * from the shape ids. When the dialog completes, both preferences are written and the adaptive
 * shape is reapplied, but only if either choice differs from the values read when the dialog was
 * built.
 */
package dralalio.launcher.icon

import androidx.core.content.edit
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.SwitchCaseException

internal class IconShapeDialogBuilder(
    private val iconManager: AdaptiveIconManager,
    private val serviceLocator: ServiceLocator
) : (SelectionDialog<Int>.Builder) -> Unit {

    override fun invoke(builder: SelectionDialog<Int>.Builder) {
        val iconFactory = iconManager.createIconAdapter()

        builder.setTitle(R.string.shape_title)

        // The header is added only when an icon pack resolves.
        if (iconManager.resolveIconPack() != null) {
            builder.addHeader(R.string.shape_icon_system_info)
        }

        // The list order sets the order of the buttons, so shape 1 comes last.
        for (iconShape in listOf(2, 3, 4, 1)) {

            // Shape 1 has no preview icon
            val previewIcon = when (iconShape) {
                2 -> R.drawable.ic_shape_circle
                3 -> R.drawable.ic_shape_squircle
                4 -> R.drawable.ic_shape_square
                1 -> null
                else -> throw SwitchCaseException(iconManager.iconShape)
            }

            builder.addRadioButton(
                id = iconShape,
                titleId = iconManager.getShapeLabelRes(iconShape),
                subtitleId = if (iconShape == 3) R.string.shape_squircle_info else 0,
                callback = { previewIcon?.let {
                    val drawable =  ContextCompat.getDrawable(iconManager.context, previewIcon)
                    drawable?.setTint(ContextCompat.getColor(iconManager.context, R.color.widget_item_button))
                    iconFactory.badgeDrawable(drawable, serviceLocator.userCache.currentUser)
                }})
        }

        // These starting values are kept so the completion handler can tell whether anything
        // changed.
        val initialShape = iconManager.iconShape
        builder.updateSelection(initialShape)

        val initialReshape = iconManager.reshapeNonAdaptiveIcons
        builder.addSwitch(Int.MIN_VALUE,
            R.string.reshape_non_adaptive_icons,
            subtitleId = R.string.reshape_non_adaptive_icons_info,
            checked = initialReshape)

        // Int.MIN_VALUE marks the reshape toggle among the selected values
        builder.onSelectionComplete(singleSelection = false) {
            // The shape is the first value that is not the switch marker; first throws if only the
            // marker is present.
            val selectedShape = it.first { it != Int.MIN_VALUE }
            val selectedReshape = it.contains(Int.MIN_VALUE)

            // Toggling only the switch, with the shape unchanged, still rewrites both keys and
            // reapplies the shape.
            if (initialShape != selectedShape || initialReshape != selectedReshape) {
                serviceLocator.preferences.edit { putInt("dralalio.launcher.key.ICON_SHAPE", selectedShape) }
                serviceLocator.preferences.edit { putBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", selectedReshape) }

                iconManager.applyAdaptiveShape(serviceLocator, true)
            }
        }
    }
}
