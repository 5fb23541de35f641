/*
 * Serializable response holding one timestamping transaction, which is nullable, so callers must
 * handle its absence.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable
import quarivia.core.timestamping.api.TimestampingTransaction

@Serializable
data class TimestampingGetTransactionResponse(
    val transaction: TimestampingTransaction?
)
