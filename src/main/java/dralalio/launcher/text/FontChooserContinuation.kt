/*
 * Lists the font directory off the main thread, then replaces the current dialog with a font
 * adapter whose builder fills a sheet from that list.
 */
package dralalio.launcher.text

import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the custom font files from the font directory and shows the font picker for them.
 */
class FontChooserContinuation(
    private val fontManager: FontManager,
    private val launcher: LauncherComponent,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A missing directory, a null listing or a SecurityException all give an empty list, so
        // the picker still opens.
        val fontList = withContext(Dispatchers.IO) {
            try {
                if (fontManager.getFontDirectoryFor().exists()) fontManager.getFontDirectoryFor().listFiles()?.toList()
                else null
            } catch (e: SecurityException) {
                null
            } ?: emptyList()
        }
        launcher.dialogManager.replaceCurrent(
            FontPickerDialog.FontAdapter(launcher) {
                val builder = this
                // The adapter's block must run with a FontOptionBuilder receiver, and any other
                // receiver makes require throw IllegalArgumentException.
                require(builder is FontPickerDialog.FontAdapter.FontOptionBuilder)
                fontManager.buildFontSheetFor(builder, launcher, fontList)
            }
        )
    }
}
