/*
 * An open, module-internal category that adds nothing to BaseCategory.
 */
package app.launcher

internal open class PreferenceCategory : BaseCategory()
