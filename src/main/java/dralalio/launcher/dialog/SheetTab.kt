/*
 * Lists the four tabs held in a model's selection.
 */
package dralalio.launcher.dialog

enum class SheetTab { HOME, SETTINGS, PRO, NONE }
