package quarivia.core.util

/**
 * Base64 with the standard alphabet and padding; decoding also takes the URL-safe alphabet and
 * missing padding (as in a JWT payload).
 */
object Base64 {
    fun encodeToBase64(input: ByteArray): String = java.util.Base64.getEncoder().encodeToString(input)

    @JvmName("encodeByteArrayToBase64")
    fun ByteArray.encodeToBase64(): String = encodeToBase64(this)

    fun decodeFromBase64(input: String): ByteArray {
        val standard = input.replace('-', '+').replace('_', '/')
        return java.util.Base64.getDecoder().decode(standard.padEnd((standard.length + 3) / 4 * 4, '='))
    }
}
