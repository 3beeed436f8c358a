/*
 * Writes a Double straight to the format's primitive double and reads it back the same way, with a
 * descriptor reporting the primitive DOUBLE kind under the name kotlin.Double.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DoubleSerializer : KSerializer<Double> {
    override fun serialize(encoder: Encoder, value: Double) {
        encoder.encodeDouble(value)
    }

    override fun deserialize(decoder: Decoder): Double {
        return decoder.decodeDouble()
    }

    override val descriptor: SerialDescriptor =
        PrimitiveDescriptor("kotlin.Double", PrimitiveKind.DOUBLE)
}
