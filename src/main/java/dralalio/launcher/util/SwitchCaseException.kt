/*
 * Thrown for an unhandled switch value, where enums are reported by ordinal and ints as text,
 * giving for example "case 3".
 */
package dralalio.launcher.util

class SwitchCaseException(private val caseValue: String?): RuntimeException() {
    constructor(`case`: Int?): this(`case`?.toString())
    constructor(`case`: Enum<*>?): this(`case`?.ordinal)

    override val message: String
        get() = "switch default type error: case $caseValue"
}
