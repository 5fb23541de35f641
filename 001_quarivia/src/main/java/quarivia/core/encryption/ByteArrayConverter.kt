/*
 * Converts strings and longs to and from byte arrays, with strings defaulting to Kotlin's UTF-8
 * encoding.
 */
package quarivia.core.encryption

interface ByteArrayConverter {

    fun stringToByteArray(data: String): ByteArray {
        return data.encodeToByteArray()
    }

    fun byteArrayToString(data: ByteArray): String {
        return data.decodeToString()
    }

    /**
     * Long conversions have no default and must be implemented.
     */
    fun longToByteArray(data: Long): ByteArray

    fun byteArrayToLong(data: ByteArray): Long

}
