/*
 * Declares suspending AES encrypt, decrypt and key generation over raw byte arrays.
 */
package quarivia.core.encryption.aes

interface AesEncryptor {

    /**
     * Defaults read as common AES-GCM sizes: 12-byte IV, 128-bit tag, 256-bit key.
     */
    val ivLength: Int get() = 12
    val authenticationTagLength: Int get() = 128
    val keyLength: Int get() = 256

    suspend fun encrypt(input: ByteArray, key: ByteArray): ByteArray

    suspend fun decrypt(input: ByteArray, key: ByteArray): ByteArray

    suspend fun generateKey(): ByteArray

}
