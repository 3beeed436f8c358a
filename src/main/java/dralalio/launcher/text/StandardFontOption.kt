/*
 * A FontOption that picks a font by an integer font type.
 */
package dralalio.launcher.text

data class StandardFontOption(
    val fontType: Int
) : FontOption()
