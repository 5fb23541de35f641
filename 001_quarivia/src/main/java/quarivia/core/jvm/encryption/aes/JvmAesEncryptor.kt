/*
 * Encrypts and decrypts with AES in GCM mode, framing each message as a random IV of ivLength
 * bytes followed by the ciphertext with its authentication tag appended. The byte-array and stream
 * variants use the same layout. createCipher builds a new Cipher on every call from the key, the
 * IV and authenticationTagLength, and keys and IVs come from SharedSecureRandom.
 */
package quarivia.core.jvm.encryption.aes

import java.io.InputStream
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Cipher.DECRYPT_MODE
import javax.crypto.Cipher.ENCRYPT_MODE
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import quarivia.core.encryption.aes.AesEncryptor

class JvmAesEncryptor : AesEncryptor {

    @Deprecated("streaming has poor performance")
    fun encrypt(input: InputStream, key: ByteArray): InputStream {
        // A fresh IV per message matters because reusing a GCM IV under the same key breaks its
        // confidentiality and authenticity.
        val iv = generateIv()
        val headerStream = ByteBuffer.allocate(iv.size).put(iv).array().inputStream()
        val cipher = createCipher(ENCRYPT_MODE, key, iv)
        val contentStream = CipherInputStream(input, cipher)
        return SequenceInputStream(headerStream, contentStream)
    }

    override suspend fun encrypt(input: ByteArray, key: ByteArray): ByteArray {
        // Empty plaintext fails here with IllegalStateException.
        check(input.isNotEmpty())
        val iv = generateIv()
        val cipher = createCipher(ENCRYPT_MODE, key, iv)
        val ciphertext = cipher.doFinal(input)
        val out = ByteBuffer.allocate(iv.size + ciphertext.size)
        out.put(iv)
        out.put(ciphertext)
        return out.array()
    }

    @Deprecated("streaming has poor performance")
    fun decrypt(input: InputStream, key: ByteArray): InputStream {
        // Consuming the IV prefix first leaves the stream positioned at the ciphertext and tag.
        val iv = input.readNBytes(ivLength)
        val cipher = createCipher(DECRYPT_MODE, key, iv)
        return CipherInputStream(input, cipher)
    }

    override suspend fun decrypt(input: ByteArray, key: ByteArray): ByteArray {
        val inputBuffer = ByteBuffer.wrap(input)
        val iv = ByteArray(ivLength).also { inputBuffer.get(it, 0, ivLength) }
        // Input shorter than ivLength throws BufferUnderflowException at the IV read above.
        val ciphertext = ByteArray(input.size - ivLength).also { inputBuffer.get(it, 0, it.size) }
        val cipher = createCipher(DECRYPT_MODE, key, iv)
        // doFinal checks the tag and throws AEADBadTagException if the key, IV or data do not
        // match.
        return cipher.doFinal(ciphertext)
    }

    override suspend fun generateKey(): ByteArray {
        // keyLength is in bits, so for example 256 bits gives 32 random key bytes.
        return SharedSecureRandom.generateRandomBytes(keyLength / Byte.SIZE_BITS)
    }

    private fun generateIv(): ByteArray {
        return SharedSecureRandom.generateRandomBytes(ivLength)
    }

    private fun createCipher(opmode: Int, key: ByteArray, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        val parameterSpec = GCMParameterSpec(authenticationTagLength, iv)

        cipher.init(opmode, keySpec, parameterSpec)
        return cipher
    }

}
