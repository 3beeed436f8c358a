/*
 * A Lookup that finds nothing: every key and context yields null.
 */
package app.launcher

internal class NullLookup : Lookup {
    override fun lookup(key: LookupKey, context: LookupContext): LookupResult? {
        return null
    }
}
