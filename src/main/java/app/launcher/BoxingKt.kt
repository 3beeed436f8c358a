/*
 * Boxes primitives: Int and Long into new Java wrappers, Boolean as nullable.
 */
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package app.launcher

fun boxInt(value: Int): java.lang.Integer = java.lang.Integer(value)

fun boxBoolean(value: Boolean): Boolean? = value

fun boxLong(value: Long): java.lang.Long = java.lang.Long(value)
