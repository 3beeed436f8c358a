/*
 * Single-method String-to-String mapping; as a fun interface it can be implemented by a lambda.
 */
package app.launcher

fun interface Transformer {
    fun transform(value: String): String
}
