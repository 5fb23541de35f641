/*
 * kotlinx serializer that writes a byte array as one Base64 string through Base64.encodeToBase64
 * and reads it back with Base64.decodeFromBase64, which also accepts URL-safe or unpadded input.
 */
package quarivia.core.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [ByteArray] as a Base64 string
 */
object ByteArrayAsBase64Serializer : KSerializer<ByteArray> {
    /**
     * Declared as a primitive string kind, so formats store the field as a plain string.
     */
    override val descriptor = PrimitiveSerialDescriptor("ByteArrayAsBase64", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Base64.encodeToBase64(value))

    override fun deserialize(decoder: Decoder): ByteArray = Base64.decodeFromBase64(decoder.decodeString())
}
