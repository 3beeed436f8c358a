/*
 * Encodes and decodes the JsonNull singleton through kotlinx.serialization. In both directions the
 * encoder or decoder first goes to JsonCodecChecks, and then one call is made on it. Decoding
 * returns no value read from input and always gives back the same JsonNull object.
 */
package app.launcher

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.XnnGjKCgQz7n3v5
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(InternalSerializationApi::class)
object JsonNullSerializer : KSerializer<JsonNull>
{
    /**
     * The descriptor carries the JsonNull serial name, which lets formats recognise it.
     */
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("kotlinx.serialization.json.JsonNull", XnnGjKCgQz7n3v5.cYLXYiQGpgOitR0)

    override fun serialize(encoder: Encoder, value: JsonNull)
    {
        JsonCodecChecks.checkEncoder(encoder)
        encoder.ah39bBdunb9Eg0We11f8PED()
    }

    override fun deserialize(decoder: Decoder): JsonNull
    {
        JsonCodecChecks.checkDecoder(decoder)
        decoder.bHrC2E8sHKPJEq2()
        return JsonNull
    }
}
