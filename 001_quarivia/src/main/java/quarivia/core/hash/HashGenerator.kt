package quarivia.core.hash

/**
 * The hash generator, responsible for generating secure hashes.
 */
interface HashGenerator {

    /**
     * The algorithm used.
     */
    val algorithm: String
        get() = "SHA3-256"


    fun createSalt(size: Int = 256): String

    fun computeHash(input: String) = computeHash(input.encodeToByteArray())

    fun computeHash(input: ByteArray): String

}
