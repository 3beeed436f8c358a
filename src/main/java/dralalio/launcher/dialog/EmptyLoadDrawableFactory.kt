/*
 * Yields a suspend loader that always returns null when called.
 */
package dralalio.launcher.dialog

private object EmptyLoadDrawableFactory : () -> suspend () -> Any? {
    override fun invoke(): suspend () -> Any? {
        return { null }
    }
}
