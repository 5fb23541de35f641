/*
 * Serializable transaction record whose data and timestamp may be null.
 */
package quarivia.core.timestamping.api

import kotlinx.serialization.Serializable

@Serializable
data class TimestampingTransaction(
    val id: String,
    val status: TransactionStatus,
    val data: String?,
    val timestamp: Long?
)
