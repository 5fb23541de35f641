/*
 * Transaction lifecycle states: stored as PENDING, later marked CONFIRMED.
 */
package quarivia.core.timestamping.api

enum class TransactionStatus {
    PENDING,
    CONFIRMED,
}
