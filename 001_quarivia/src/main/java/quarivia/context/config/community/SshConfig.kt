/*
 * Holds SSH connection settings that kotlinx.serialization can encode and decode.
 */
package quarivia.context.config.community

import kotlinx.serialization.Serializable

/**
 * Host, user and keyfile have no defaults, so decoding fails without them.
 */
@Serializable
data class SshConfig(
    val host: String,
    val port: Int = 22,
    val user: String,
    val keyfile: String,
    val remoteDir: String = "",
    val connectTimeout: Int = 3000,
)
