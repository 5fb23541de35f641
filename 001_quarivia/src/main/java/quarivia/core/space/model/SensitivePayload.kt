/*
 * Carries a date and a name as byte arrays, written as Base64 text when serialized, plus a flag
 * saying whether those bytes are encrypted.
 */
package quarivia.core.space.model

import kotlinx.serialization.Serializable
import quarivia.byteArrayConverter
import quarivia.core.util.ByteArrayAsBase64Serializer

@Serializable
class SensitivePayload(
    val encrypted: Boolean,

    @Serializable(with = ByteArrayAsBase64Serializer::class)
    val date: ByteArray,

    @Serializable(with = ByteArrayAsBase64Serializer::class)
    val name: ByteArray,
) {
    companion object {
        /**
         * Builds the plaintext form: encrypted is false, and the bytes are what byteArrayConverter
         * produces for the given values.
         */
        fun fromPlaintext(date: Long, name: String) = SensitivePayload(
            encrypted = false,
            date = byteArrayConverter.longToByteArray(date),
            name = byteArrayConverter.stringToByteArray(name)
        )
    }
}
