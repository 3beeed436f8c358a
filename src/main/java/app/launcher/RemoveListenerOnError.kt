package app.launcher

/**
 * Removes [listener] from [hub] when invoked with the completion cause.
 *
 * @param hub hub containing list of listeners
 * @param listener listener to remove from the hub listeners list
 */
internal class RemoveListenerOnError(
    private val hub: ActivityEventHub,
    private val listener: PermissionResultListener
) : Function1<Throwable?, Unit> {

    /**
     * The cause is ignored; removal happens for null, cancellation and failure alike.
     */
    override fun invoke(t: Throwable?) {
        hub.removeListener(listener)
    }
}
