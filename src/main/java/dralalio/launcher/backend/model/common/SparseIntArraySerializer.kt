/*
 * Converts an Android SparseIntArray to and from a serialized map whose keys are the integer keys
 * written as strings and whose values are the ints. Serialization and deserialization share one
 * MAP descriptor, and entries go through it as flat alternating key and value elements.
 * Deserialization parses each key back with toInt, so keys in the input must be decimal integers.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeCollection

object SparseIntArraySerializer : KSerializer<SparseIntArray> {

    /**
     * Keys go through the String serializer rather than Int, so each key is written in its decimal
     * text form.
     */
    private val keySerializer = String.serializer()
    private val intSerializer = Int.serializer()

    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildSerialDescriptor(
        serialName = SparseIntArray::class.java.simpleName,
        StructureKind.MAP
    ) {
        // Only the key and value descriptors of this temporary map are kept, added as elements 0
        // and 1 of the outer descriptor.
        mapSerialDescriptor(
            PrimitiveSerialDescriptor("${SparseIntArray::class.java.simpleName}:key", PrimitiveKind.STRING),
            PrimitiveSerialDescriptor("${SparseIntArray::class.java.simpleName}:value", PrimitiveKind.INT)
        )
        .let { map -> element("key", map.getElementDescriptor(0)); element("value", map.getElementDescriptor(1)) } // the map's elements (the map descriptor alone was dropped)
    }

    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        encoder.encodeCollection(descriptor, value.size()) {
            repeat(value.size()) {
                // Entry i uses element index 2i for its key and 2i+1 for its value, so entry 2
                // with key 7 writes "7" at index 4.
                encodeSerializableElement(
                    descriptor,
                    2 * it,
                    keySerializer,
                    value.keyAt(it).toString()
                )
                encodeSerializableElement(descriptor, 2 * it + 1, intSerializer, value.valueAt(it))
            }
        }
    }

    override fun deserialize(decoder: Decoder): SparseIntArray {
        val dictionary = SparseIntArray()
        decoder.decodeStructure(descriptor) {
            while (true) {
                val keyIndex = decodeElementIndex(descriptor)
                if (keyIndex == CompositeDecoder.DECODE_DONE) {
                    break
                }
                val key = decodeSerializableElement(descriptor, keyIndex, keySerializer)
                // The value index is read right after the key, which assumes the decoder gives
                // each key directly followed by its value.
                val valueIndex = decodeElementIndex(descriptor)
                val value = decodeSerializableElement(descriptor, valueIndex, intSerializer)

                // A repeated key replaces the earlier value, and a key that is not a decimal
                // integer makes toInt throw NumberFormatException.
                dictionary.put(key.toInt(), value)
            }
        }

        return dictionary
    }

}
