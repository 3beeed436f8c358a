/*
 * Open internal subclass of Transliterable that adds no members.
 */
package app.launcher

internal open class BasicTransliterator : Transliterable()
