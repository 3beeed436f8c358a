package app.launcher

import java.net.InetAddress

interface HostResolver {
    fun resolve(hostname: String): List<InetAddress>

    companion object {
        val DEFAULT: HostResolver = DefaultHostResolver()
    }
}
