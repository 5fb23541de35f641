package quarivia.core.jvm.encryption.aes

import java.security.SecureRandom

/**
 * One [SecureRandom] shared by all users, for keys and IVs
 */
object SharedSecureRandom {
    private val random = SecureRandom()

    fun generateRandomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }
}
