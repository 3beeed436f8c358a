/*
 * Serializes Unit by passing the descriptor, encoding and decoding to an ObjectInstanceSerializer
 * named "kotlin.Unit" that holds Unit.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@PublishedApi
internal object UnitSerializer : KSerializer<Unit> {
    private val unitSerializer = ObjectInstanceSerializer("kotlin.Unit", Unit)
    override val descriptor: SerialDescriptor
        get() = unitSerializer.descriptor

    fun decodeUnit(decoder: Decoder) {
        unitSerializer.deserialize(decoder)
    }

    /**
     * Reads through the delegate to consume the input, then returns Unit.
     */
    override fun deserialize(decoder: Decoder) {
        decodeUnit(decoder)
        return Unit
    }

    override fun serialize(encoder: Encoder, value: Unit) {
        unitSerializer.serialize(encoder, value)
    }
}
