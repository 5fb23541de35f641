package quarivia.core.util.converter

/**
 * Converts between raw bytes and their hexadecimal string form
 */
interface HexConverter {
    fun decodeHexString(input: String): ByteArray

    fun encodeToHexString(input: ByteArray): String
}

fun encodeToHex(input: ByteArray): String = DefaultHexConverter.encodeToHexString(input)

@JvmName("encodeByteArrayToHex")
fun ByteArray.encodeToHex(): String = DefaultHexConverter.encodeToHexString(this)
