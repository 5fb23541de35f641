/*
 * Hashes bytes with a MessageDigest for the interface's algorithm and returns the digest as hex,
 * while createSalt returns size random bytes from SecureRandom as Base64.
 */
package quarivia.core.jvm.hash

import java.security.MessageDigest
import java.security.SecureRandom

import quarivia.core.hash.HashGenerator
import quarivia.core.util.Base64
import quarivia.core.util.converter.encodeToHex

class JvmHashGenerator : HashGenerator {

    override fun createSalt(size: Int): String {
        val byteArray = ByteArray(size)
        SecureRandom().nextBytes(byteArray)
        return with(Base64) { byteArray.encodeToBase64() }
    }

    override fun computeHash(input: ByteArray): String {
        val hash = sha().digest(input)
        // SHA3-256 digests are 32 bytes long
        check(hash.size == 32)
        return encodeToHex(hash)
    }

    /**
     * Each call gets a new MessageDigest, so concurrent computeHash calls share no digest state.
     */
    private fun sha() = MessageDigest.getInstance(algorithm)

}
