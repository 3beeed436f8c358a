/*
 * Resolves a hostname to all its addresses behind one interface; the shared DEFAULT uses the
 * system lookup.
 */
package app.launcher

import java.net.InetAddress

interface HostResolver {
    fun resolve(hostname: String): List<InetAddress>

    companion object {
        val DEFAULT: HostResolver = DefaultHostResolver()
    }
}

/** The system's own lookup. */
private class DefaultHostResolver : HostResolver {
    /**
     * Throws UnknownHostException when the name can't be resolved.
     */
    override fun resolve(hostname: String): List<InetAddress> = InetAddress.getAllByName(hostname).toList()
}
