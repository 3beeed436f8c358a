package dralalio.launcher.text

import android.view.View
import app.launcher.ErrorReporter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FontManager {

    private inner class FontDialogBuilder(private val launcher: LauncherComponent) : (ActionDialog.Builder) -> Unit {

        override fun invoke(builder: ActionDialog.Builder) {
            builder.apply {
                setTitleRes(R.string.title_preference_custom_font)
                setDismissible()
                buttonText(R.string.pref_description_custom_font, ContentViewInit())
                setMessageRes(R.string.pref_about_custom_font)

                if (launcher.purchaseManager.preferenceStore.isPremium()) {
                    setPositiveAction(R.string.simple_just_do_it) { _, _ ->
                        if (getFontTypeFor() != 3) {
                            launcher.launch {
                                delay(300)
                                applyFontTypeFor(3)
                                restartAfterFontChangeFor()
                            }
                        }
                    }
                } else {
                    setPurchaseStatus(launcher.purchaseManager)
                }

                setCancelButton(onClick = { _, _ ->
                    onFontOptionSelected(launcher)
                })

                setCheckedAction { _, checked ->
                    if (!checked) {
                        onFontOptionSelected(launcher)
                    }
                }
            }
        }
    }

    private inner class FontDeleteAction(private val file: File, private val launcher: LauncherComponent) : (View) -> Boolean {

        override fun invoke(v: View): Boolean {
            launcher.dialogManager.show {
                setTitle(file.name.getFontNameFor())
                setMessageRes(R.string.font_delete_confirm)
                setPositiveAction(R.string.simple_delete) { _, _ ->
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        ErrorReporter.reportException(e)
                    }
                }

                setHeaderIcon()
                setCheckedAction { _, _ ->
                    onFontOptionSelected(launcher)
                }
            }
            return true
        }
    }
}
