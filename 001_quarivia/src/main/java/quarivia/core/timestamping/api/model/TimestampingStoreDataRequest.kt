/*
 * Serializable request body pairing a data string with an integer nonce.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TimestampingStoreDataRequest(

    val data: String,

    val nonce: Int
)
