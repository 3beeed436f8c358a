package icons.server

import com.sun.net.httpserver.HttpServer
import dralalio.launcher.backend.model.common.CustomIconInfo
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stand-in for the launcher's custom-icon server (`POST /api/custom-icons`), which cannot be had here.
 * It serves that route on this machine: it reads the posted list of custom icons and keeps each one
 * ([received]); GET answers the kept list. A body that is not such a list is refused (400).
 */
class IconServer private constructor(private val server: HttpServer, val received: MutableList<CustomIconInfo>) {
    val address get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        private val icons = ListSerializer(CustomIconInfo.serializer())

        fun start(port: Int = 0): IconServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val received = CopyOnWriteArrayList<CustomIconInfo>()
            server.createContext("/api/custom-icons") { exchange ->
                val (code, body) = when (exchange.requestMethod) {
                    "POST" -> try {
                        received.addAll(Json.decodeFromString(icons, exchange.requestBody.readBytes().decodeToString()))
                        200 to "{}"
                    } catch (e: IllegalArgumentException) {
                        400 to "{\"error\":\"a list of custom icons is expected\"}"
                    }
                    else -> 200 to Json.encodeToString(icons, received)
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            return IconServer(server, received)
        }
    }
}
