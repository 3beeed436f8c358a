package dralalio.launcher.backend.model.common

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json

/**
 * Serializes a [WebSocketRequest] into a JSON string using the given [json] instance.
 *
 * @param request The WebSocket request to serialize.
 * @return The serialized JSON string representation of the request.
 */
object RequestEncoder {
    /**
     * Polymorphic encoding writes the runtime subclass plus a type discriminator; subclasses not
     * registered in json's serializers module throw.
     */
    fun encodeRequest(request: WebSocketRequest, json: Json): String =
        json.encodeToString(PolymorphicSerializer(WebSocketRequest::class), request)
}
