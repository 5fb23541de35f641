/*
 * Serializable request naming the wanted transaction by its string id.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TimestampingGetTransactionRequest(

    val transactionId: String
)
