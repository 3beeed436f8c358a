/*
 * Defines one shared top-level mask, built from a string by BitMask.parse.
 */
package app.launcher

/**
 * Parsed once, when this file's top-level properties are first initialized.
 */
val mask = BitMask.parse("000000ffff")
