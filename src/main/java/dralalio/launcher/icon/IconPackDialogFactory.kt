package dralalio.launcher.icon

import app.launcher.qcvuFg3HzB65uZa4
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog

class IconPackDialogFactory(private val iconPack: DotsIconPack) {

    // Fills the dialog builder: preview layout, title, then either the pin action or the plain content
    private inner class DialogSetupFunction(
        private val dotsIconPack: DotsIconPack,
        private val iconPackInfo: IconPackInfo,
        private val itemInfo: qcvuFg3HzB65uZa4
    ) : (ActionDialog.Builder) -> Unit {

        override fun invoke(builder: ActionDialog.Builder) {
            builder.setTheme(R.style.Dots)
            builder.setCancelable()
            builder.setContentLayout(R.layout.iconpack_dialog_preview, PreviewDotsBinder(dotsIconPack))
            builder.setTitle(R.string.ip_dialog_title)

            if (iconPack.item.canPin().isPinnable())
            builder.setPrimaryAction(R.string.dot_pin_icon) {
                dotsIconPack.item.pinIcon()
                dotsIconPack.source.apply()
            }
            else builder.setContent(iconPack.item)

            builder.setCancelButton {
                itemInfo.apply(iconPackInfo.packageName)
            }
        }
    }
}
