/*
 * String-only form of login credentials, with keys already wrapped, used for JSON encoding.
 */
package quarivia.idp.session

import kotlinx.serialization.Serializable

@Serializable
class SerializableLoginCredentials (
    val email: String,
    val passwordHash: String,
    val privateKey: String,
    val publicKey: String,
)
