/*
 * Serializable response whose only field is the transaction identifier, as a string.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TimestampingStoreDataResponse(

    val transactionId: String,
)
