/*
 * Builds a serializer under the LinkedHashMap serial name from the given key and value
 * descriptors, passing them to CollectionSerializerBase.
 */
package app.launcher

import kotlinx.serialization.descriptors.SerialDescriptor

class LinkedHashMapSerializer(
    keyDescriptor: SerialDescriptor,
    valueDescriptor: SerialDescriptor
) : CollectionSerializerBase(
    "kotlin.collections.LinkedHashMap",
    keyDescriptor,
    valueDescriptor
)
