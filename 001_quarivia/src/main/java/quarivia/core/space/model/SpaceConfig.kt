package quarivia.core.space.model

import kotlinx.serialization.Serializable

@Serializable
data class SpaceConfig(
    val name: String? = null,
    val versioned: Boolean,
    val encrypted: Boolean,
    val salt: String,
) {
    /**
     * Canonical text form of the config, one "key=value" line per setting; the salt is not part of it.
     */
    val canonicalForm: String
        get() = buildString {
            append("encrypted=${encrypted}\n")
            name?.let { append("name=${it}\n") }
            append("versioned=${versioned}\n")
        }

    override fun toString(): String = "name=$name, versioned=$versioned, encrypted=$encrypted"
}
