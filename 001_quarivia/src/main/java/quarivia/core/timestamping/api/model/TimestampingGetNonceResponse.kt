/*
 * Serializable response that carries the nonce as one integer.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TimestampingGetNonceResponse(

    val nonce: Int
)
