/*
 * Passes the one element of a collection to an optional callback.
 */
package dralalio.launcher.dialog

internal class EmptyLoadCollectionFunction<T>(private val callback: ((T) -> Unit)?) :
    (Collection<T>) -> Unit {

    override fun invoke(collection: Collection<T>) {
        val onLoaded = callback
        // This check runs before the null test, so an empty or two-element collection throws
        // IllegalArgumentException even when no callback is set.
        require(collection.size == 1)
        if (onLoaded != null) {
            onLoaded(collection.single())
        }
    }
}
