/*
 * Lets a StreamModel's connect call be passed as a plain function.
 */
package dralalio.launcher.stream

// Bound reference to StreamModel::connectAPI.
internal class ConnectApiReference(private val receiver: StreamModel) : () -> Unit {
    override fun invoke() {
        receiver.connect()
    }
}
