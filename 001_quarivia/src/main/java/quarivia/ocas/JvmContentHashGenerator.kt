package quarivia.ocas

import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import quarivia.core.util.converter.encodeToHex

object JvmContentHashGenerator {

    /**
     * Hashes the salt followed by the file's bytes with SHA3-256 and returns the digest as hex.
     */
    fun computeFileHash(path: Path, salt: String): String {
        val sha = sha()
        sha.update(salt.encodeToByteArray())
        // The digest stream updates the hash on each read, so the loop only needs to drain the
        // file.
        DigestInputStream(Files.newInputStream(path), sha).use { stream ->
            val buffer = ByteArray(4096)
            while (stream.read(buffer) != -1) {
                // just consume input stream
            }
        }
        val hash = sha.digest()
        check(hash.size == 32)
        return hash.encodeToHex()
    }

    private fun sha(): MessageDigest =
        MessageDigest.getInstance(algorithm)

    private const val algorithm = "SHA3-256"

}
