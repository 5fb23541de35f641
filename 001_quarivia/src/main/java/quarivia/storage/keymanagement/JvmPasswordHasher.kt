package quarivia.storage.keymanagement

import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).encoded

// Salted with the username only, so the same login always gives the same hash.
class JvmPasswordHasher : PasswordHasher {
    override fun hashPassword(username: String, password: String): String =
        Base64.getEncoder().encodeToString(pbkdf2(password, username.encodeToByteArray()))
}
