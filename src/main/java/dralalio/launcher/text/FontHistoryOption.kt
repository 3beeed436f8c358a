/*
 * A FontOption that points to a font stored in a file.
 */
package dralalio.launcher.text

import java.io.File

data class FontHistoryOption(
    val file: File
) : FontOption()
