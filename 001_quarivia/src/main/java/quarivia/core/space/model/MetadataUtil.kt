package quarivia.core.space.model

import quarivia.hashGenerator

/**
 * Salted hashes of the sensitive fields, so metadata can be checked without seeing the plain values.
 */
object MetadataUtil {
    fun computeDateHash(salt: String, date: Long): String = hashGenerator.computeHash("$salt:$date")

    fun computeNameHash(salt: String, name: String): String = hashGenerator.computeHash("$salt:$name")
}
